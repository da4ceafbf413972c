package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's Headless mode, inside this JVM, and
 * drives it as the host does: menu commands and key events on the game canvas.
 */
final class Emulator {
	static Displayable splash;
	static String[] startMenu;

	static synchronized void start() throws Exception {
		if (startMenu != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", MazeHunt.class.getName() });
		waitFor(() -> DeviceFactory.getDevice() != null);
		waitFor(() -> MazeHunt.display != null && MazeHunt.display.getCurrent() != null);
		splash = MazeHunt.display.getCurrent();
		waitFor(() -> MazeHunt.display.getCurrent() instanceof List);
		final List menu = (List) MazeHunt.display.getCurrent();
		startMenu = new String[menu.size()];
		for (int i = 0; i < startMenu.length; ++i)
			startMenu[i] = menu.getString(i);
	}

	static GameCanvas game() {
		return MazeHunt.gameScreen;
	}

	static Displayable current() {
		return MazeHunt.display.getCurrent();
	}

	/** Shows the menu, as the soft keys or a form's Back do; the game loop stops. */
	static List showMenu() throws Exception {
		final List menu = (List) game().getMenu();
		MazeHunt.display.setCurrent(menu);
		waitFor(() -> current() == menu && field(GameCanvas.class, null, "gameThread") == null);
		return menu;
	}

	static void choose(String row) throws Exception {
		final List menu = showMenu();
		for (int i = 0; i < menu.size(); ++i)
			if (menu.getString(i).equals(row)) {
				menu.setSelectedIndex(i, true);
				game().commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		throw new AssertionError("no menu row " + row);
	}

	static void waitForTitle(String title) throws Exception {
		waitFor(() -> current() instanceof InfoForm && title.equals(current().getTitle()));
	}

	static void newGame() throws Exception {
		choose("New Game");
		waitFor(() -> current() == game() && field(GameCanvas.class, null, "gameThread") != null);
	}

	/** Holds a key for the given time; the game reads keys once a 100 ms tick. */
	static void hold(int keyCode, long millis) throws Exception {
		game().keyPressed(keyCode);
		Thread.sleep(millis);
		game().keyReleased(keyCode);
	}

	static int key(int gameAction) {
		return game().getKeyCode(gameAction);
	}

	static Hunter[] enemies() throws Exception {
		return (Hunter[]) field(GameCanvas.class, null, "enemies");
	}

	static Girl[] girls() throws Exception {
		return (Girl[]) field(GameCanvas.class, null, "girls");
	}

	static Sprite[] sprites() throws Exception {
		return (Sprite[]) field(GameCanvas.class, null, "sprites");
	}

	/** Puts the player in the upper room of level 0, and enemies, girls and the key in the lower one. */
	static void clearUpperRoom() throws Exception {
		synchronized (game()) {
			game().getPlayer().setPosition(110, 80);
			for (int i = 0; i < 4; ++i)
				enemies()[i].setPosition(72 + 50 * i, 510);
			for (int i = 0; i < 3; ++i)
				girls()[i].setPosition(72 + 50 * i, 610);
			GameCanvas.key.setPosition(322, 660);
		}
	}

	static void clearHighScores() throws Exception {
		try {
			RecordStore.deleteRecordStore("highscores");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	private static Field accessible(Class<?> type, String name) throws Exception {
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object field(Class<?> type, Object target, String name) throws Exception {
		return accessible(type, name).get(target);
	}

	static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		accessible(type, name).set(target, value);
	}

	/** Calls a method that takes no arguments, whatever its access. */
	static Object call(Class<?> type, Object target, String name) throws Exception {
		final Method m = type.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
