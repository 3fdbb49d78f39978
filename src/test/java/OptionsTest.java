/*
 * Plays whole games, changes options, scrolls the help and restarts the MIDlet to check what the
 * record stores keep. Like GameTest, each test resets the stores and starts in the main menu, and
 * it reuses GameTest's helpers for starting a game and rolling. GameEngine's private screen number
 * and labels are read through Phone's reflection, so the tests depend on those members' names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 10, 11, 12 and 15: a game's end, options, help and what is kept across starts. */
public class OptionsTest {
	/**
	 * Short names for the keys in the paths of TO_BOX.
	 */
	static final int D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT;
	/** From the roll button to each box, in the order a game fills them. */
	static final int[][] TO_BOX = { { D }, { D, D }, { D, D, D }, { D, D, D, D }, { D, R }, { D, R, D }, { D, R, D, D }, { D, L },
			{ D, L, D }, { D, L, D, D }, { D, L, L }, { D, L, L, D }, { D, L, L, D, D } };

	@Before
	public void firstStart() {
		Phone.reset();
	}

	static String label(int command) {
		// Gets a command's text in the current language from GameEngine's static label method.
		return Phone.call(GameEngine.class, "label", command);
	}

	static int screen() {
		return Phone.get(GameEngine.class, "screen");
	}

	@Test
	public void aGameEndsAfterThirteenRoundsAndAQualifyingScoreIsSaved() throws Exception {
		Phone.startGame();
		// Sets every stored high score to 1, so any game total above 1 qualifies for the table.
		for (int i = 0; i < GameEngine.highScores.count; i++)
			GameEngine.highScores.scores[i] = 1;
		GameTest.newGame(1, 0);
		// One path for each of the thirteen rounds, each leading to a box that is still open.
		for (int[] path : TO_BOX) {
			GameTest.waitForPhase(GameTest.ROLL_DICE);
			Phone.waitFor(() -> (Integer) Phone.game("cursorCell") == 11, "the roll button");
			GameTest.roll();
			Phone.key(path);
			Phone.key(Phone.FIRE);
		}
		// After the thirteenth box the game moves to phase 5, where the totals are ready.
		GameTest.waitForPhase(5);
		int[] sheet = ((int[][]) Phone.game("scoreTable"))[0];
		int total = 0, upper = 0;
		for (int box = 0; box < 13; box++) {
			assertTrue(sheet[box] >= 0);
			total += sheet[box];
			upper += box < 6 ? sheet[box] : 0;
		}
		// The upper six boxes earn 35 more points once they reach 63.
		assertEquals(total + (upper >= 63 ? 35 : 0), ((int[]) Phone.game("playerTotals"))[0]);
		Phone.key(Phone.FIRE);
		assertEquals(GameTest.SHOW_TOTALS, GameTest.phase());
		Phone.key(Phone.FIRE);
		// Fire leaves the totals for screen 4, and the left soft key then leads to screen 3 with
		// the name in first place.
		assertEquals(4, screen());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(3, screen());
		assertEquals("Player 1", GameEngine.highScores.names[0]);
		// A new table reads the record store, which shows that the score was saved.
		assertEquals(((int[]) Phone.game("playerTotals"))[0], new HighScoreTable(new ACE()).scores[0]);
		Phone.key(Phone.FIRE);
		assertArrayEquals(new byte[] { -1, 55, 60, 20, 40, 30, -1 }, GameEngine.menuItems);
	}

	@Test
	public void optionsToggleAndLanguageChangesTexts() throws Exception {
		Phone.startGame();
		// Names made in English, to be translated
		Phone.key(Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("Player 1", ((String[]) Phone.game("playerNames"))[0]);
		// The roll button object is kept so the test can check that a change of language builds a
		// new one.
		Object rollButton = Phone.game("rollButton");
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new byte[] { -1, 10, 15, 59, 12, 1, -1 }, GameEngine.menuItems);
		assertEquals("Sound on", label(10));
		Phone.key(Phone.FIRE);
		// Sound is on at a first start, so the first fire turns it off.
		assertEquals(1, GameEngine.soundOff);
		assertEquals("Sound off", label(10));
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals("Vibration off", label(15));
		Phone.key(Phone.DOWN);
		assertEquals("Tips off", label(59));
		Phone.key(Phone.FIRE);
		assertEquals("Tips on", label(59));
		// Fire turns tips off again, and down and fire open the language menu.
		Phone.key(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new byte[] { -1, 70, 71, -1 }, GameEngine.menuItems);
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals("deu", Texts.language());
		// Choosing a language returns to the options menu, and its labels change at once.
		assertEquals(60, (int) Phone.get(GameEngine.class, "currentMenu"));
		assertEquals("Ton aus", label(10));
		assertEquals("Zurück", label(1));
		Phone.key(Phone.UP, Phone.FIRE, Phone.FIRE);
		// A default name follows the new language, and the game's buttons are built again.
		assertEquals("Spieler 1", ((String[]) Phone.game("playerNames"))[0]);
		assertNotSame(rollButton, Phone.game("rollButton"));
		// Tips are off: the cursor moves without a tooltip
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		GameTest.newGame(1, 0);
		GameTest.waitForPhase(GameTest.ROLL_DICE);
		Phone.key(Phone.DOWN);
		Phone.frames(12);
		// With tips off, the tooltip timer stays at -100 after the cursor has rested.
		assertEquals(-100, (int) Phone.game("tooltipTimer"));
	}

	@Test
	public void helpScrollsByLineAndPageAndAnyOtherKeyCloses() throws Exception {
		Phone.startGame();
		// The menu's cursor starts on entry 1, so two downs and fire open the help on screen 2.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(2, screen());
		xTextBox help = GameEngine.helpBox;
		Phone.waitFor(() -> help.numLines > help.showLines, "the help text");
		assertTrue(Phone.text(help).startsWith("DICE"));
		Phone.key(Phone.DOWN, Phone.DOWN);
		assertEquals(2, help.textPos);
		Phone.key(Phone.UP);
		assertEquals(1, help.textPos);
		Phone.key(Phone.RIGHT);
		// Right pages down by showLines but stops at the last full page: with 10 lines shown of
		// 25, the position goes from 1 to min(11, 15) = 11.
		assertEquals(Math.min(1 + help.showLines, help.numLines - help.showLines), help.textPos);
		Phone.key(Phone.RIGHT, Phone.LEFT);
		// The second right reaches the last page, numLines - showLines, and left goes back one
		// page: with 10 of 25, from 15 to 5.
		assertEquals(help.numLines - 2 * help.showLines, help.textPos);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(0, screen());
		// Closing the help returns to the main menu with the cursor on the help entry.
		assertEquals(3, GameEngine.menuCursor);
	}

	@Test
	public void settingsNamesAndHighScoresLastAcrossStarts() throws Exception {
		Phone.startGame();
		// Sound and vibration off, tips on, German
		Phone.key(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.key(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		// Three people, two computer players, the first named "ma"
		Phone.key(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
		Phone.key(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.type("62#");
		Phone.key(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(3, (int) Phone.game("playerCount"));
		assertEquals(2, (int) Phone.game("aiCount"));
		// Clones, because the next start reads the table into new arrays.
		String[] names = GameEngine.highScores.names.clone();
		int[] scores = GameEngine.highScores.scores.clone();
		// Exit, and forget what the last run left in memory
		Phone.key(Phone.UP, Phone.FIRE);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
		// Clears the static fields so that the next start can only get its values from the record
		// stores.
		Phone.forget();

		Phone.startGame();
		assertEquals(1, GameEngine.soundOff);
		assertEquals(1, GameEngine.vibrationOff);
		assertEquals(1, (byte) Phone.game("tipsOn"));
		assertEquals("deu", Texts.language());
		assertEquals(3, (int) Phone.game("playerCount"));
		assertEquals(2, (int) Phone.game("aiCount"));
		assertEquals("ma", ((String[]) Phone.game("playerNames"))[0]);
		assertArrayEquals(names, GameEngine.highScores.names);
		assertArrayEquals(scores, GameEngine.highScores.scores);
		// Saved again before the name menu has filled the other seats
		Phone.key(Phone.UP, Phone.FIRE);
		Phone.waitFor(Phone::ended, "the MIDlet's end");
		Phone.forget();
		Phone.startGame();
		// Seat 0 keeps its name, even though the other seats were never filled before the second
		// save.
		assertEquals("ma", ((String[]) Phone.game("playerNames"))[0]);
	}
}
