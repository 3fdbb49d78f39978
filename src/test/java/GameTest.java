/*
 * Drives the whole game through MicroEmulator key presses and, after each step, checks DiceGame's
 * static fields, which Phone reads by reflection. Each test resets the record stores before it
 * starts the MIDlet, so every test begins as a first start in the main menu. The helpers wait for
 * a phase, set up a game of chosen people and computer players from the main menu, and make one
 * roll. OptionsTest reuses them, so they expect the cursor where a fresh game or a fresh turn
 * leaves it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4-9, 13, 14 and 16: menus, setup, names, turns, computer players and the game menu. */
public class GameTest {
	// DiceGame's phases
	static final int INIT = 0, ROLL_DICE = 1, ANIMATE_DICE = 2, DELAY = 6, SHOW_TOTALS = 7, SPIN_PLAYERS = 8, NEXT_TURN = 10;
	// Keys: the game's "right" steps down a list, "down" moves right
	static final int[] TO_CHANCE = { Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN };

	/**
	 * Without the reset, settings and names saved by one test would reach the next through the
	 * record store files and the static fields.
	 */
	@Before
	public void firstStart() {
		Phone.reset();
	}

	static int phase() {
		// Phone.game returns the field as a generic value, which unboxes here to int, so a field
		// of another type fails with a cast error.
		return Phone.game("phase");
	}

	static int cursor() {
		return Phone.game("cursorCell");
	}

	static void waitForPhase(int phase) throws InterruptedException {
		// Polls every 10 ms and fails after 20 s with a message naming the phase it waited for.
		Phone.waitFor(() -> phase() == phase, "phase " + phase);
	}

	/** From the main menu through the setup and the names menu's Start. */
	static void newGame(int humans, int computers) throws Exception {
		// Fire on the main menu's first entry opens the setup, and down moves to the player count
		// row; right steps the count upward and wraps from 8 to 1, so the loop ends only for a
		// count the menu offers.
		Phone.key(Phone.FIRE, Phone.DOWN);
		while ((Integer) Phone.game("playerCount") != humans)
			Phone.key(Phone.RIGHT);
		// Right also wraps the computer count, which can be limited by the number of people: with
		// six people, left from zero computer players gives two.
		Phone.key(Phone.DOWN);
		while ((Integer) Phone.game("aiCount") != computers)
			Phone.key(Phone.RIGHT);
		// Two ups return to the setup's start entry, the first fire opens the names menu, and the
		// second fire takes its Start, where that menu's cursor begins.
		Phone.key(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
		// A single player gets no spin; with two or more, the spin must run until introTimer
		// reaches zero before fire leaves it.
		if (humans + computers > 1) {
			waitForPhase(SPIN_PLAYERS);
			Phone.waitFor(() -> (Integer) Phone.game("introTimer") <= 0, "the spin");
			Phone.key(Phone.FIRE);
		}
	}

	/** Rolls from the roll button and cuts the animation short. */
	static void roll() throws InterruptedException {
		// Expects ROLL_DICE with the cursor on the roll button, cell 11; the asserts make a cursor
		// in the wrong place fail at once instead of holding a die.
		Phone.key(Phone.FIRE);
		assertEquals(ANIMATE_DICE, phase());
		Phone.key(Phone.FIRE);
		assertEquals(ROLL_DICE, phase());
	}

	@Test
	public void mainMenuAnimatesAndExitEnds() throws Exception {
		Phone.startGame();
		assertArrayEquals(new byte[] { -1, 55, 60, 20, 40, 30, -1 }, GameEngine.menuItems);
		// The clone keeps the old offsets, because the game updates the same array in place.
		int[] before = ((int[]) Phone.game("bgOffset")).clone();
		Phone.frames(3);
		assertNotEquals(before[0], ((int[]) Phone.game("bgOffset"))[0]);
		// The background's colour on the left edge shows that the menu screen is drawn.
		assertEquals(0x2B71B6, Phone.pixel(2, 100));
		Phone.key(Phone.UP);
		// The item list has a -1 at each end, so the entries are 1 to 5; up from the first entry
		// wraps to 5.
		assertEquals(5, GameEngine.menuCursor);
		// The emulator may report a first press as a repeat
		Phone.access().keyRepeated(Phone.FIRE);
		// Drain waits until the event thread has handled the repeat before the test waits for the
		// exit.
		Phone.drain();
		Phone.waitFor(Phone::ended, "the MIDlet's end");
	}

	@Test
	public void setupWrapsPlayerCountsAndStarts() throws Exception {
		Phone.startGame();
		Phone.key(Phone.FIRE, Phone.DOWN);
		while ((Integer) Phone.game("playerCount") != 8)
			Phone.key(Phone.RIGHT);
		assertEquals(0, (int) Phone.game("aiCount"));
		Phone.key(Phone.RIGHT);
		assertEquals(1, (int) Phone.game("playerCount"));
		Phone.key(Phone.LEFT);
		assertEquals(8, (int) Phone.game("playerCount"));
		Phone.key(Phone.LEFT, Phone.LEFT, Phone.DOWN);
		Phone.key(Phone.LEFT);
		assertEquals(2, (int) Phone.game("aiCount"));
		Phone.key(Phone.RIGHT);
		assertEquals(0, (int) Phone.game("aiCount"));
		Phone.key(Phone.UP, Phone.LEFT);
		assertEquals(5, (int) Phone.game("playerCount"));
		Phone.key(Phone.UP, Phone.FIRE);
		// After the setup's start the names menu is shown.
		assertArrayEquals(new byte[] { -1, 2, 80, 90, 91, 92, 93, 94, 55, -1 }, GameEngine.menuItems);
		// The names heading is stepped over both ways
		Phone.key(Phone.DOWN);
		assertEquals(3, GameEngine.menuCursor);
		Phone.key(Phone.UP);
		assertEquals(1, GameEngine.menuCursor);
		Phone.key(Phone.FIRE);
		waitForPhase(SPIN_PLAYERS);
	}

	@Test
	public void namesAreTypedByMultitap() throws Exception {
		Phone.startGame();
		// Setup, then the names menu's Start entry... down reaches the first name, which starts as
		// the default name.
		Phone.key(Phone.FIRE, Phone.FIRE, Phone.DOWN);
		assertEquals("Player 1", ((String[]) Phone.game("playerNames"))[0]);
		Phone.key(Phone.FIRE);
		// Three presses of 5 step through that key's letters to l; the 2 commits the l and leaves
		// a pending.
		Phone.type("5552");
		assertEquals("l", Phone.game("typedName"));
		assertEquals("a", Phone.game("cursorChar"));
		// The pending letter is taken after a pause
		Phone.frames(20);
		assertEquals("la", Phone.game("typedName"));
		// After four 2s and a 0 the committed name is still "la", so none of these presses has
		// added a letter.
		Phone.type("22220");
		assertEquals("la", Phone.game("typedName"));
		// The # ends the entry and stores the name, with the 6's letter, in seat 0.
		Phone.type("6#");
		assertEquals("lam", ((String[]) Phone.game("playerNames"))[0]);
		// An entry emptied with another key keeps the old name
		Phone.key(Phone.FIRE);
		Phone.type("1");
		Phone.key(Phone.FIRE);
		assertEquals("lam", ((String[]) Phone.game("playerNames"))[0]);
	}

	@Test
	public void aTurnRollsHoldsAndScores() throws Exception {
		Phone.startGame();
		// Tips on: options, down to the tips entry, back to the main menu
		Phone.key(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Each fire in the options toggles its entry, so tips end up on.
		assertEquals(1, (byte) Phone.game("tipsOn"));
		newGame(1, 0);
		waitForPhase(ROLL_DICE);
		assertEquals(11, cursor());
		roll();
		assertEquals(1, (byte) Phone.game("rollsUsed"));
		// Up moves to the loose dice, fire holds one and goes on to the next loose die
		Phone.key(Phone.UP);
		// Up from the roll button goes to cell 7 in the loose dice row.
		assertEquals(7, cursor());
		Phone.key(Phone.FIRE);
		// Die 2 goes to the first held slot, and the cursor moves on to the next loose die, cell
		// 8.
		assertArrayEquals(new byte[] { 2, -1, -1, -1, -1 }, Phone.game("heldSlots"));
		assertEquals(8, cursor());
		// Up from the loose row reaches the held die, fire releases it
		Phone.key(Phone.UP);
		assertEquals(0, cursor());
		Phone.key(Phone.FIRE);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1 }, Phone.game("heldSlots"));
		// After the release the cursor lands on cell 5.
		assertEquals(5, cursor());
		// The tooltip shows once the cursor rests
		Phone.frames(15);
		int tip = Phone.game("tooltipTimer");
		// The test accepts any timer value from -29 to 0 as a tooltip being shown.
		assertTrue("tooltip " + tip, tip <= 0 && tip > -30);
		// Down and right bring the cursor back to the roll button for the second roll.
		Phone.key(Phone.DOWN, Phone.RIGHT);
		assertEquals(11, cursor());
		roll();
		roll();
		// After three rolls, fire on the roll button leaves the phase at ROLL_DICE.
		Phone.key(Phone.FIRE);
		assertEquals("no fourth roll", ROLL_DICE, phase());
		Phone.key(TO_CHANCE);
		assertEquals(23, cursor());
		byte[] dice = Phone.game("diceValues");
		int sum = 0;
		for (byte d : dice)
			sum += d;
		Phone.key(Phone.FIRE);
		// The chance box, index 11, scores the sum of the five dice, so it is compared with the
		// sum taken before the box was chosen.
		assertEquals(sum, ((int[][]) Phone.game("scoreTable"))[0][11]);
		// The next turn starts on the roll button with every open box unevaluated
		Phone.waitFor(() -> (Integer) Phone.game("turnCount") == 1, "the next turn");
		waitForPhase(ROLL_DICE);
		assertEquals(11, cursor());
		// An open box reads -1 and the box scored in the last turn reads 0.
		assertEquals(-1, ((byte[]) Phone.game("categoryFlags"))[0]);
		assertEquals(0, ((byte[]) Phone.game("categoryFlags"))[11]);
	}

	@Test
	public void patternSetsAllDiceToTwoAndAWorthlessBoxScoresZero() throws Exception {
		Phone.startGame();
		newGame(1, 0);
		waitForPhase(ROLL_DICE);
		roll();
		// Typed in the score sheet, where the digits move no cursor
		Phone.key(Phone.RIGHT, Phone.FIRE);
		// Fire on the score sheet button opens the score sheet in SHOW_TOTALS.
		assertEquals(SHOW_TOTALS, phase());
		Phone.type("426478377");
		// The typed pattern sets all five dice to 2, and the flags are evaluated again: 1 means a
		// box fits, 2 means it does not.
		assertArrayEquals(new byte[] { 2, 2, 2, 2, 2 }, Phone.game("diceValues"));
		byte[] flags = Phone.game("categoryFlags");
		assertEquals("twos fit", 1, flags[1]);
		assertEquals("full house does not", 2, flags[8]);
		assertEquals("five of a kind fits", 1, flags[12]);
		// patternTyped records for the rest of the game that the pattern was used.
		assertEquals(1, (byte) Phone.game("patternTyped"));
		Phone.key(Phone.FIRE);
		assertEquals(ROLL_DICE, phase());
		// From the score sheet button to the full house
		Phone.key(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
		assertEquals(20, cursor());
		Phone.key(Phone.FIRE);
		// Taking a box that does not fit stores 0 in it.
		assertEquals(0, ((int[][]) Phone.game("scoreTable"))[0][8]);
	}

	@Test
	public void scoreSheetScrollsRowsAndColumns() throws Exception {
		Phone.startGame();
		// Eight people give more columns than the sheet can show at once.
		newGame(8, 0);
		waitForPhase(ROLL_DICE);
		Phone.key(Phone.RIGHT, Phone.FIRE);
		assertEquals(SHOW_TOTALS, phase());
		Phone.frames(2);
		int shown = Phone.game("visibleIndex");
		assertTrue(shown < 8);
		// Bit 0x02 of buttonFlags is set while columns lie to the right of the shown ones.
		assertEquals(0x02, (byte) Phone.game("buttonFlags") & 0x02);
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.RIGHT);
			Phone.frames(1);
		}
		assertEquals(8, (int) Phone.game("visibleIndex"));
		// The shown columns end at the selected one; with, say, three shown, selecting column 8
		// puts the first at 5.
		assertEquals(8 - shown, (int) Phone.game("firstColumn"));
		Phone.key(Phone.DOWN, Phone.DOWN);
		// Up and down scroll the rows of players one at a time.
		assertEquals(2, (int) Phone.game("playerScroll"));
		Phone.key(Phone.UP);
		assertEquals(1, (int) Phone.game("playerScroll"));
		Phone.key(Phone.LEFT);
		// Left scrolls back by one column, so the first shown column moves to 7 - shown.
		assertEquals(7 - shown, (int) Phone.game("firstColumn"));
		Phone.key(Phone.FIRE);
		assertEquals(ROLL_DICE, phase());
		// The standings after the turn have more players than rows and scroll round
		Phone.key(Phone.LEFT);
		roll();
		Phone.key(TO_CHANCE);
		Phone.key(Phone.FIRE);
		// After the box is scored the game shows the standings in INIT.
		waitForPhase(INIT);
		Phone.waitFor(() -> (byte) Phone.game("buttonFlags") == 0x05, "the standings' arrows");
		assertEquals(0, (int) Phone.game("playerScroll"));
		Phone.key(Phone.UP);
		// Up from the first row wraps to the last of the eight players, and down wraps back to 0.
		assertEquals(7, (int) Phone.game("playerScroll"));
		Phone.key(Phone.DOWN);
		assertEquals(0, (int) Phone.game("playerScroll"));
	}

	@Test
	public void allColumnsFittingLeaveNothingToScroll() throws Exception {
		Phone.startGame();
		newGame(2, 0);
		waitForPhase(ROLL_DICE);
		Phone.key(Phone.RIGHT, Phone.FIRE);
		// With two players both columns fit, so the right arrow bit stays clear.
		Phone.waitFor(() -> (Integer) Phone.game("visibleIndex") == 2 && ((byte) Phone.game("buttonFlags") & 0x02) == 0,
				"both columns shown, no right arrow");
		Phone.key(Phone.RIGHT);
		// Right then leaves firstColumn at 0.
		assertEquals(0, (int) Phone.game("firstColumn"));
	}

	@Test
	public void computerPlayersTakeTheirTurnsAndStandingsShowBetween() throws Exception {
		Phone.startGame();
		newGame(1, 2);
		// The spin's order is a rotation of the players
		int[] order = Phone.game("playerOrder");
		// If order[0] is 1, the order must be 1, 2, 0.
		assertEquals((order[0] + 1) % 3, order[1]);
		assertEquals((order[0] + 2) % 3, order[2]);
		// The position in the turn order that seat 0, the one person, holds.
		int human = order[0] == 0 ? 0 : order[1] == 0 ? 1 : 2;
		// The array is read again on each pass of the loop, since the game writes into it; a
		// seat's entry stays -1 until that seat has scored.
		int[] last = Phone.game("lastCategory");
		boolean standings = false;
		long end = System.currentTimeMillis() + 60000;
		while (last[0] == -1 || last[1] == -1 || last[2] == -1) {
			assertTrue("three turns in time", System.currentTimeMillis() < end);
			int phase = phase();
			// Both the standings and the screen between turns wait for fire.
			if (phase == INIT || phase == NEXT_TURN) {
				standings |= phase == INIT;
				Phone.key(Phone.FIRE);
			} else if (phase == ROLL_DICE && (Integer) Phone.game("currentPlayer") == human && (byte) Phone.game("rollsUsed") == 0
					&& cursor() == 11) {
				// Acts only at the start of the person's turn with the cursor on the roll button,
				// so a key is never sent in the middle of an animation.
				roll();
				Phone.key(TO_CHANCE);
				Phone.key(Phone.FIRE);
			}
			Thread.sleep(20);
		}
		assertTrue(standings);
		int[][] table = Phone.game("scoreTable");
		for (int seat = 0; seat < 3; seat++)
			assertTrue(table[seat][last[seat]] >= 0);
	}

	@Test
	public void gameMenuContinuesOrLeaves() throws Exception {
		Phone.startGame();
		newGame(1, 0);
		waitForPhase(ROLL_DICE);
		roll();
		Phone.key(Phone.SOFT_RIGHT);
		// The right soft key opens the game menu over the game.
		assertArrayEquals(new byte[] { -1, 5, 6, -1 }, GameEngine.menuItems);
		Phone.key(Phone.FIRE);
		Phone.frames(2);
		// Continuing leaves the turn as it was, one roll used.
		assertEquals(1, (byte) Phone.game("rollsUsed"));
		assertEquals(0x2B71B6, Phone.pixel(2, 2));
		// The left soft key opens the game menu again; its second entry leads back to the main
		// menu.
		Phone.key(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new byte[] { -1, 55, 60, 20, 40, 30, -1 }, GameEngine.menuItems);
	}

	@Test
	public void pauseAndResumeRedrawTheSameScreen() throws Exception {
		Phone.startGame();
		newGame(1, 0);
		waitForPhase(ROLL_DICE);
		roll();
		// Fire on the roll button starts the dice animation that the pause must freeze.
		Phone.key(Phone.FIRE);
		assertEquals(ANIMATE_DICE, phase());
		org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Phone.frames(2);
		// Two frames after the pause, the offsets are kept to prove that no frame runs while the
		// game is paused.
		int[] offsets = ((int[]) Phone.game("diceOffsets")).clone();
		Phone.frames(3);
		assertArrayEquals("no updates while paused", offsets, Phone.game("diceOffsets"));
		javax.microedition.lcdui.Graphics g = Phone.call(Phone.current(), "getGraphics");
		g.setColor(0);
		// The canvas is painted black, so the background seen after the resume must come from a
		// fresh drawing.
		g.fillRect(0, 0, 176, 220);
		assertEquals(0, Phone.pixel(2, 2));
		org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.frames(3);
		assertTrue(Phone.current() instanceof GameEngine);
		assertEquals(0x2B71B6, Phone.pixel(2, 2));
		waitForPhase(ROLL_DICE);
		// The animation that was stopped by the pause goes on to finish the second roll.
		assertEquals(2, (byte) Phone.game("rollsUsed"));
	}
}
