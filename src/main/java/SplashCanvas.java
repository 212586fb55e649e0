/*
 * Shows the intro picture after the constructor has loaded the sprite sheets, font and settings
 * into ChessGame and MenuScreens. showNotify starts a thread that waits on lock for up to six
 * seconds; a key press notifies the lock to end the wait early, after which the thread opens the
 * main menu.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

	public Thread thread;
	public Object lock = new Object();
	public Image introImage;

	// Performs resources initialization
	public SplashCanvas() {
		// Determine square size based on screen resolution
		ChessGame.squareSize = 40;
		// The height check runs last, so the layout class is 30 whenever the height is 80 or less,
		// otherwise 60 for widths over 128 and 40 by default; a 176x208 screen gets 60 and a
		// 128x128 one gets 40.
		if (getWidth() > 128) ChessGame.squareSize = 60;
		if (getHeight() <= 80) ChessGame.squareSize = 30;

		// Load splash image for intro screen
		try {
			introImage = Image.createImage("/intro.jpg");

			// Load chessMen sprites
			if (ChessGame.squareSize==40) {
				ChessGame.boardImage = Image.createImage("/figs_transp.png");
				ChessGame.sideImage = Image.createImage("/backlr.png");
				ChessGame.bottomImage = Image.createImage("/backdown.png");
				ChessGame.topImage = Image.createImage("/backup.png");
				} else { ChessGame.boardImage = Image.createImage("/figs_transp.png"); ChessGame.backgroundImage = Image.createImage("/back.jpg"); }
	} catch (Exception e) {}

		try {
			// Each save icon is a background cell (column 0, row 2) with a piece from column 1 of
			// row 0 or row 1 drawn over it on the reusable image b; createImage(b) takes an
			// immutable copy, so b can be redrawn for the second icon.
			int xs = (ChessGame.boardImage.getWidth() / 6);
			Image b=Image.createImage(xs,xs); Graphics gb=b.getGraphics();
			gb.drawImage(ChessGame.boardImage,0,-2*xs,Graphics.TOP|Graphics.LEFT);
			gb.drawImage(ChessGame.boardImage,-xs,0,Graphics.TOP|Graphics.LEFT);
			MenuScreens.saveIcons[0]=Image.createImage(b);
			gb.drawImage(ChessGame.boardImage,0,-2*xs,Graphics.TOP|Graphics.LEFT);
			gb.drawImage(ChessGame.boardImage,-xs,-xs,Graphics.TOP|Graphics.LEFT);
			MenuScreens.saveIcons[1]=Image.createImage(b);
			MenuScreens.saveIcons[2]=Image.createImage("/i.png");
			ChessGame.fontImage = Image.createImage("/font.png");
		} catch (Exception e) {}

		// Load stored settings
		ChessGame.loadSettings();
	}

	// Draws the intro image
	public void paint(Graphics g) {
	    g.drawImage(introImage,0,0,Graphics.TOP | Graphics.LEFT);
    }

	public void showNotify() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		synchronized (lock) {
			// wait(6000) returns on timeout or on keyPressed's notify, whichever comes first.
			try { lock.wait(6000); } catch (InterruptedException e) { }
		}
		hideNotify();
		new MenuScreens().showMainMenu();
	} 

	// Any key press ends the splash screen early
	public void keyPressed(int k) {
		synchronized (lock) {
			lock.notify();
		}
	}
}
