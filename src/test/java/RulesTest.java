/*
 * Calls DiceGame's methods directly, by reflection, to check scoring, bonuses, held dice, the
 * computer player, typing names, saving state and the high score table. The MIDlet is started once
 * for the class and stays in the main menu while each test sets DiceGame's static fields, calls
 * one method and reads the results back. Each test that changes the game's state does so while it
 * holds the lock on GameEngine.class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on DiceGame's own methods while the engine waits in the main
 * menu, which touches none of the game's state.
 */
public class RulesTest {
	@BeforeClass
	public static void startInTheMenu() throws Exception {
		// Starts once for all tests, since each test sets the state it needs.
		Phone.reset();
		Phone.startGame();
	}

	@AfterClass
	public static void end() {
		// Deletes the record stores so that the next test class starts fresh.
		Phone.reset();
	}

	/** A new game of the given players, and the current player's dice. */
	static void game(int humans, int computers, int... dice) {
		// Sets the counts and names that startNewGame reads, so the new game does not depend on an
		// earlier test.
		Phone.set(DiceGame.class, "playerCount", humans);
		Phone.set(DiceGame.class, "aiCount", computers);
		Phone.set(DiceGame.class, "playerNames", new String[] { "A", "B", "C", "D", "E", "F", "G", "H" });
		DiceGame.startNewGame();
		dice(dice);
	}

	static void dice(int... dice) {
		// The dice are written into the game's own array, and evaluateScores then fills
		// categoryFlags and categoryScores from them; at least five values are expected.
		byte[] values = Phone.game("diceValues");
		for (int i = 0; i < 5; i++)
			values[i] = (byte) dice[i];
		Phone.call(DiceGame.class, "evaluateScores");
	}

	static byte[] flags() {
		return Phone.game("categoryFlags");
	}

	static int[] scores() {
		return Phone.game("categoryScores");
	}

	static int[] sheet(int seat) {
		return ((int[][]) Phone.game("scoreTable"))[seat];
	}

	@Test
	public void boxesFitTheDiceAndScore() {
		synchronized (GameEngine.class) {
			// A run of 1 to 5: flag 1 marks a box that fits, 2 one that does not, and chance, box
			// 11, offers the sum of 15.
			game(1, 0, 2, 3, 1, 5, 4);
			assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 2 }, flags());
			assertEquals(15, scores()[11]);
			dice(3, 2, 3, 2, 3);
			assertArrayEquals(new byte[] { 2, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 1, 2 }, flags());
			// For 3, 2, 3, 2, 3, the threes box offers 3 × 3 = 9 and box 6 offers the sum, 13.
			assertEquals(9, scores()[2]);
			assertEquals(13, scores()[6]);
			dice(6, 6, 1, 6, 6);
			assertEquals(1, flags()[7]);
			// Four sixes and a one make box 7 fit, and it offers the sum, 6 × 4 + 1 = 25.
			assertEquals(25, scores()[7]);
			// A box that does not fit scores 0, the others what they show
			Phone.call(DiceGame.class, "recordScore", 0, 8);
			assertEquals(0, sheet(0)[8]);
			dice(6, 6, 1, 6, 6);
			// The sixes box takes 4 × 6 = 24, and the total is 24 because box 8's 0 adds nothing.
			Phone.call(DiceGame.class, "recordScore", 0, 5);
			assertEquals(24, sheet(0)[5]);
			assertEquals(24, ((int[]) Phone.game("playerTotals"))[0]);
		}
	}

	@Test
	public void anotherFiveOfAKindIsAJokerAndAddsFifty() {
		synchronized (GameEngine.class) {
			game(1, 0, 4, 4, 4, 4, 4);
			assertEquals(1, flags()[12]);
			Phone.call(DiceGame.class, "recordScore", 0, 12);
			// Box 12 fits and takes 50 points.
			assertEquals(50, sheet(0)[12]);
			// Filling the fours box makes the next five fours a joker.
			sheet(0)[3] = 12;
			dice(4, 4, 4, 4, 4);
			// As a joker, five fours fit boxes 8 and 10, and boxes 6 and 11 each offer 25.
			assertEquals(25, scores()[6]);
			assertEquals(25, scores()[11]);
			assertEquals(1, flags()[8]);
			assertEquals(1, flags()[10]);
			dice(5, 5, 5, 5, 5);
			Phone.call(DiceGame.class, "recordScore", 0, 4);
			assertEquals(25, sheet(0)[4]);
			// Five fives put 25 in the fives box and add another 50 to box 12's first 50.
			assertEquals(100, sheet(0)[12]);
		}
	}

	@Test
	public void upperBonusOfThirtyFiveFromSixtyThree() {
		synchronized (GameEngine.class) {
			game(2, 0, 1, 1, 1, 1, 1);
			int[][] table = Phone.game("scoreTable");
			// Upper boxes summing 3 + 6 + 9 + 12 + 15 + 18 = 63 earn the bonus of 35.
			int[] bonus = { 3, 6, 9, 12, 15, 18, 0, 0, 0, 0, 0, 0, 0 };
			// Here the upper boxes sum to 62, one short of the bonus, so the total is 62 + 10 =
			// 72.
			int[] none = { 3, 6, 9, 12, 15, 17, 0, 0, 0, 0, 0, 10, 0 };
			System.arraycopy(bonus, 0, table[0], 0, 13);
			System.arraycopy(none, 0, table[1], 0, 13);
			// Entering state 5 works out playerTotals from the score table.
			Phone.call(DiceGame.class, "changeState", 5);
			int[] totals = Phone.game("playerTotals");
			assertEquals(63 + 35, totals[0]);
			assertEquals(72, totals[1]);
		}
	}

	@Test
	public void heldDiceArePackedInTheOrderHeld() {
		synchronized (GameEngine.class) {
			game(1, 0, 1, 2, 3, 4, 5);
			// Holding die 1 a second time adds no slot, so three slots are filled.
			for (int die : new int[] { 3, 1, 4, 1 })
				Phone.call(DiceGame.class, "setDieHeld", die, true);
			assertArrayEquals(new byte[] { 3, 1, 4, -1, -1 }, Phone.game("heldSlots"));
			Phone.call(DiceGame.class, "setDieHeld", 1, false);
			// Releasing a die closes the gap, so the slots after it move up one place.
			assertArrayEquals(new byte[] { 3, 4, -1, -1, -1 }, Phone.game("heldSlots"));
			for (int die : new int[] { 0, 1, 2 })
				Phone.call(DiceGame.class, "setDieHeld", die, true);
			assertArrayEquals(new byte[] { 3, 4, 0, 1, 2 }, Phone.game("heldSlots"));
			Phone.call(DiceGame.class, "setDieHeld", 3, false);
			assertArrayEquals(new byte[] { 4, 0, 1, 2, -1 }, Phone.game("heldSlots"));
		}
	}

	/** Runs one paced step of the computer's turn. */
	static void autoStep() {
		// Zeroing the timer lets each call do its step without waiting for the pace.
		Phone.set(DiceGame.class, "rollTimer", 0);
		Phone.call(DiceGame.class, "stepAutoTurn", 0);
	}

	@Test
	public void computerKeepsAStraightShowsItsBoxAndScoresIt() {
		synchronized (GameEngine.class) {
			game(0, 1, 5, 3, 1, 2, 4);
			Phone.set(DiceGame.class, "rollsUsed", (byte) 1);
			// An autoStep of -1 makes the first call start the computer's turn.
			Phone.set(DiceGame.class, "autoStep", -1);
			for (int step = 0; step < 6; step++)
				autoStep();
			assertEquals(10, (int) Phone.game("bestCategory"));
			// After six steps the computer has chosen box 10 and moved the cursor to cell 22, but
			// the box is still open at -1.
			assertEquals("the box is shown before it is scored", 22, (int) Phone.game("cursorCell"));
			assertEquals(-1, sheet(0)[10]);
			autoStep();
			// The seventh step takes box 10, which scores 40 for the run 1 to 5.
			assertEquals(40, sheet(0)[10]);
		}
	}

	@Test
	public void computerRerollsTowardsItsBestBox() {
		synchronized (GameEngine.class) {
			game(0, 1, 6, 6, 2, 6, 3);
			Phone.set(DiceGame.class, "rollsUsed", (byte) 1);
			Phone.call(DiceGame.class, "chooseBestCategory", 0);
			int best = Phone.game("bestCategory");
			// Three sixes make box 5 the best.
			assertEquals(5, best);
			int[][] plan = Phone.game("weightTable");
			// The plan's first five entries mark with 1 the two dice that are not sixes, the 2 and
			// the 3.
			assertArrayEquals(new int[] { 0, 0, 1, 0, 1 }, Arrays.copyOf(plan[best], 5));
			dice(2, 2, 2, 2, 2);
			Phone.call(DiceGame.class, "chooseBestCategory", 0);
			// Five twos make box 12 the best.
			assertEquals(12, (int) Phone.game("bestCategory"));
		}
	}

	@Test
	public void multitapCyclesLettersAndLimitsTheLength() {
		synchronized (GameEngine.class) {
			// Starts a new entry with no key pressed before, so the first press begins a letter.
			Phone.set(DiceGame.class, "nameFresh", true);
			Phone.set(DiceGame.class, "lastKey", -1);
			for (int i = 0; i < 7; i++)
				Phone.call(DiceGame.class, "typeNameKey", (int) '2');
			assertEquals("a", Phone.game("cursorChar"));
			// Each change of key commits the pending letter, and the committed name stops at nine
			// letters.
			for (int i = 0; i < 12; i++)
				Phone.call(DiceGame.class, "typeNameKey", i % 2 == 0 ? (int) '3' : (int) '4');
			assertEquals(9, ((String) Phone.game("typedName")).length());
			// Committing appends the pending g to the nine letters, giving ten.
			assertEquals("adgdgdgdg" + "g", Phone.call(DiceGame.class, "commitName"));
		}
	}

	@Test
	public void stateRoundTripsAndDefaultNamesAreNotStored() throws Exception {
		synchronized (GameEngine.class) {
			Phone.set(DiceGame.class, "playerCount", 3);
			Phone.set(DiceGame.class, "aiCount", 4);
			Phone.set(DiceGame.class, "tipsOn", (byte) 1);
			String[] names = { "Ann", "Player 2", "Zoë", "Player 4", "Player 5", "Player 6", "Player 7", "Player 8" };
			// A clone is stored, so the test's array can be compared after the load.
			Phone.set(DiceGame.class, "playerNames", names.clone());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DiceGame.saveState(new DataOutputStream(bytes));
			// The values are changed between saving and loading, so the asserts can only pass if
			// the load restores them.
			Phone.set(DiceGame.class, "playerCount", 1);
			Phone.set(DiceGame.class, "tipsOn", (byte) 0);
			DiceGame.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals(3, (int) Phone.game("playerCount"));
			assertEquals(4, (int) Phone.game("aiCount"));
			assertEquals(1, (byte) Phone.game("tipsOn"));
			// A default name is stored as nothing and comes back as null, while names that were
			// typed are kept.
			assertArrayEquals(new String[] { "Ann", null, "Zoë", null, null, null, null, null }, Phone.game("playerNames"));
		}
	}

	@Test
	public void highScoresKeepTheTenBestInOrder() throws Exception {
		// Deletes the store so that the table starts empty.
		javax.microedition.rms.RecordStore.deleteRecordStore("scores");
		HighScoreTable table = new HighScoreTable(new ACE());
		// On an empty table even a score of 0 qualifies, at rank 1.
		assertEquals(1, table.qualifies(0));
		for (int score = 10; score <= 120; score += 10)
			table.add("p" + score, score);
		// Twelve scores are added but only ten are kept, from 120 down to 30.
		assertEquals(10, table.count);
		assertEquals(120, table.scores[0]);
		assertEquals(30, table.scores[9]);
		// A score equal to the lowest does not qualify, while 31 takes rank 10 and 115 rank 2.
		assertEquals(0, table.qualifies(30));
		assertEquals(10, table.qualifies(31));
		assertEquals(2, table.qualifies(115));
		table.add("late", 115);
		assertEquals("late", table.names[1]);
		// The late 115 goes in after 120, and the 30 drops out, so 40 is now last.
		assertEquals(40, table.scores[9]);
		table.save();
		HighScoreTable loaded = new HighScoreTable(new ACE());
		assertEquals(10, loaded.count);
		assertEquals("late", loaded.names[1]);
	}

	/** The end dialog's soft key commands after DiceGame.showRoundEnd. */
	static int[] endDialog() {
		// showRoundEnd sets the end dialog's commands, which are read from GameEngine's fields.
		Phone.call(DiceGame.class, "showRoundEnd");
		return new int[] { Phone.get(GameEngine.class, "dialogLeft"), Phone.get(GameEngine.class, "dialogRight") };
	}

	@Test
	public void gameEndChecksHumanScoresUnlessAPatternWasTyped() throws Exception {
		synchronized (GameEngine.class) {
			try {
				game(1, 1, 1, 1, 1, 1, 1);
				int[] totals = Phone.game("playerTotals");
				int[] order = Phone.game("playerOrder");
				int human = order[0] == 0 ? 0 : 1;
				int lowest = GameEngine.highScores.scores[GameEngine.highScores.count - 1];
				// The computer's 1000 points are ignored, and a person's score equal to the lowest
				// high score opens no entry.
				totals[1 - human] = 1000;
				totals[human] = lowest;
				assertArrayEquals("a computer's score does not count", new int[] { 1, 1 }, endDialog());
				totals[human] = lowest + 1;
				// One point more than the lowest gives command 110 on both soft keys.
				assertArrayEquals(new int[] { 110, 110 }, endDialog());
				Phone.set(DiceGame.class, "patternTyped", (byte) 1);
				// Once a pattern has been typed, the game's score is not offered for the table.
				assertArrayEquals(new int[] { 0, 1 }, endDialog());
			} catch (Throwable e) {
				// Returns to the main menu if an assert fails, so the tests that follow still
				// start in the menu.
				Phone.call(GameEngine.class, "showMainMenu");
				throw e;
			}
		}
		// Command 1 goes back to the main menu
		Phone.key(Phone.SOFT_RIGHT);
		assertArrayEquals(new byte[] { -1, 55, 60, 20, 40, 30, -1 }, GameEngine.menuItems);
		// Screen 0 is the main menu, the state that every test of this class expects.
		assertEquals(0, (int) Phone.get(GameEngine.class, "screen"));
	}
}
