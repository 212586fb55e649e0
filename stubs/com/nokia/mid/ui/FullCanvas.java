// Stand-in for the Nokia UI API's FullCanvas (no registry serves it): a Canvas that takes the
// whole screen from its constructor on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, this stub still accepts commands.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
