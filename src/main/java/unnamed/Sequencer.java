package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sequencer {

	private Sprite owner;

	private boolean countingDown = false; // waiting between plays
	private boolean playing = false; // currently animating

	private Animation animation;
	public boolean leavesChalk; // true = hand the owner to ChalkPool when the animation ends
	private short restDelay; // frames to wait between plays
	private short restCounter; // countdown of frames before the owner is re-activated

	public Sequencer(Sprite owner, Animation animation, int restDelay, boolean leavesChalk) {
		this.owner = owner;
		this.animation = animation;
		this.restDelay = (short) restDelay;
		this.leavesChalk = leavesChalk;
	}

	// begin: starts the animation from frame 0 and makes the owner non-collidable.
	public void begin() {
		// The owner is made non-collidable in both branches, so a dying sprite cannot be hit
		// twice.
		if (this.animation != null) {
			this.animation.frameIndex = 0;
			this.playing = true;
			this.countingDown = false;
		} else {
			// no animation -> skip directly to waiting
			this.playing = false;
			this.countingDown = true;
		}
		this.owner.collidable = false;
	}

	// finish: stops playing, hides the owner and starts the rest countdown.
	public void finish() {
		// Reuses begin() for collidable=false, then skips straight to the rest countdown and hides
		// the owner.
		this.begin();
		this.playing = false;
		this.countingDown = true;
		this.restCounter = this.restDelay;
		this.owner.visible = false;
	}

	// returns true if something changed (needs a screen repaint)
	public boolean update(InputState s) {
		if (this.playing) {
			// advance animation every frame (one frame per update tick)
			if (this.animation != null && !this.animation.isLastFrame()) {
				this.animation.nextFrame();
			} else {
				// last frame reached -> animation done
				if (this.leavesChalk)
					ChalkPool.spawnAt(this.owner);
				this.finish();
			}
			return true;
		} else if (this.countingDown) {
			// With restDelay 20 there are 20 decrementing ticks, and respawn runs on the 21st.
			if (this.restCounter == 0) {
				// time to re-activate the sprite
				this.owner.respawn();
				this.countingDown = false;
				return true;
			}
			this.restCounter--;
			return false;
		}
		return false;
	}

	public void draw(Graphics g, int x, int y) {
		// Nothing is drawn during the rest countdown.
		if (this.playing && this.animation != null) {
			this.animation.draw(g, x, y);
		}
	}

}
