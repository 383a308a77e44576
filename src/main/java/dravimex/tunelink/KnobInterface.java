/*
 * Callbacks an implementer receives for knob turns, touches and releases.
 */
package dravimex.tunelink;

public interface KnobInterface {
	public void KnobTurnedDown(); 
	public void KnobTurnedUp(); 
	public void KnobTouchDown(); 
	public void KnobReleased();
}
