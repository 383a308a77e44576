/*
 * A Preference whose view is built in code: a horizontal LinearLayout holding one TextView. The
 * view's background takes one of two colors, depending on whether
 * AccessoryTuneLink.IsDeviceConnected is true when the view is built. onCreateView builds this
 * view, and setEnabled builds a new one and discards it. notifyChanged is overridden empty.
 */
package dravimex.tunelink;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class ConnectPreference extends Preference {

	public ConnectPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ConnectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ConnectPreference(Context context) {
		super(context);
	}
	
	protected View onCreateView(ViewGroup parent) {
		return updatePreference(false);
	}
	
	/**
	 * Left empty, so changes to this preference do not trigger the base class's change
	 * notification.
	 */
	protected void notifyChanged() {
	}
	
	/**
	 * super.setEnabled is not called, so the base class does not record the enabled state, and the
	 * view built here is not returned to anyone.
	 */
	public void setEnabled(boolean enabled) {
		updatePreference(enabled);
	}
			
	public View updatePreference(boolean isEnabled) {
		LinearLayout layout = new LinearLayout(getContext());
		
		int width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		LayoutParams txtParams = new LayoutParams(width, height);
		txtParams.gravity = Gravity.LEFT;
		txtParams.weight = 1.0f;
	
		width = 80;
		height = LayoutParams.WRAP_CONTENT;
		LayoutParams btnParams = new LayoutParams(width, height);
		btnParams.gravity = Gravity.RIGHT;
		
		width = 30;
		height = LayoutParams.WRAP_CONTENT;
		LayoutParams imgParams = new LayoutParams(width, height);
		imgParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView textView = new TextView(getContext());
		textView.setTextSize(18.0f);
		textView.setLayoutParams(txtParams);
		// The connection state is read only when the view is built, so the color reflects the
		// moment of creation.
		if(AccessoryTuneLink.IsDeviceConnected()) {
			textView.setBackgroundColor(Color.parseColor("#7CAD2E"));
		}
		else {
			textView.setBackgroundColor(Color.parseColor("#B42E16"));
		}
		layout.addView(textView);
		layout.setId(android.R.id.widget_frame);
		
		// The base class binding runs on this hand-built layout, which has been given the
		// widget_frame id just above.
		onBindView(layout);
		
		setLayoutResource(android.R.id.widget_frame);
		
		return layout;
	}
}
