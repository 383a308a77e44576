/*
 * FavoritesBuilder calls OnShowFavOverlay with 1 after adding a favorite and with 2 after removing
 * one.
 */
package dravimex;

public interface IAccessory {
	public void UpdateFMFreqScreen();
	public void AccessoryStatusWasUpdated();
	public void ShareAskRequest(byte [] bd, char [] asStr); 
	public void OnShowFavOverlay(int stringId, double currentUnknownFreq);
}
