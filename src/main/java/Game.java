import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas: owns the frame loop, input and the state machine; the pieces in GameUtil,
 * TileScreen and GameUnit read and write its static fields.
 */
class Game extends Canvas implements Runnable {
	static MIDlet midlet;
	static Game instance;
	static boolean running;
	static Graphics graphics;
	static Image screenBuffer;
	static int viewWidth;
	static int viewHeight;
	static int frameDelta;
	static long lastTick;
	static int tickCounter;

	static int state = -1;
	static int nextState = -1;
	static int previousState = -1;
	static int loadStep;

	static int gameKey = -1;
	static int touchState;
	static int pointerX;
	static int pointerY;
	static int touchX = -1;
	static int touchY = -1;
	static int dragDeltaX;
	static int dragDeltaY;
	static int swipeSpeed;
	static boolean tapReleased;
	static boolean inputConsumed;
	private static int rawKey = -1;
	private static int rawX;
	private static int rawY;
	private static boolean rawDown;
	private static boolean pressPending;
	private static boolean releasePending;

	public void run() {
		setNextState(1);
		while (running) {
			long now = System.currentTimeMillis();
			step(now);
			try {
				Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame at time now: input, state, drawing into screenBuffer. */
	void step(long now) {
		frameDelta = lastTick == 0 ? 33 : (int) Math.max(1, Math.min(100, now - lastTick));
		lastTick = now;
		tickCounter += frameDelta;
		latchInput();
		if (nextState != -1) {
			previousState = state;
			state = nextState;
			nextState = -1;
			loadStep = 0;
		}
		if (state == 1) {
			if (loadStep == 0) {
				viewWidth = getWidth();
				viewHeight = getHeight();
				screenBuffer = Image.createImage(viewWidth, viewHeight);
				graphics = screenBuffer.getGraphics();
			}
			if (loadStep < 9) {
				loadStep++;
			}
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		graphics.setColor(0xffffff);
		graphics.drawRect(20, viewHeight / 2 - 5, viewWidth - 40, 10);
		graphics.fillRect(20, viewHeight / 2 - 5, (viewWidth - 40) * loadStep / 9, 10);
		repaint();
		serviceRepaints();
	}

	static void setNextState(int s) {
		nextState = s;
	}

	static void latchInput() {
		synchronized (instance) {
			int px = pointerX;
			gameKey = rawKey;
			rawKey = -1;
			inputConsumed = false;
			if (pressPending) {
				touchState = 2;
				pointerX = touchX = rawX;
				pointerY = touchY = rawY;
				pressPending = false;
			} else if (releasePending) {
				touchState = 3;
				pointerX = rawX;
				pointerY = rawY;
				releasePending = false;
			} else if (rawDown) {
				touchState = 4;
				pointerX = rawX;
				pointerY = rawY;
				swipeSpeed = pointerX - px;
			} else {
				touchState = 0;
				touchX = touchY = -1;
			}
			dragDeltaX = touchState != 0 ? pointerX - touchX : 0;
			dragDeltaY = touchState != 0 ? pointerY - touchY : 0;
			tapReleased = touchState == 3;
		}
	}

	protected void paint(Graphics g) {
		if (screenBuffer != null) {
			g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected synchronized void keyPressed(int code) {
		rawKey = code == -7 || code == 27 || code == 8 || code == -8 ? 19 : code == -6 ? 24 : -1;
	}

	protected synchronized void pointerPressed(int x, int y) {
		rawDown = true;
		rawX = x;
		rawY = y;
		pressPending = true;
	}

	protected synchronized void pointerDragged(int x, int y) {
		rawX = x;
		rawY = y;
	}

	protected synchronized void pointerReleased(int x, int y) {
		rawX = x;
		rawY = y;
		rawDown = false;
		releasePending = true;
	}
}
