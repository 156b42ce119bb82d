/*
 * Draws sprite frames as filled boxes, outlines, ovals or half-transparent dim boxes, each with an
 * optional centred label, from definitions read at load time; the same class also serves as a text
 * font when it is built with a system Font. Per-frame data sits in parallel arrays that
 * ensureFrames grows together, and a frame number that was never defined falls back to the set's
 * default size and colour, centred on the draw point. Animations map step numbers to frame
 * numbers, with a tick count for each step. Text callers get line offsets from wrapText, measure
 * with textWidth and paint with drawLine in one of Game's text colours.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A placeholder sprite sheet (coloured shapes read from /frames.txt) or, when font is set, a text
 * font drawn with the system Font.
 */
class Frame {
	/**
	 * Widest line found by the last prepareText call. It is static, so it is shared by every
	 * Frame, and callers must read it right after the call, before another prepareText changes it.
	 */
	static int lastTextWidth;

	/**
	 * Small proportional system font used only for frame labels, whatever font this Frame itself
	 * carries.
	 */
	private static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	Font font;
	/**
	 * Index into Game.textColors; drawLine falls back to white when the index is out of range.
	 */
	int color;
	/**
	 * Number of colour channel rotations applied in paintFrame, taken modulo 3.
	 */
	private int palette;

	// default frame of the set, used for frame numbers never defined
	private int defaultWidth;
	private int defaultHeight;
	private int defaultRgb;

	/**
	 * Arrays indexed by frame number. ensureFrames keeps all of them, labels and points the same
	 * length; an entry is read only when defined[frame] is true.
	 */
	private int[] widths = new int[0];
	private int[] heights = new int[0];
	private int[] rgbs = new int[0];
	private int[] originX = new int[0];
	private int[] originY = new int[0];
	private int[] shapes = new int[0];
	private boolean[] defined = new boolean[0];
	private String[] labels = new String[0];
	private Image dimStrip;
	private int[][] points = new int[0][];
	/**
	 * Steps and ticks of an animation are stored at the same index; one animation may share its
	 * arrays with others defined by the same range line.
	 */
	private int[][] animSteps = new int[0][];
	private int[][] animTicks = new int[0][];

	Frame(int w, int h, int rgb) {
		defaultWidth = w;
		defaultHeight = h;
		defaultRgb = rgb;
	}

	Frame(Font f) {
		font = f;
	}

	static void reset() {
	}

	static void setFrame(int code) {
	}

	static void prepare() {
	}

	void close() {
	}

	int getPalette() {
		return palette;
	}

	void setPalette(int p) {
		palette = p;
	}

	void defineFrame(int frame, int w, int h, int rgb, int ox, int oy, int shape, String label) {
		// Grows the arrays so that index frame exists; slots between the old end and frame stay
		// undefined.
		ensureFrames(frame + 1);
		widths[frame] = w;
		heights[frame] = h;
		rgbs[frame] = rgb;
		originX[frame] = ox;
		originY[frame] = oy;
		shapes[frame] = shape;
		labels[frame] = label;
		defined[frame] = true;
	}

	void definePoints(int frame, int[] list) {
		ensureFrames(frame + 1);
		points[frame] = list;
	}

	void defineAnimation(int anim, int[] steps, int[] ticks) {
		// Animation arrays grow apart from the frame arrays, only to the highest animation number
		// defined.
		if (anim >= animSteps.length) {
			int[][] grownSteps = new int[anim + 1][];
			int[][] grownTicks = new int[anim + 1][];
			System.arraycopy(animSteps, 0, grownSteps, 0, animSteps.length);
			System.arraycopy(animTicks, 0, grownTicks, 0, animTicks.length);
			animSteps = grownSteps;
			animTicks = grownTicks;
		}
		animSteps[anim] = steps;
		animTicks[anim] = ticks;
	}

	private void ensureFrames(int count) {
		// Called with frame + 1, so growth happens only when a frame number beyond the current end
		// is first defined.
		if (count <= widths.length) {
			return;
		}
		widths = grow(widths, count);
		heights = grow(heights, count);
		rgbs = grow(rgbs, count);
		originX = grow(originX, count);
		originY = grow(originY, count);
		shapes = grow(shapes, count);
		boolean[] grownDefined = new boolean[count];
		System.arraycopy(defined, 0, grownDefined, 0, defined.length);
		defined = grownDefined;
		String[] grownLabels = new String[count];
		System.arraycopy(labels, 0, grownLabels, 0, labels.length);
		labels = grownLabels;
		int[][] grownPoints = new int[count][];
		System.arraycopy(points, 0, grownPoints, 0, points.length);
		points = grownPoints;
	}

	private static int[] grow(int[] array, int count) {
		int[] grown = new int[count];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	private boolean isDefined(int frame) {
		return frame >= 0 && frame < defined.length && defined[frame];
	}

	private int frameWidth(int frame) {
		return isDefined(frame) ? widths[frame] : defaultWidth;
	}

	private int frameHeight(int frame) {
		return isDefined(frame) ? heights[frame] : defaultHeight;
	}

	/** Frame number shown by step animFrame of animation anim (clamped; undefined anim: frame 0). */
	private int frameOf(int anim, int animFrame) {
		if (anim < 0 || anim >= animSteps.length || animSteps[anim] == null || animSteps[anim].length == 0) {
			return 0;
		}
		int[] steps = animSteps[anim];
		if (animFrame < 0) {
			animFrame = 0;
		} else if (animFrame >= steps.length) {
			animFrame = steps.length - 1;
		}
		return steps[animFrame];
	}

	void paintFrame(Graphics g, int frame, int x, int y, int flags) {
		if (font != null) {
			return;
		}
		int w = frameWidth(frame);
		int h = frameHeight(frame);
		int rgb = defaultRgb;
		// An undefined frame is centred on (x, y); a defined one is placed with its stored origin,
		// so an origin of (-w/2, -h/2) also centres it.
		int left = x - w / 2;
		int top = y - h / 2;
		int shape = 0;
		String label = null;
		if (isDefined(frame)) {
			rgb = rgbs[frame];
			left = x + originX[frame];
			top = y + originY[frame];
			shape = shapes[frame];
			label = labels[frame];
		}
		// palette p rotates the colour channels p times (r,g,b -> g,b,r)
		for (int p = palette % 3; p > 0; p--) {
			// Example: 0x123456 becomes 0x345612 after one rotation, and a palette of 4 rotates
			// once because 4 % 3 is 1.
			rgb = ((rgb << 8) & 0xFFFF00) | ((rgb >> 16) & 0xFF);
		}
		g.setColor(rgb);
		if (shape == 0) {
			g.fillRect(left, top, w, h);
		} else if (shape == 1) {
			// Width and height are reduced by one because drawRect covers w + 1 by h + 1 pixels.
			g.drawRect(left, top, w - 1, h - 1);
		} else if (shape == 2) {
			g.fillArc(left, top, w, h, 0, 360);
		} else if (shape == 4) {
			// dim: the colour at half opacity over what is drawn already, in strips of 16 rows
			if (dimStrip == null || dimStrip.getWidth() != w) {
				int[] argb = new int[w * 16];
				for (int i = 0; i < argb.length; i++) {
					argb[i] = 0x80000000 | rgb;
				}
				dimStrip = Image.createRGBImage(argb, w, 16, true);
			}
			// The clip is narrowed to the box so the last 16-row strip cannot spill below it, and
			// is restored afterwards.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(left, top, w, h);
			for (int j = 0; j < h; j += 16) {
				g.drawImage(dimStrip, left, top + j, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(cx, cy, cw, ch);
		}
		if (label != null) {
			g.setColor(0);
			g.setFont(labelFont);
			g.drawString(label, left + w / 2, top + (h - labelFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	void drawAnimation(Graphics g, int anim, int animFrame, int x, int y, int flags) {
		paintFrame(g, frameOf(anim, animFrame), x, y, flags);
	}

	int getFrameCount(int anim) {
		// An undefined or empty animation counts as one frame, which agrees with frameOf returning
		// frame 0 for it.
		if (anim < 0 || anim >= animSteps.length || animSteps[anim] == null || animSteps[anim].length == 0) {
			return 1;
		}
		return animSteps[anim].length;
	}

	int getFrameDuration(int anim, int animFrame) {
		// Durations below one tick and steps out of range read as one tick, so an animation always
		// advances.
		if (anim < 0 || anim >= animTicks.length || animTicks[anim] == null || animFrame < 0
				|| animFrame >= animTicks[anim].length || animTicks[anim][animFrame] < 1) {
			return 1;
		}
		return animTicks[anim][animFrame];
	}

	/** The frame's point list (x0,y0,x1,y1...), else {w,h}. */
	int[] getFrameInfo(int frame, int[] out, int start, int count) {
		// Returns the stored array itself, so a caller that changes it changes the frame's points.
		if (frame >= 0 && frame < points.length && points[frame] != null) {
			return points[frame];
		}
		return new int[] { frameWidth(frame), frameHeight(frame) };
	}

	int[] getFrameSize(int anim, int animFrame, int[] out, int start, int count) {
		int frame = frameOf(anim, animFrame);
		return new int[] { frameWidth(frame), frameHeight(frame) };
	}

	int getHeight() {
		return font != null ? font.getHeight() : frameHeight(0);
	}

	int getLineSpacing() {
		return 2;
	}

	int getTextHeight(int lines) {
		return lines * (getHeight() + getLineSpacing());
	}

	void setColor(int colourIndex) {
		color = colourIndex;
	}

	int textWidth(String s, int start, int end) {
		if (end <= start) {
			return 0;
		}
		// Without a system font, every character counts as 8 pixels wide.
		return font != null ? font.substringWidth(s, start, end - start) : (end - start) * 8;
	}

	/**
	 * [0] = line count, then start,end offsets per line. Breaks at '\n' and, when width > 0, at
	 * spaces so lines fit width (a word wider than width stays on its own line).
	 */
	short[] wrapText(String s, int width, boolean unused) {
		// At most one line per character plus one, so 1 + 2 * (length + 1) shorts always hold the
		// result.
		short[] out = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int n = s.length();
		int lineStart = 0;
		while (true) {
			int para = s.indexOf('\n', lineStart);
			if (para < 0) {
				para = n;
			}
			int end = para;
			// Example without a font (8 px per char): "ab cd" at width 16 is 40 px wide; the space
			// at 2 fits (16 px), so the first line is [0,2) and the next starts at 3 with "cd".
			if (width > 0 && textWidth(s, lineStart, para) > width) {
				int fit = -1;
				for (int i = lineStart; i < para; i++) {
					if (s.charAt(i) == ' ') {
						if (textWidth(s, lineStart, i) <= width) {
							fit = i;
						} else {
							// Even the first space makes the line too wide: the line still breaks
							// there, so the first word stands alone.
							if (fit < 0) {
								fit = i;
							}
							break;
						}
					}
				}
				if (fit >= 0) {
					end = fit;
				}
			}
			out[1 + 2 * count] = (short) lineStart;
			out[2 + 2 * count] = (short) end;
			count++;
			// After a wrap the space at end is skipped; after a '\n' the newline is skipped;
			// otherwise the text is used up.
			if (end < para) {
				lineStart = end + 1;
			} else if (para < n) {
				lineStart = para + 1;
			} else {
				break;
			}
		}
		out[0] = (short) count;
		return out;
	}

	void prepareText(String s, Object unused) {
		// Width 0 turns off word wrapping, so only '\n' splits the text before the widest line is
		// measured.
		short[] lines = wrapText(s, 0, false);
		int widest = 0;
		for (int i = 0; i < lines[0]; i++) {
			int w = textWidth(s, lines[1 + 2 * i], lines[2 + 2 * i]);
			if (w > widest) {
				widest = w;
			}
		}
		lastTextWidth = widest;
	}

	/** Draws s[start,end) at x,y (top-left) in the font colour. */
	void drawLine(Graphics g, String s, int start, int end, int x, int y) {
		if (font == null || end <= start) {
			return;
		}
		g.setFont(font);
		// Out-of-range colour indexes draw in white.
		g.setColor(color >= 0 && color < Game.textColors.length ? Game.textColors[color] : 0xFFFFFF);
		g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
