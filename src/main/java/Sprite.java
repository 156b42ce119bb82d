/**
 * One animated instance of a Frame sheet, drawn on Game.graphics at x,y.
 */
class Sprite {
	int x;
	int y;
	Frame frame;
	int marker = -1;
	int frameIndex;
	int depth = -1;
	int flip;
	private int time;
	private int loops;
	private int played;
	// also true before the first play (a free slot)
	private boolean finished = true;

	void setImage(Frame f) {
		if (f != frame) {
			frame = f;
			restart();
		}
	}

	/** loops -1 = forever, n > 0 = n times then hold the last step; repeated calls do not restart. */
	void setAnimation(int anim, int loops) {
		// Calling again with the same animation and loop count while it plays does nothing. A
		// finished sprite always restarts.
		if (anim != marker || loops != this.loops || finished) {
			marker = anim;
			this.loops = loops;
			restart();
		}
	}

	private void restart() {
		frameIndex = 0;
		time = 0;
		played = 0;
		// With no animation (marker < 0) the sprite counts as finished, so update leaves it alone.
		finished = marker < 0;
	}

	void update(int ms) {
		if (frame == null || marker < 0 || finished) {
			return;
		}
		time += ms;
		int count = frame.getFrameCount(marker);
		// At most 20 steps per call, so a large ms or zero-length steps cannot spin here. Time
		// left over carries to the next call.
		for (int steps = 20; steps > 0; steps--) {
			int duration = frame.getFrameDuration(marker, frameIndex) * Game.animationSpeed;
			if (time < duration) {
				break;
			}
			time -= duration;
			if (frameIndex + 1 < count) {
				frameIndex++;
			} else {
				played++;
				if (loops > 0 && played >= loops) {
					finished = true;
					// Holds the last step instead of wrapping back to step 0.
					time = 0;
					break;
				}
				frameIndex = 0;
			}
		}
	}

	void draw() {
		if (frame == null) {
			return;
		}
		int palette = frame.getPalette();
		// depth overrides the sheet's palette for this draw only. The previous palette is put back
		// afterwards, since other sprites may draw the same Frame.
		if (depth >= 0) {
			frame.setPalette(depth);
		}
		if (marker >= 0) {
			frame.drawAnimation(Game.graphics, marker, frameIndex, x, y, 0);
		} else {
			frame.paintFrame(Game.graphics, frameIndex, x, y, 0);
		}
		frame.setPalette(palette);
	}

	boolean isFinished() {
		return finished;
	}

	void setFrameIndex(int index) {
		frameIndex = index;
		time = 0;
		finished = false;
	}

	void fire() {
		restart();
	}
}
