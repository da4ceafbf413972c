/*
 * Keeps a fixed pool of six chalk sprites and reuses them instead of creating new ones; each
 * sprite is registered once with the game screen under its own id from spawnIds. initPool must run
 * before spawnAt. spawnAt then moves a hidden sprite from available to inUse, shows it at the
 * source sprite's position, and reset sends it back.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChalkPool extends Sprite {
	private static final byte[] spawnIds = { 3, 4, 5, 6, 7, 8 };
	private static Vector available;
	private static Vector inUse;
	private static Image chalkImage;

	private ChalkPool() {
		super(true);
		collidable = false;
		visible = false;
	}

	public final void render(Graphics g, int x, int y) {
		g.drawImage(chalkImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void reset() {
		// This guard keeps a chalk that is already hidden from being added to available a second
		// time.
		if (visible) {
			visible = false;
			available.addElement(this);
			inUse.removeElement(this);
		}
	}

	public static void initPool() {
		chalkImage = MazeHunt.loadImage("/images/bad_chalk.png");
		available = new Vector(spawnIds.length);
		inUse = new Vector(spawnIds.length);
		for (byte i = 0; i < spawnIds.length; ++i) {
			final ChalkPool chalk = new ChalkPool();
			chalk.width = (short) chalkImage.getWidth();
			chalk.height = (short) chalkImage.getHeight();
			available.addElement(chalk);
			MazeHunt.gameScreen.addSprite(spawnIds[i], chalk);
		}
	}

	public static void spawnAt(Sprite source) {
		if (available != null) {
			// When every chalk is showing, the oldest one is recycled first; it sits at the front
			// of inUse because spawns append to the end.
			if (available.isEmpty())
				((ChalkPool) inUse.elementAt(0)).reset();

			final ChalkPool newChalk = (ChalkPool) available.elementAt(0);
			available.removeElementAt(0);
			inUse.addElement(newChalk);
			newChalk.visible = true;
			newChalk.setPosition(source.getX(), source.getY());
			Hunter.pushClear(newChalk, source.getBoundingBox(false));
		}
	}
}
