// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/**
	 * Nokia defines this as 0x2000, not 1.
	 */
	int FLIP_HORIZONTAL = 1;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
