import javax.microedition.lcdui.Graphics;

/**
 * Credits scroller: wrapped text drawn in a clipped box, moved by speed pixels per draw.
 */
class Animator {
	private String text;
	private int x;
	private int y;
	private int width;
	private int height;
	private Frame font;
	private short[] lines;
	private int scroll;
	private int speed = 1;
	private int frame;

	void init(String text, int x, int y, int unused, int w, int h, Frame font) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.font = font;
		// Lines are wrapped once, here. A new text, width or font needs a new init.
		lines = font.wrapText(text, w, false);
		// starts below the box and scrolls in
		scroll = -h;
	}

	/** 1 normal, 6 faster, -2 backwards. */
	void setSpeed(int pxPerDraw) {
		speed = pxPerDraw;
	}

	void draw(Graphics g) {
		g.setClip(x, y, width, height);
		// Distance between line tops. For example, an 18 px font with 2 px spacing gives a pitch
		// of 20.
		int pitch = font.getHeight() + font.getLineSpacing();
		int count = lines[0];
		for (int i = 0; i < count; i++) {
			int lineY = y - scroll + i * pitch;
			if (lineY + pitch >= y && lineY < y + height) {
				font.drawLine(g, text, lines[1 + 2 * i], lines[2 + 2 * i], x, lineY);
			}
		}
		// Once the last line has left the top of the box, the text restarts below the box. With a
		// negative speed, passing the start jumps to the end, so the scroll loops both ways.
		scroll += speed;
		if (scroll > count * pitch) {
			scroll = -height;
		} else if (scroll < -height) {
			scroll = count * pitch;
		}
		// The clip goes back to the full screen, not to the clip the caller had before.
		g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
	}

	void setFrame(int f) {
		frame = f;
	}

	void advance() {
		frame++;
	}
}
