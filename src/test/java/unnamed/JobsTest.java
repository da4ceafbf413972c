package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welronix.mazehunt.reduced.MazeHunt;

public class JobsTest {
	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void startShowsSplashThenMenu() {
		assertTrue(Emulator.splash instanceof GameCanvas);
		assertNotSame(MazeHunt.gameScreen, Emulator.splash);
		assertArrayEquals(new String[] { "New Game", "High Scores", "Sound On", "Instructions", "About", "Exit" },
		        Emulator.startMenu);
	}
}
