package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Shared by all sprites and taken from MazeHunt.gameScreen by the first constructor that finds
	 * it unset.
	 */
	public static GameCanvas game;

	public boolean visible;
	public boolean collidable;

	/* position and movement */
	public short posX;
	public short posY;
	/**
	 * When set, posX and posY are maze coordinates, and drawing adds the maze offset.
	 */
	private boolean worldRelative;

	/* position before the last move */
	private short prevX;
	private short prevY;

	/* collision space */
	public short width;
	public short height;
	private final short[][] bounds;
	private final short[] worldBounds;
	private final short[] localBounds;

	public Sprite(boolean relativeToWorld) {
		visible = true;
		collidable = true;
		bounds = new short[1][4];
		worldBounds = new short[4];
		localBounds = new short[4];
		if (game == null) {
			game = MazeHunt.gameScreen;
		}
		worldRelative = relativeToWorld;
	}

	/**
	 * Keeps exactly one previous position, which revertPosition restores.
	 */
	public final void setPosition(int x, int y) {
		prevX = posX;
		prevY = posY;
		// Values outside the short range wrap silently.
		posX = (short) x;
		posY = (short) y;
	}

	public final void setPositionAndSize(int x, int y, int w, int h) {
		setPosition(x, y);
		width = (short) w;
		height = (short) h;
	}

	public final void move(short deltaX, short deltaY) {
		setPosition(posX + deltaX, posY + deltaY);
	}

	/**
	 * prevX and prevY are left unchanged, so a second call has no further effect.
	 */
	public final void revertPosition() {
		posX = prevX;
		posY = prevY;
	}

	/** screen x; offset by the maze when the sprite is world relative */
	public int getScreenX() {
		if (worldRelative)
			return (posX + game.getMaze().getOffsetX());
		else
			return posX;
	}

	/** screen y; offset by the maze when the sprite is world relative */
	public int getScreenY() {
		if (worldRelative)
			return (posY + game.getMaze().getOffsetY());
		else
			return posY;
	}

	/** gets x position of the collision box top-left corner */
	public final short getX() {
		return posX;
	}

	/** gets y position of the collision box top-left corner */
	public final short getY() {
		return posY;
	}

	public short getWidth() {
		return width;
	}

	public short getHeight() {
		return height;
	}

	public final void draw(Graphics g) {
		if (visible)
			render(g, getScreenX(), getScreenY());
	}

	public void render(Graphics g, int x, int y) {
	}

	/* default does bounding box check */
	public boolean collidesWith(Sprite sprite) {
		short[][] myBds, theirBds;
		// Subclasses may return several boxes, and any overlapping pair counts as a hit.
		myBds = getBounds();
		theirBds = sprite.getBounds();
		for (short m = 0; m < myBds.length; ++m)
			for (short t = 0; t < theirBds.length; ++t)
				if (MazeHunt.rectsOverlap(myBds[m][0], myBds[m][1], myBds[m][2], myBds[m][3], theirBds[t][0],
				        theirBds[t][1], theirBds[t][2], theirBds[t][3]))
					return true;
		return false;
	}

	/**
	 * @return array of bounding boxes, each {x, y, width, height}
	 */
	public short[][] getBounds() {
		// The same array is refilled on every call, so callers must read it before calling again.
		bounds[0][0] = posX;
		bounds[0][1] = posY;
		bounds[0][2] = width;
		bounds[0][3] = height;
		return bounds;
	}

	/**
	 * @param screenRelative
	 *            selects which of the two result buffers is filled
	 * @return enclosing rect of all bounds in one array, {left, top, right, bottom}
	 */
	public final short[] getBoundingBox(boolean screenRelative) {
		/* start from inverted extremes */
		final short[] boundingBox = (screenRelative) ? worldBounds : localBounds;
		// Starting from inverted extremes lets the first box replace them. With no boxes the
		// result stays {MAX, MAX, MIN, MIN} of short. The flag only picks the buffer and does not
		// convert coordinates. For example, box {10, 20, 8, 6} gives {10, 20, 18, 26}.
		boundingBox[1] = Short.MAX_VALUE;
		boundingBox[0] = Short.MAX_VALUE;
		boundingBox[3] = Short.MIN_VALUE;
		boundingBox[2] = Short.MIN_VALUE;
		final short[][] bds = getBounds();
			for (byte b = 0; b < bds.length; ++b) {
				if (bds[b][0] < boundingBox[0])
					boundingBox[0] = bds[b][0];
				if (bds[b][1] < boundingBox[1])
					boundingBox[1] = bds[b][1];
				if (bds[b][0] + bds[b][2] > boundingBox[2])
					boundingBox[2] = (short) (bds[b][0] + bds[b][2]);
				if (bds[b][1] + bds[b][3] > boundingBox[3])
					boundingBox[3] = (short) (bds[b][1] + bds[b][3]);
			}
		return boundingBox;
	}

	public boolean update(InputState input) {
		return false;
	}

	public void onStart() {
	}

	public void respawn() {
	}

	public void reset() {
	}

	public boolean collideWith(Hunter hunter) {
		return false;
	}

	public boolean onInteract(Bullet bullet) {
		return false;
	}

	public final String toString() {
		final String canonicalName = this.getClass().getName();
		// Keeps only the simple class name, giving for example "ChalkPool: 12,40".
		final String className = canonicalName.substring(canonicalName.lastIndexOf('.') + 1);
		return className + ": " + posX + "," + posY;
	}
}
