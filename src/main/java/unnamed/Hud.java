/*
 * Draws the status bar. It has a score and lives readout that appears briefly after each change, a
 * countdown for each level, and centred messages. update runs once per frame and returns whether
 * the bar needs repainting, and render draws from the state that update and the score methods
 * leave behind. resetTimer reads the current level from the game, so it must be called after the
 * level changes.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud extends Sprite {
	/**
	 * Starting count for each level, indexed by game.getLevel(); only levels 0 to 8 have an entry.
	 */
	private static final short levelTimes[] = { 120, 120, 220, 320, 220, 220, 220, 120, 500 };
	private final Font font;
	private final Image scoreIcon;
	private final Image dudesIcon;
	private boolean showingFlash;
	private String scoreText;
	private String livesText;
	private short flashTimer;

	public int score;
	public byte lives;
	private boolean timerActive;
	public short timeLeft;

	private final short flashDuration;
	private short timerTick;
	private String topMessage;
	private String bottomMessage;
	private short messageTimer;
	
	public Hud() {
		super(false);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		showingFlash = false;
		scoreText = "";
		livesText = "";
		flashTimer = 0;
		score = 0;
		lives = 3;
		timerActive = false;
		flashDuration = 10;
		topMessage = "";
		bottomMessage = "";
		messageTimer = 0;
		collidable = false;

		/* icons */
		scoreIcon = MazeHunt.loadImage("/images/score_icon.png");
		dudesIcon = MazeHunt.loadImage("/images/dudes_icon.png");

		width = (short) game.getWidth();
		// The bar is as tall as the tallest of the font line and the two icons.
		height = (short) Math.max(Math.max(font.getHeight(), scoreIcon.getHeight()), dudesIcon.getHeight());
		posX = 0;
		posY = game.mirrorCoordinate(height);
		resetTimer();
	}

	public final void loseLife() {
		if (lives > 0)
			--lives;
		updateText();
	}

	public final void gainLife() {
		++lives;
		updateText();
	}

	public final void addScore(int scored) {
		score += scored;
		updateText();
	}

	public final void showMessage(final String topMsg, final String bottomMsg) {
		topMessage = topMsg;
		bottomMessage = bottomMsg;
		messageTimer = 30;
	}

	public final boolean update(InputState input) {
		boolean redraw = false;
		/* update flash time */
		if (showingFlash) {
			// updateText sets flashTimer to 20, so the readout stays through 20 decrementing
			// updates and is hidden on the 21st, which requests a redraw.
			if (flashTimer == 0) {
				showingFlash = false;
				redraw = true;
			} else
				--flashTimer;
		}

		/* update level timer */
		if (timerActive && timeLeft >= 0) {
			// timerTick counts from 9 down to 0, so timeLeft drops once every 10 updates. When
			// timeLeft falls below 0, the expiry message and the player's death happen once,
			// because the enclosing check then fails until resetTimer runs.
			if (timerTick == 0) {
				redraw = true;
				--timeLeft;
				timerTick = 9;
				if (timeLeft < 0) {
					showMessage("Timer Expired", "");
					game.getPlayer().die(true);
				}
			} else
				--timerTick;
		}

		/* update message time */
		if (messageTimer > 0 && !game.isInMenu()) {
			// Messages count down only while the menu is not shown, so a 30-update message is not
			// used up behind the menu.
			--messageTimer;
			if (messageTimer == 0)
				redraw = true;
		}
		return redraw;
	}

	public final void render(Graphics g, int x, int y) {
		final int oldColor = g.getColor();
		final Font oldFont = g.getFont();

		/* draw score and lives */
		if (showingFlash) {
			// Score and lives are drawn only during the flash. The score text already ends in a
			// space, which separates it from the lives icon.
			g.setColor(0x0000ff);
			g.fillRect(x, y, width, height);
			g.drawImage(scoreIcon, x, y, Graphics.TOP | Graphics.LEFT);
			int offset = x + scoreIcon.getWidth() + 1;
			g.setColor(0x000000);
			g.setFont(font);
			g.drawString(scoreText, offset, y + 1, Graphics.TOP | Graphics.LEFT);
			offset += font.stringWidth(scoreText);
			g.drawImage(dudesIcon, offset, y, Graphics.TOP | Graphics.LEFT);
			offset += dudesIcon.getWidth() + 1;
			g.drawString(livesText, offset, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		/* draw timer */
		if (timerActive) {
			g.setColor(0xff0000);
			g.setFont(font);
			// The count reaches -1 when it expires, so any value at or below zero is shown as 0.
			g.drawString((timeLeft <= 0) ? "0" : Integer.toString(timeLeft), game.getWidth() - 1, y + 1, Graphics.TOP
			        | Graphics.RIGHT);
		}

		/* draw messages */
		if (messageTimer > 0) {
			// Messages use screen coordinates rather than the x and y passed in. The bottom line
			// goes at font height plus 2 and the top line at 1, each centred across the game
			// width.
			final int bottomX = (game.getWidth() - font.stringWidth(bottomMessage)) / 2;
			g.setColor(0xff0000);
			g.setFont(font);
			g.drawString(bottomMessage, bottomX, font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
			if (!topMessage.equals("")) {
				final int topX = (game.getWidth() - font.stringWidth(topMessage)) / 2;
				g.drawString(topMessage, topX, 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	private void updateText() {
		scoreText = Integer.toString(score) + " ";
		livesText = Integer.toString(lives);
		flashTimer = (short) (flashDuration * 2);
		showingFlash = true;
	}

	public final void resetTimer() {
		if (levelTimes != null) {
			timerActive = true;
			timeLeft = levelTimes[game.getLevel()];
			timerTick = 9;
		}
	}

	public final void reset() {
		score = 0;
		lives = 3;
		showingFlash = false;
		messageTimer = 0;
		resetTimer();
	}
}
