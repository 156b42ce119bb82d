import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one Game canvas, shows it full screen and starts its loop thread.
 */
public class GloftDBMP extends MIDlet {
	static MIDlet midlet;

	protected void startApp() {
		// startApp also runs after every pauseApp. Only the first call builds the Game and starts
		// its thread; later calls just show it again.
		if (Game.instance == null) {
			midlet = this;
			Game.midlet = this;
			Game.instance = new Game();
			Game.instance.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(Game.instance);
			Game.running = true;
			new Thread(Game.instance).start();
		} else {
			Display.getDisplay(this).setCurrent(Game.instance);
			Game.onShow();
		}
	}

	protected void pauseApp() {
		Game.onHide();
	}

	protected void destroyApp(boolean unconditional) {
		// This only clears the flag, and the loop thread then ends on its own.
		Game.running = false;
	}

	static void exitApp() {
		((GloftDBMP) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}
}
