/*
 * Builds an information form with a Back command, and its content depends on mode. Mode 1 shows
 * instructions, 2 an about page with two logos, 3 the saved high scores, and 4 a name field for a
 * new high score. Any other mode leaves the form untitled and empty. The form handles its own
 * commands, and score is used only by mode 4.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class InfoForm extends Form implements CommandListener {
	private TextField nameField = null;
	private ChoiceGroup choiceGroup = null;
	/**
	 * This field is static, so the last name typed is prefilled the next time a high score form
	 * opens.
	 */
	private static String lastName = "";
	private byte mode;
	private int score;

	public InfoForm(byte mode, int score) {
		super(null);
		addCommand(MazeHunt.backCommand);
		setCommandListener(this);
		this.mode = mode;
		this.score = score;
		if (mode == 1) {
			setTitle("Instructions");
			append("Darkness strikes down on earth ruining civilized live as we know it.\n");
			append("You're the last hope in saving the world from absolute terror by ruthlessly blasting your way through the endless evil Mazes... Free the innocent ladies from captivity as they're held in underground caves and structures.\n\n");
			append("Objective:\n");
			append("  Free innocent ladies from underground captivity, and find the key to unlock the next level.\n\n");
			append("Rules:\n");
			append("  You have 3 lives.\n");
			append("  Complete each level before the timer hits 0.\n\n");
			append("How do you lose a life?\n");
			append("  Shot by enemy.\n");
			append("  Time is up to complete a level.\n\n");
			append("Score:\n");
			append("  freeing innocent lady - 200\n");
			append("  shooting the enemy - 200\n");
			append("  5 points for every second that remains to complete a level\n");
		} else if (mode == 2) {
			setTitle("About");
			final Image splashLogo = MazeHunt.loadImage("/images/splash_logo.png");
			final Image creatorLogo = MazeHunt.loadImage("/images/lunagames.png");

			append("2020 Special Ops\n");
            append("Version 1.0\n\n");
			append("created by\n");
			append(creatorLogo);
			append(" & ");
			append(splashLogo);
			append("\n");
			append("\nwww.studio-one.example\n");
			append("www.studio-two.example\n");
		} else if (mode == 3) {
			setTitle("High Scores");
			final Vector scores = MazeHunt.getHighScores();
			// Null entries in the high score list are skipped rather than printed.
			for (byte i = 0; i < scores.size(); ++i) {
				if (scores.elementAt(i) != null)
					append(scores.elementAt(i) + "\n");
			}
		} else if (mode == 4) {
			setTitle("New High Score!");
			nameField = new TextField("Your Name", lastName, 10, TextField.ANY);
			append(nameField);
			// Only the name entry form offers OK, and the name is limited to 10 characters.
			addCommand(MazeHunt.okCommand);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == MazeHunt.okCommand) {
			// OK does nothing outside mode 4. There it keeps the name for reuse, saves it with the
			// score, and then switches to the high score list.
			if (mode == 4) {
				lastName = nameField.getString();
				MazeHunt.saveScore(lastName, score);
				MazeHunt.showHighScores();
			}
		} else if (command == MazeHunt.backCommand) {
			// Back in every mode hands control to MazeHunt.restoreScreen.
			MazeHunt.restoreScreen();
		}
	}
}
