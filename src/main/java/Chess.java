/*
 * MIDlet entry point: the constructor stores the Display and this MIDlet in static ChessGame
 * fields, and startApp shows a splash canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Chess  extends MIDlet {

	public Chess(){
		super();
		ChessGame.display=Display.getDisplay(this);
		ChessGame.chess=this;
	}

	public void startApp() {
	        SplashCanvas sc=new SplashCanvas();
		ChessGame.display.setCurrent(sc);
	}

	public void pauseApp() {
	
	}
	
	public void destroyApp(boolean unconditional){
		// Tells the platform the MIDlet has ended, whatever the value of unconditional.
		this.notifyDestroyed();
	}
}
