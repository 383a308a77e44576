/*
 * Turns a drag on an image into a rotation angle and reports turn steps. onTouch adds finger
 * movement to rotate according to which side of the view's center the finger is on, keeps the
 * angle within 0 to 360, and calls knobCallback's up or down method once a step is big enough or
 * enough small moves have piled up. onDraw then rotates the canvas by rotate before the image is
 * drawn. ACTION_DOWN and ACTION_UP call knobCallback without a null check, so it must be assigned
 * before the view is touched.
 */
package dravimex.tunelink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class KnobView extends ImageView implements View.OnTouchListener {
	
	float lastX;
	float lastY;
 	

	public KnobInterface knobCallback; 

	float rotate=0;
	int touchDownFreq;
	Animation anim;
	Rect drawRect;
	/**
	 * Counts small moves passed over without a callback; one counter serves both directions and
	 * resets whenever a callback fires.
	 */
	int SkipChangeCount=0;
	

		
	public KnobView(Context context) {
		super(context);
			setOnTouchListener(this);
		}
		
   @Override
    public boolean onTouch(View v, MotionEvent event) {
   	
    	switch (event.getAction()) { 
   		case MotionEvent.ACTION_DOWN:
   			lastX = event.getX();
   			lastY = event.getY();
   			knobCallback.KnobTouchDown();
   			break;
   		case MotionEvent.ACTION_UP:
   			knobCallback.KnobReleased();
   			break;
   		case MotionEvent.ACTION_MOVE: {
   			
   			float lastRotate = rotate;
   			boolean wrap = false;
   			  
 		
        	// Below the center a leftward move adds and above it a rightward move adds, so
        	// clockwise motion raises the angle; e.g. below center, x going from 100 to 90 adds
        	// (100-90)/2 = 5. A finger exactly on the center line adds nothing.
        	if (event.getY() > v.getHeight()/2) {
        		rotate = rotate + (lastX - event.getX()) / 2;
        	}
        	else if (event.getY() < v.getHeight()/2) {
        		rotate = rotate + (event.getX() - lastX) / 2;
        	}
        	            	     		
        		
 			
        	// Same rule for the sides: moving down on the right half or up on the left half is
        	// clockwise and adds half the vertical distance.
        	if (event.getX() > v.getWidth()/2) {
        		rotate = rotate + (event.getY() - lastY) / 2;
        	}
        	else if (event.getX() < v.getWidth()/2) {
        		rotate = rotate + (lastY - event.getY()) / 2;
        	}
			
        	// Crossing a bound jumps to the other end and sets wrap, which flips the direction
        	// test below; e.g. lastRotate 359 and rotate 361 gives 0, and 0 < 359 with wrap counts
        	// as a turn up.
        	if (rotate > 360) {
        		rotate = 0;
        		wrap = true;
        	}
        	else if (rotate < 0) {
        		rotate = 360;
        		wrap = true;
        	}
   	          			    	        
			if ((rotate > lastRotate && wrap == false) ||
			    (rotate < lastRotate && wrap == true)) {
			   		
				// A step of 6 degrees or more fires at once; smaller steps fire only on the 21st
				// in a row. After a wrap the difference is negative, so it always counts as small.
				if (SkipChangeCount < 20 && rotate - lastRotate < 6) {
					// Skip small moves until enough have accumulated
					SkipChangeCount++;
				}
				else {
					SkipChangeCount = 0;
					if (knobCallback != null)
					knobCallback.KnobTurnedUp();
				}
		
			}
			else if ((rotate < lastRotate && wrap == false) ||
					 (rotate > lastRotate && wrap == true)) {
				if (SkipChangeCount < 20 && lastRotate - rotate < 6) {
					// Skip small moves until enough have accumulated
					SkipChangeCount++;
			}
				else {
					SkipChangeCount = 0;
					if (knobCallback != null)
					knobCallback.KnobTurnedDown();
				}
			}	
        	// Keeps this point, cut to whole pixels, as the reference for the next move.
        	lastX = (int) event.getX();
        	lastY = (int) event.getY();
        	
        	invalidate();
        	
   			break;
   		}
   		default:
   			break;
   			
    	}
    	// Consuming every event keeps MOVE and UP events coming after DOWN.
    	return true;
    
    }
   
   @Override
   protected void onDraw(Canvas canvas) {
   	// save and restore keep the rotation from applying to anything drawn after this view.
   	canvas.save();
   	
	// The clip bounds are read on the first draw only and reused, so the pivot stays fixed; fixed
	// offsets are added to its center.
	if (drawRect == null)
		drawRect = canvas.getClipBounds();
	
	double wobbleFixX = drawRect.exactCenterX() + 0.5;
	double wobbleFixY = drawRect.exactCenterY() + 1.7;
	
    canvas.rotate(rotate, (float)wobbleFixX, (float)wobbleFixY);	
   	
   	super.onDraw(canvas);		        
    canvas.restore();
    }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
	}
