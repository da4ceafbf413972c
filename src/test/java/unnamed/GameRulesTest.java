/*
 * Checks the rules the game rests on inside the one shared emulator: the rectangle helpers, the
 * high-score store, the maze's open areas and walls, pushClear, drawing held to the caller's clip,
 * the sequencer's timing, the HUD's timer and lives, and music coming back after the key sound.
 * Tests that move sprites or call game-thread code lock the game canvas first, so the game loop
 * cannot change anything between steps. Tests that start a game end with showMenu in a finally
 * block, so the next test finds the loop stopped.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welronix.mazehunt.reduced.MazeHunt;

/** The rules that the jobs rest on. */
public class GameRulesTest {
	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/**
	 * Keeps the rectangles in the order given, which the text comparisons below depend on.
	 */
	private static Vector rects(short[]... rects) {
		final Vector v = new Vector();
		for (short[] r : rects)
			v.addElement(r);
		return v;
	}

	/**
	 * Joins each rectangle's Arrays.toString with no separator, so an assertion pins both the
	 * contents and the order of the Vector.
	 */
	private static String text(Vector rects) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < rects.size(); ++i)
			b.append(Arrays.toString((short[]) rects.elementAt(i)));
		return b.toString();
	}

	@Test
	public void rectangleHelpers() {
		// Rectangles are x, y, width, height; 0,0,10,10 ends where the one at x 10 starts, so
		// shared edges do not count as overlap, while the box at 9,9 shares one pixel and does.
		assertFalse(MazeHunt.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5)); // edges touch
		assertFalse(MazeHunt.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
		assertTrue(MazeHunt.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3));
		assertTrue(MazeHunt.rectsOverlap(2, 2, 3, 3, 0, 0, 10, 10));
		assertTrue(MazeHunt.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));

		Vector v = rects(new short[] { 0, 0, 10, 10 }, new short[] { 20, 20, 5, 5 });
		// The first rectangle, 0 to 10, is cut to the clip's 5 to 15, leaving 5,5,5,5; the second,
		// at 20 to 25, lies wholly outside and is dropped.
		MazeHunt.clipRectsTo(v, new short[] { 5, 5, 10, 10 });
		assertEquals("[5, 5, 5, 5]", text(v));

		v = rects(new short[] { 0, 0, 10, 10 }, new short[] { 20, 0, 5, 5 });
		// The hole 3 to 7 splits the first rectangle into a top band, a left strip, a bottom band
		// and a right strip; the untouched rectangle keeps its place first and the pieces are
		// appended after it.
		MazeHunt.subtractRect(v, new short[] { 3, 3, 4, 4 });
		assertEquals("[20, 0, 5, 5][0, 0, 10, 3][0, 3, 3, 4][0, 7, 10, 3][7, 3, 3, 4]", text(v));
	}

	@Test
	public void highScoresKeepFiveAndATieWithTheFifthDoesNotQualify() throws Exception {
		clearHighScores();
		// With the table empty a score of 0 does not qualify but 1 does.
		assertFalse(MazeHunt.isHighScore(0));
		assertTrue(MazeHunt.isHighScore(1));
		for (int score = 10; score <= 50; score += 10)
			MazeHunt.saveScore("p", score);
		// With scores 10 to 50 stored, tying the fifth (10) does not qualify, and one point more
		// does.
		assertFalse(MazeHunt.isHighScore(10));
		assertTrue(MazeHunt.isHighScore(11));
		// Saving 60 pushes 10 out, so the store still holds five records and the lowest left, p:
		// 20, comes last in the list.
		MazeHunt.saveScore("q", 60);
		final RecordStore store = RecordStore.openRecordStore("highscores", false);
		assertEquals(5, store.getNumRecords());
		store.closeRecordStore();
		assertEquals("p: 20", MazeHunt.getHighScores().lastElement());
	}

	/**
	 * A Bullet serves as a plain box whose position and size are set directly.
	 */
	private static Bullet probe(int x, int y, int w, int h) {
		final Bullet probe = new Bullet();
		probe.setPositionAndSize(x, y, w, h);
		return probe;
	}

	@Test
	public void openAreasKeepToTheirLevelAndToTheDistanceBounds() {
		final Maze maze = game().getMaze();
		// pixel 175,125 lies in cell 3,2, in the upper room of the first level
		final Vector near = maze.findOpenAreas(175, 125, 2, 4, 0);
		assertFalse(near.isEmpty());
		for (int i = 0; i < near.size(); ++i) {
			final short[] a = (short[]) near.elementAt(i);
			for (int x = a[0]; x < a[0] + a[2]; ++x)
				for (int y = a[1]; y < a[1] + a[3]; ++y) {
					// The distance is the larger of the column and row distances, as findOpenAreas
					// counts it.
					final int cells = Math.max(Math.abs(x - 3), Math.abs(y - 2));
					assertTrue(cells >= 2 && cells <= 4);
					assertFalse(maze.isBlocked(probe(x * 50, y * 50, 50, 50), false, true, 0));
				}
		}
		// -1 for both bounds keeps every level-1 area whole.
		final Vector second = maze.findOpenAreas(0, 0, -1, -1, 1);
		for (int i = 0; i < second.size(); ++i) {
			final short[] a = (short[]) second.elementAt(i);
			final Bullet cell = probe(a[0] * 50, a[1] * 50, 50, 50);
			// Each level-1 area's first cell is expected to be wall at level 0 and open once level
			// 1 begins.
			assertTrue(maze.isBlocked(cell, false, false, 0));
			assertFalse(maze.isBlocked(cell, false, false, 1));
		}
		// No level-1 area comes within 3 cells of cell 3,2; the nearest starts at column 16, 13
		// columns away.
		assertTrue(maze.findOpenAreas(175, 125, -1, 3, 1).isEmpty());
	}

	@Test
	public void wallsBlockWhatTouchesThemOrLeavesTheMaze() {
		final Maze maze = game().getMaze();
		// 60 to 80 on both axes lies in cell 1,1, open from level 0.
		assertFalse(maze.isBlocked(probe(60, 60, 20, 20), false, false, 0));
		// 40 to 60 reaches into column 0, which is wall, whether each box or the enclosing box is
		// tested.
		assertTrue(maze.isBlocked(probe(40, 60, 20, 20), false, false, 0));
		assertTrue(maze.isBlocked(probe(40, 60, 20, 20), false, true, 0));
		// Leaving the maze blocks even at level 8, the last level with open areas.
		assertTrue(maze.isBlocked(probe(-5, -5, 2, 2), false, false, 8));
		assertTrue(maze.isBlocked(probe(maze.getWidth() - 2, 60, 5, 5), false, false, 8));
	}

	@Test
	public void pushClearMovesAGrownSpriteOutOfAWallOrLeavesIt() {
		synchronized (game()) {
			// The probe covers y 220 to 240 inside row 4; growing it to 40 high reaches 260,
			// inside row 5, which is wall at column 1.
			final Bullet s = probe(60, 220, 10, 20);
			short[] old = s.getBoundingBox(false).clone();
			s.setPositionAndSize(60, 220, 10, 40); // grew down into the wall of row 5
			Hunter.pushClear(s, old);
			assertEquals(200, s.getY());

			s.setPositionAndSize(60, 60, 10, 10);
			old = s.getBoundingBox(false).clone();
			s.setPositionAndSize(40, 60, 30, 10); // grew left into the wall of column 0
			Hunter.pushClear(s, old);
			assertEquals(60, s.getX());

			s.setPositionAndSize(60, 60, 10, 10);
			old = s.getBoundingBox(false).clone();
			// 300 wide spans columns 1 to 7; the test expects no push to fit, so the sprite stays
			// put and still collides.
			s.setPositionAndSize(60, 60, 300, 10); // walls on both sides: no push fits
			Hunter.pushClear(s, old);
			assertEquals(60, s.getX());
			assertTrue(game().getMaze().collidesWith(s));
		}
	}

	@Test
	public void sharedImageFramesAndTheExitDrawOnlyInsideTheCallersClip() throws Exception {
		// An all-zero RGB array without alpha gives a black 10x10 sheet; the target from
		// createImage starts white.
		final Image sheet = Image.createRGBImage(new int[100], 10, 10, false); // black
		final Animation frame = new Animation(sheet, new short[] { 0 }, 0, new byte[] { 10 }, new byte[] { 10 }, null, null);
		Image target = Image.createImage(20, 20); // white
		Graphics g = target.getGraphics();
		g.setClip(0, 0, 5, 20);
		frame.draw(g, 0, 0);
		// draw must give back the clip the caller set, 5 wide.
		assertEquals(5, g.getClipWidth()); // the caller's clip comes back
		final int[] row = new int[20];
		// Reads pixel row 5 of the target: x 2 lies inside the clip, x 7 inside the frame but
		// outside the clip.
		target.getRGB(row, 0, 20, 0, 5, 20, 1);
		assertEquals(0x000000, row[2] & 0xffffff); // inside both
		assertEquals(0xffffff, row[7] & 0xffffff); // in the frame, outside the clip

		newGame();
		try {
			target = Image.createImage(20, 20);
			g = target.getGraphics();
			g.setClip(0, 0, 5, 20);
			// Slot 1 holds the exit, drawn through the same clip.
			sprites()[1].render(g, 0, 0); // the exit
			target.getRGB(row, 0, 20, 0, 5, 20, 1);
			assertNotEquals(0xffffff, row[2] & 0xffffff);
			assertEquals(0xffffff, row[7] & 0xffffff);
		} finally {
			// Back to the menu, which stops the game loop for the next test.
			showMenu();
		}
	}

	@Test
	public void sequencerPlaysToTheLastFrameThenRestsItsDelay() {
		synchronized (game()) {
			final Girl owner = new Girl();
			// Three frames and a delay of 3: three updates step the frames, the third starts the
			// rest and hides her, three more return false, and the next respawns her visible and
			// collidable.
			final Sequencer sequencer = new Sequencer(owner, new Animation(Animation.loadFrames("/images/girlwave", 3)), 3,
			        false);
			sequencer.begin();
			// begin takes the owner out of collisions until the respawn.
			assertFalse(owner.collidable);
			assertTrue(sequencer.update(null));
			assertTrue(sequencer.update(null));
			assertTrue(owner.visible);
			assertTrue(sequencer.update(null)); // last frame: the rest begins
			assertFalse(owner.visible);
			for (int i = 0; i < 3; ++i)
				assertFalse(sequencer.update(null));
			assertTrue(sequencer.update(null)); // respawn places her again
			assertTrue(owner.visible && owner.collidable);
			assertFalse(sequencer.update(null));
		}
	}

	@Test
	public void hudTimerFallsEveryTenUpdatesAndLivesStayAtOrAboveZero() {
		final Hud hud = new Hud();
		// One update stands for a 100 ms tick, so ten updates take one second off the timer.
		hud.timeLeft = 2;
		for (int i = 0; i < 9; ++i)
			hud.update(null);
		assertEquals(2, hud.timeLeft);
		hud.update(null);
		assertEquals(1, hud.timeLeft);
		for (int i = 0; i < 4; ++i)
			hud.loseLife();
		assertEquals(0, hud.lives);
		hud.gainLife();
		assertEquals(1, hud.lives);
	}

	/** A MIDI player that keeps only its state: this machine has no sound device. */
	private static Player player(final int[] starts) {
		// Only start, stop and getState matter: start sets STARTED and counts, stop goes back to
		// PREFETCHED.
		final int[] state = { Player.PREFETCHED };
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
		        (proxy, method, args) -> {
			        if (method.getName().equals("start")) {
				        state[0] = Player.STARTED;
				        starts[0]++;
			        } else if (method.getName().equals("stop"))
				        state[0] = Player.PREFETCHED;
			        else if (method.getName().equals("getState"))
				        return state[0];
			        return null;
		        });
	}

	@Test
	public void musicWaitsForTheKeySoundThenComesBack() throws Exception {
		// One-element arrays so the proxies' lambdas can count starts.
		final int[] musicStarts = { 0 }, keyStarts = { 0 };
		final Player music = player(musicStarts), keySound = player(keyStarts);
		// The fake players go into the static fields before newGame so the game uses them.
		setField(GameCanvas.class, null, "musicPlayer", music);
		setField(GameCanvas.class, null, "keySound", keySound);
		try {
			newGame();
			clearUpperRoom();
			waitFor(() -> music.getState() == Player.STARTED);
			synchronized (game()) {
				// The key is put 12 pixels right of the player, so two ticks of walking right pick
				// it up and start the key sound.
				GameCanvas.key.setPosition(game().getPlayer().getX() + 12, game().getPlayer().getY());
			}
			hold(key(Canvas.RIGHT), 200);
			waitFor(() -> keyStarts[0] == 1);
			Thread.sleep(300);
			// While the key sound reports STARTED, the music is expected not to start again.
			assertEquals(1, musicStarts[0]);
			// Stopping the fake puts it back to PREFETCHED, which the game must read as the key
			// sound having ended and restart the music.
			keySound.stop(); // the key sound has ended
			waitFor(() -> musicStarts[0] == 2);
		} finally {
			showMenu();
			// Clears the fakes so later tests do not play through them.
			setField(GameCanvas.class, null, "musicPlayer", null);
			setField(GameCanvas.class, null, "keySound", null);
		}
	}
}
