package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze every level plays in, held in sprite slot 0. It is built world-relative at 0,0 and
 * stays collidable, so GameCanvas.findOverlapping reports it for any sprite that touches a wall.
 */
public final class Maze extends Sprite {
	static final short CELL = 50;
	private static final byte COLUMNS = 64, ROWS = 59;
	/**
	 * Open areas {x, y, w, h, level} in 50-pixel cells; each is open from its level on, so a
	 * level's areas lead from the previous level's exit (Hideout.cellOffsets) to its own. Every
	 * other cell is wall.
	 */
	private static final byte[][] openAreas = {
			{1, 1, 6, 4, 0}, {12, 1, 5, 4, 0}, {7, 2, 5, 1, 0}, {3, 5, 1, 9, 0}, {14, 5, 1, 3, 0},
			{16, 5, 1, 7, 0}, {8, 6, 4, 3, 0}, {12, 7, 2, 1, 0}, {10, 9, 1, 4, 0},
			{1, 10, 2, 4, 0}, {4, 10, 3, 4, 0}, {7, 12, 3, 1, 0},
			{26, 4, 6, 5, 1}, {22, 6, 4, 1, 1}, {22, 7, 1, 4, 1}, {29, 9, 1, 7, 1},
			{16, 12, 1, 4, 1}, {20, 13, 5, 5, 1}, {17, 15, 3, 1, 1}, {25, 15, 4, 1, 1},
			{22, 11, 1, 2, 2}, {33, 11, 5, 5, 2}, {31, 13, 2, 1, 2}, {38, 13, 4, 1, 2},
			{31, 14, 1, 7, 2}, {41, 14, 1, 10, 2}, {35, 16, 1, 7, 2}, {22, 18, 1, 3, 2},
			{44, 18, 1, 6, 2}, {23, 20, 8, 1, 2}, {39, 20, 2, 4, 2}, {42, 20, 2, 4, 2},
			{36, 22, 3, 1, 2},
			{48, 14, 6, 4, 3}, {44, 15, 4, 1, 3}, {44, 16, 1, 2, 3}, {47, 16, 1, 12, 3},
			{54, 17, 2, 1, 3}, {53, 18, 1, 4, 3}, {55, 18, 1, 9, 3}, {46, 24, 1, 4, 3},
			{48, 24, 3, 4, 3}, {51, 26, 4, 1, 3},
			{57, 20, 5, 4, 4}, {54, 21, 1, 3, 4}, {56, 23, 1, 8, 4}, {61, 24, 1, 3, 4},
			{59, 26, 2, 1, 4}, {59, 27, 1, 2, 4}, {60, 28, 3, 1, 4}, {60, 29, 1, 9, 4},
			{62, 29, 1, 2, 4}, {57, 30, 2, 1, 4}, {63, 30, 1, 1, 4}, {58, 31, 1, 7, 4},
			{56, 33, 2, 5, 4}, {59, 33, 1, 5, 4},
			{41, 31, 4, 1, 5}, {49, 31, 5, 5, 5}, {63, 31, 1, 9, 5}, {41, 32, 1, 7, 5},
			{46, 33, 3, 1, 5}, {46, 34, 1, 2, 5}, {43, 35, 3, 1, 5}, {52, 36, 1, 4, 5},
			{45, 37, 6, 3, 5}, {42, 38, 3, 1, 5}, {51, 39, 1, 1, 5}, {53, 39, 10, 1, 5},
			{30, 35, 8, 1, 6}, {42, 35, 1, 3, 6}, {30, 36, 5, 3, 6}, {37, 36, 1, 6, 6},
			{39, 37, 2, 1, 6}, {36, 38, 1, 7, 6}, {38, 38, 2, 4, 6}, {30, 39, 1, 2, 6},
			{28, 40, 2, 1, 6}, {28, 41, 1, 4, 6}, {30, 42, 3, 1, 6}, {32, 43, 1, 2, 6},
			{33, 44, 3, 1, 6},
			{30, 43, 1, 7, 7}, {37, 43, 8, 1, 7}, {40, 44, 5, 3, 7}, {36, 45, 1, 3, 7},
			{27, 46, 3, 4, 7}, {31, 46, 1, 4, 7}, {32, 47, 4, 1, 7}, {42, 47, 1, 6, 7},
			{29, 50, 1, 4, 7}, {37, 50, 3, 1, 7}, {37, 51, 1, 2, 7}, {38, 52, 4, 1, 7},
			{30, 53, 5, 1, 7},
			{40, 50, 1, 2, 8}, {41, 51, 1, 1, 8}, {43, 51, 4, 1, 8}, {46, 52, 1, 2, 8},
			{41, 53, 5, 4, 8}, {33, 54, 6, 1, 8}, {31, 55, 5, 4, 8}, {38, 55, 1, 2, 8},
			{48, 55, 1, 4, 8}, {39, 56, 2, 1, 8}, {44, 57, 1, 2, 8}, {36, 58, 4, 1, 8},
			{45, 58, 3, 1, 8}
	};
	/**
	 * Level from which each cell, by row and column, is open; Byte.MAX_VALUE for a wall.
	 */
	private final byte[][] openFrom = new byte[ROWS][COLUMNS];

	/** images[0]: closed exit tile, then open exit tile, each 50x50 (drawn by Hideout) */
	public final Image[] images = new Image[1];

	public Maze() {
		super(true);
		width = COLUMNS * CELL;
		height = ROWS * CELL;
		for (byte row = 0; row < ROWS; ++row)
			for (byte col = 0; col < COLUMNS; ++col)
				openFrom[row][col] = Byte.MAX_VALUE;
		for (byte i = 0; i < openAreas.length; ++i) {
			final byte[] a = openAreas[i];
			for (int row = a[1]; row < a[1] + a[3]; ++row)
				for (int col = a[0]; col < a[0] + a[2]; ++col)
					if (a[4] < openFrom[row][col])
						openFrom[row][col] = a[4];
		}
		resume();
	}

	/** where maze point 0,0 lies on the screen: the player's screen position less its maze position */
	public final int getOffsetX() {
		return game.getPlayer().getScreenX() - game.getPlayer().getX();
	}

	public final int getOffsetY() {
		return game.getPlayer().getScreenY() - game.getPlayer().getY();
	}

	/**
	 * The areas that open at the given level, as new short[]{x, y, w, h} in cells, kept to what
	 * lies no farther than maxDistance cells from the cell holding pixel forX,forY and no nearer
	 * than minDistance cells, counting the larger of the column and row distances. -1 means no such
	 * bound.
	 */
	public final Vector findOpenAreas(int forX, int forY, int minDistance, int maxDistance, int level) {
		final Vector areas = new Vector();
		for (byte i = 0; i < openAreas.length; ++i)
			if (openAreas[i][4] == level)
				areas.addElement(new short[] { openAreas[i][0], openAreas[i][1], openAreas[i][2], openAreas[i][3] });
		final int cellX = forX / CELL, cellY = forY / CELL;
		if (maxDistance >= 0)
			MazeHunt.clipRectsTo(areas, square(cellX, cellY, maxDistance));
		if (minDistance > 0)
			MazeHunt.subtractRect(areas, square(cellX, cellY, minDistance - 1));
		return areas;
	}

	/** the cells no more than radius cells from cellX,cellY on either axis */
	private static short[] square(int cellX, int cellY, int radius) {
		return new short[] { (short) (cellX - radius), (short) (cellY - radius), (short) (2 * radius + 1),
		        (short) (2 * radius + 1) };
	}

	/**
	 * True when the sprite is not wholly inside the cells open at the given level.
	 * 
	 * @param screenRelative
	 *            handed to getBoundingBox when enclosing is set
	 * @param enclosing
	 *            tests the sprite's enclosing box instead of each box of getBounds()
	 */
	public final boolean isBlocked(Sprite sprite, boolean screenRelative, boolean enclosing, int level) {
		if (enclosing) {
			final short[] box = sprite.getBoundingBox(screenRelative);
			return touchesWall(box[0], box[1], box[2], box[3], level);
		}
		final short[][] bds = sprite.getBounds();
		for (byte b = 0; b < bds.length; ++b)
			if (touchesWall(bds[b][0], bds[b][1], bds[b][0] + bds[b][2], bds[b][1] + bds[b][3], level))
				return true;
		return false;
	}

	/** whether the pixels from left,top up to right,bottom (exclusive) touch a wall or leave the maze */
	private boolean touchesWall(int left, int top, int right, int bottom, int level) {
		if (left < 0 || top < 0 || right > width || bottom > height)
			return true;
		for (int row = top / CELL; row * CELL < bottom; ++row)
			for (int col = left / CELL; col * CELL < right; ++col)
				if (openFrom[row][col] > level)
					return true;
		return false;
	}

	/** Must not call getBoundingBox: pushClear holds both of the sprite's buffers meanwhile. */
	public final boolean collidesWith(Sprite sprite) {
		return isBlocked(sprite, false, false, game.getLevel());
	}

	/** draws the floor and the walls on screen; x, y is where maze point 0,0 lies */
	public final void render(Graphics g, int x, int y) {
		final int oldColor = g.getColor();
		g.setColor(0x605040);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		g.setColor(0x203060);
		for (int row = Math.max(0, -y / CELL); row < ROWS && y + row * CELL < game.getHeight(); ++row)
			for (int col = Math.max(0, -x / CELL); col < COLUMNS && x + col * CELL < game.getWidth(); ++col)
				if (openFrom[row][col] > game.getLevel())
					g.fillRect(x + col * CELL, y + row * CELL, CELL, CELL);
		g.setColor(oldColor);
	}

	/** Releases the images, which only drawing needs, while a form covers the game. */
	public final void pause() {
		images[0] = null; // Release for GC
	}

	/** Loads the images again before the game canvas is shown. */
	public final void resume() {
		if (images[0] == null)
			images[0] = MazeHunt.loadImage("/images/maze.png");
	}
}
