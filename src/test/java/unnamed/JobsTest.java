package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.welronix.mazehunt.reduced.MazeHunt;

/** One test a job, driven as a player drives the game; Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void job01_startShowsSplashThenTheMenu() {
		// The splash is a GameCanvas too, but not the one that runs the game.
		assertTrue(Emulator.splash instanceof GameCanvas);
		assertNotSame(game(), Emulator.splash);
		assertArrayEquals(new String[] { "New Game", "High Scores", "Sound On", "Instructions", "About", "Exit" },
		        Emulator.startMenu);
	}

	@Test
	public void job02_newGamePlacesEverythingInOpenMazeAndStartsTheTimer() throws Exception {
		newGame();
		final Maze maze = game().getMaze();
		final Hunter player = game().getPlayer();
		// Four enemies, three girls, the key and the exit.
		final Sprite[] placed = new Sprite[9];
		synchronized (game()) {
			assertFalse(game().isInMenu());
			assertEquals(0, game().getLevel());
			System.arraycopy(enemies(), 0, placed, 0, 4);
			System.arraycopy(girls(), 0, placed, 4, 3);
			placed[7] = GameCanvas.key;
			placed[8] = sprites()[1]; // the exit
			// Each placement is checked with the enclosing box against the cells open at level 0.
			assertFalse(maze.isBlocked(player, false, true, 0));
			for (int i = 0; i < placed.length; ++i) {
				assertTrue(placed[i].visible);
				assertFalse(placed[i].toString(), maze.isBlocked(placed[i], false, true, 0));
				// Distance in cells from the player, counting the larger of the column and row
				// distances.
				final int cells = Math.max(Math.abs(placed[i].getX() / 50 - player.getX() / 50),
				        Math.abs(placed[i].getY() / 50 - player.getY() / 50));
				// Enemies and girls are expected at least 4 cells from the player and the key at
				// least 5; the exit has no such bound.
				assertTrue(placed[i] + " at " + cells, i == 8 || cells >= (i < 4 ? 4 : i < 7 ? 4 : 5));
				// Only the enemies must also lie within 14 cells.
				assertTrue(i >= 4 || cells <= 14);
			}
		}
		final short time = game().getHud().timeLeft;
		// The timer falls by one while the game runs.
		waitFor(() -> game().getHud().timeLeft == time - 1);
	}

	@Test
	public void job03_thePlayerMovesAndAWallStopsIt() throws Exception {
		newGame();
		clearUpperRoom();
		final Hunter player = game().getPlayer();
		synchronized (game()) {
			player.setPosition(110, 80);
		}
		// 1.5 seconds is about fifteen ticks, far more than the 60 pixels to the wall, so the
		// player must be stopped by it.
		hold(key(Canvas.LEFT), 1500);
		synchronized (game()) {
			assertTrue(player.getX() < 100);
			final short[] box = player.getBoundingBox(false);
			// the wall of column 0 ends at x 50; the player ends flush against it
			assertTrue("left edge " + box[0], box[0] >= 50 && box[0] < 55);
		}
	}

	@Test
	public void job04_bulletsStopAtWallsKillEnemiesAndEnemiesCostLives() throws Exception {
		newGame();
		clearUpperRoom();
		final Hunter player = game().getPlayer();
		// Slot 27 is the bullet the player's pool fires first.
		final Bullet bullet = (Bullet) sprites()[27]; // the player's pool fires its last bullet first
		synchronized (game()) {
			player.setPosition(250, 80);
		}
		// A short press to the left faces the player left before '5' fires.
		hold(key(Canvas.LEFT), 150);
		hold('5', 150);
		waitFor(() -> bullet.visible);
		int leftmost = bullet.getX();
		while (bullet.visible) {
			leftmost = Math.min(leftmost, bullet.getX());
			Thread.sleep(5);
		}
		// The bullet's left edge must stop near the wall at x 50, at most 7 pixels into it and
		// less than 60.
		assertTrue("bullet reached " + leftmost, leftmost >= 50 - 7 && leftmost < 60);

		newGame();
		clearUpperRoom();
		final Hunter enemy = enemies()[0];
		final int score = game().getHud().score;
		// Faces the player right so the shot hits the enemy placed 40 pixels to the right.
		hold(key(Canvas.RIGHT), 150);
		synchronized (game()) {
			enemy.setPosition(player.getX() + 40, player.getY());
		}
		hold('5', 150);
		// A kill scores 200.
		waitFor(() -> game().getHud().score == score + 200);
		final short x = enemy.getX(), y = enemy.getY();
		// Some sprite in slots 3 to 8 must show within 30 pixels of where the enemy was hit.
		waitFor(() -> {
			for (int slot = 3; slot <= 8; ++slot)
				if (sprites()[slot].visible && Math.abs(sprites()[slot].getX() - x) < 30
				        && Math.abs(sprites()[slot].getY() - y) < 30)
					return true;
			return false;
		});

		newGame();
		clearUpperRoom();
		synchronized (game()) {
			// The enemy 25 pixels to the right is walked into, which costs one life, from 3 to 2.
			player.setPosition(100, 150);
			enemy.setPosition(125, 150);
		}
		hold(key(Canvas.RIGHT), 1000);
		waitFor(() -> game().getHud().lives == 2);
	}

	@Test
	public void job05_freeingAGirlScores200() throws Exception {
		newGame();
		clearUpperRoom();
		final int score = game().getHud().score;
		synchronized (game()) {
			// The girl 30 pixels to the right is reached by walking right, and freeing her adds
			// 200.
			game().getPlayer().setPosition(100, 80);
			girls()[0].setPosition(130, 80);
		}
		hold(key(Canvas.RIGHT), 500);
		assertEquals(score + 200, game().getHud().score);
	}

	/** The exit of the current level. */
	private static Sprite exit() throws Exception {
		// Two exit sprites exist; the current one is whichever is collidable.
		return sprites()[1].collidable ? sprites()[1] : sprites()[2];
	}

	/** Clears the upper room but for the target, puts the player in a free cell beside it and walks in. */
	private static void walkInto(Sprite target) throws Exception {
		final Hunter player = game().getPlayer();
		// Each row holds a key action and the cell offset to put the player at: to walk left into
		// the target, start one cell to its right.
		final int[][] steps = { { Canvas.LEFT, 1, 0 }, { Canvas.RIGHT, -1, 0 }, { Canvas.UP, 0, 1 }, { Canvas.DOWN, 0, -1 } };
		int action = 0;
		synchronized (game()) {
			final int x = target.getX(), y = target.getY();
			clearUpperRoom();
			target.setPosition(x, y);
			for (int i = 0; i < steps.length && action == 0; ++i) {
				// x / 50 * 50 snaps to the target cell's left edge; +22, +8 places the player
				// inside the neighbour cell, so a target at 130,80 gives 172,58 for the first try.
				player.setPosition(x / 50 * 50 + 50 * steps[i][1] + 22, y / 50 * 50 + 50 * steps[i][2] + 8);
				// The first neighbour where the player touches nothing wins; if none is free,
				// action stays 0.
				if (game().findOverlapping(player).isEmpty()) // no wall, no exit of an earlier level
					action = steps[i][0];
			}
		}
		// 1.2 seconds is about twelve ticks, enough to cross one cell into the target.
		hold(key(action), 1200);
	}

	/** Asserts the key lies where the level opens, then takes it and walks into the exit. */
	private static void takeTheKeyAndExit(int level) throws Exception {
		final Maze maze = game().getMaze();
		synchronized (game()) {
			assertEquals(level, game().getLevel());
			assertTrue(GameCanvas.key.visible);
			// The key must lie where this level first opens: wall at level - 1, open at level; for
			// level 0 every cell is blocked at -1.
			assertTrue("key at " + GameCanvas.key, maze.isBlocked(GameCanvas.key, false, true, level - 1));
			assertFalse("key at " + GameCanvas.key, maze.isBlocked(GameCanvas.key, false, true, level));
		}
		walkInto(GameCanvas.key);
		assertTrue(game().getPlayer().isCarrying(GameCanvas.key));
		walkInto(exit());
	}

	@Test
	public void job06_keyThenExitOpensTheNextLevelUpToGameComplete() throws Exception {
		newGame();
		// Without the key the exit does not end the level.
		walkInto(exit());
		assertEquals(0, game().getLevel());

		final int score = game().getHud().score;
		final short time = game().getHud().timeLeft;
		final byte lives = game().getHud().lives;
		takeTheKeyAndExit(0);
		assertEquals(1, game().getLevel());
		final int bonus = game().getHud().score - score;
		// The bonus is 5 a second left; up to 4 seconds may pass while walking, hence the range.
		assertTrue("bonus " + bonus, bonus % 5 == 0 && bonus <= 5 * time && bonus >= 5 * (time - 4));
		// Finishing a level also gains a life and leaves the key behind.
		assertEquals(lives + 1, game().getHud().lives);
		assertFalse(game().getPlayer().isCarrying(GameCanvas.key));

		// Exiting level 8 ends the game and returns to the menu.
		for (int level = 1; level <= 8; ++level)
			takeTheKeyAndExit(level);
		assertTrue(game().isInMenu());
		assertEquals("Game Complete", field(Hud.class, game().getHud(), "topMessage"));
	}

	@Test
	public void job07_theTimerRunningOutCostsALife() throws Exception {
		newGame();
		clearUpperRoom();
		synchronized (game()) {
			// Setting the timer to 0 makes it run out on the next check.
			game().getHud().timeLeft = 0;
		}
		waitFor(() -> game().getHud().lives == 2);
		assertEquals("Timer Expired", field(Hud.class, game().getHud(), "topMessage"));
	}

	private static String[] formLines() {
		final Form form = (Form) current();
		final String[] lines = new String[form.size()];
		for (int i = 0; i < lines.length; ++i)
			lines[i] = ((javax.microedition.lcdui.StringItem) form.get(i)).getText();
		return lines;
	}

	@Test
	public void job08_gameOverWithAHighScoreTakesTheNameAndListsIt() throws Exception {
		clearHighScores();
		newGame();
		clearUpperRoom();
		synchronized (game()) {
			// Score 300 with one life left, so the timer running out ends the game with a score
			// that qualifies on the emptied table.
			game().getHud().score = 300;
			game().getHud().lives = 1;
			game().getHud().timeLeft = 0;
		}
		waitForTitle("New High Score!");
		final InfoForm form = (InfoForm) current();
		((TextField) form.get(0)).setString("Ann");
		// OK stores the name and opens the high-score list.
		form.commandAction(MazeHunt.okCommand, form);
		waitForTitle("High Scores");
		assertArrayEquals(new String[] { "Ann: 300\n" }, formLines());
	}

	@Test
	public void job09_theInGameMenuOffersContinueAndBackAndEachResumes() throws Exception {
		newGame();
		final List menu = (List) game().getMenu();
		// A soft key code opens the in-game menu, whose first row is Continue.
		game().keyPressed(21);
		waitFor(() -> current() == menu);
		assertEquals("Continue", menu.getString(0));
		// getCommands is read by reflection to check that Back is on the menu.
		assertTrue(((Vector) call(Displayable.class, menu, "getCommands")).contains(MazeHunt.backCommand));
		// the first command after a soft key is swallowed; the next one acts
		menu.setSelectedIndex(0, true);
		game().commandAction(List.SELECT_COMMAND, menu);
		// The first select after the soft key is swallowed, so the menu is still shown.
		assertSame(menu, current());
		game().commandAction(List.SELECT_COMMAND, menu);
		waitFor(() -> current() == game());
		assertFalse(game().isInMenu());

		game().keyPressed(22);
		waitFor(() -> current() == menu);
		// Back is sent twice for the same reason: the first one is swallowed.
		game().commandAction(MazeHunt.backCommand, menu);
		game().commandAction(MazeHunt.backCommand, menu);
		waitFor(() -> current() == game());
	}

	@Test
	public void job10_highScoresListsTheBestFiveFirst() throws Exception {
		clearHighScores();
		final String[] names = { "a", "b", "c", "d", "e", "f" };
		final int[] scores = { 10, 60, 30, 50, 20, 40 };
		for (int i = 0; i < names.length; ++i)
			MazeHunt.saveScore(names[i], scores[i]);
		choose("High Scores");
		waitForTitle("High Scores");
		// Six scores saved out of order come back highest first, with a: 10 dropped.
		assertArrayEquals(new String[] { "b: 60\n", "d: 50\n", "f: 40\n", "c: 30\n", "e: 20\n" }, formLines());
	}

	@Test
	public void job11_soundOnOffFlipsTheRowAndTheStoredSetting() throws Exception {
		final boolean before = MazeHunt.soundOn;
		// The row shows the current setting, and choosing it flips the setting.
		choose(before ? "Sound On" : "Sound Off");
		assertEquals(!before, MazeHunt.soundOn);
		final List menu = (List) current();
		assertTrue(menu.getString(menu.getSelectedIndex()).equals(before ? "Sound Off" : "Sound On"));
		// the next start reads it back
		MazeHunt.soundOn = before;
		call(MazeHunt.class, null, "loadSoundSetting");
		assertEquals(!before, MazeHunt.soundOn);
		// Flips the setting back for later runs.
		choose(before ? "Sound Off" : "Sound On");
		assertEquals(before, MazeHunt.soundOn);
	}

	private static void openAndGoBack(String row, String title) throws Exception {
		choose(row);
		waitForTitle(title);
		final Displayable form = current();
		((InfoForm) form).commandAction(MazeHunt.backCommand, form);
		waitFor(() -> current() instanceof List);
	}

	@Test
	public void job12_instructionsOpenAndBackReturnsToTheMenu() throws Exception {
		openAndGoBack("Instructions", "Instructions");
	}

	@Test
	public void job13_aboutOpensAndBackReturnsToTheMenu() throws Exception {
		openAndGoBack("About", "About");
	}

	@Test
	public void job14_exitDestroysTheMidlet() throws Exception {
		// The running MIDlet is the game's instance until Exit destroys it.
		assertSame(MazeHunt.instance, MIDletBridge.getCurrentMIDlet());
		choose("Exit");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != MazeHunt.instance);
	}
}
