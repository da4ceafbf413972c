package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts the real MIDlet once per test run in MicroEmulator's Headless mode, inside this JVM. */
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

	static void waitFor(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
