/*
 * Holds the five control flags; key events set them, and the game loop copies them once per tick.
 */
package unnamed;

public final class InputState {
	public volatile boolean left = false, right = false, up = false, down = false, fire = false;

	public boolean anyPressed() {
		return left || right || up || down;
	}

	public final void copyFrom(final InputState other) {
		left = other.left;
		right = other.right;
		up = other.up;
		down = other.down;
		fire = other.fire;
	}
}
