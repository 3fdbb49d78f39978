/*
 * Runs a dice game for up to eight human and computer players. Its per-phase screens are drawn
 * into a MIDP Graphics, and its menu, name entry and help screens are driven through GameEngine.
 * handleKey reacts to keys, updateGame advances a frame, and both move a phase machine through
 * changeState; renderScreen then draws whichever screen belongs to the current phase. All state is
 * static. scoreTable keeps one row of 13 category cells per turn position, with -1 marking an open
 * cell. evaluateScores derives categoryFlags and categoryScores from the five dice, and
 * recordScore fills a cell and starts the DELAY that hands over to the next position.
 * loadResources must run after setScreenSize and before startNewGame, because it allocates the
 * arrays, sprites and fonts that everything else uses.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DiceGame {
	/**
	 * Shared services copied from GameEngine by loadResources; addDefaultHighScores also sets
	 * highScores, so it can run before loadResources.
	 */
	private static HighScoreTable highScores;
	private static Settings settings;
	private static Texts texts;
	private static SoundPlayer sound;
	private static xTextBox helpBox;

	/**
	 * One generator serves every random choice. nextInt() % n lies between -(n-1) and n-1, so dice
	 * values pass through Math.abs and die speeds range from -3 to 3.
	 */
	private static Random random = new Random();

	// Screen dims
	private static int screenWidth, screenHeight;

	public static int targetScore = 100;

	// Sound
	private static int midiTrack;

	/**
	 * While musicState is MUSIC_WAITING, updateGame counts musicTimer down and starts midiTrack
	 * when it reaches zero; startNewGame and onResume both arm it with 20 frames.
	 */
	private static final byte MUSIC_STARTED = 0x00;
	private static final byte MUSIC_WAITING = 0x01;
	private static byte musicState = MUSIC_STARTED;
	private static byte musicTimer; // frames left before the music starts

	private static int currentTotal;
	private static int roundNumber;

	// Game phases
	private static int phase;
	private static final int INIT = 0; // standings list between turns
	private static final int ROLL_DICE = 1;
	private static final int ANIMATE_DICE = 2;
	private static final int ADDUP_SCORE = 5;
	private static final int DELAY = 6;
	private static final int SHOW_TOTALS = 7;
	private static final int SPIN_PLAYERS = 8;
	private static final int WINNER = 9; // only used as a pending state marker
	private static final int NEXT_TURN = 10; // "next turn" message box
	/**
	 * Phase to enter next. updateGame enters it when phaseTimer runs out, and handleKey enters it
	 * on fire in INIT and SHOW_TOTALS; -1 means nothing is pending, and then updateGame never
	 * advances on the timer.
	 */
	private static int nextState;
	/**
	 * Frames left before the pending phase is entered. changeState sets 10, and the DELAY branch
	 * doubles that to 20 when more than one player takes part. handleKey zeroes it on every key,
	 * so the next updateGame ends the wait unless the key itself changed state.
	 */
	private static int phaseTimer;
	/**
	 * Frames until the next step of a computer turn in stepAutoTurn: 6 between major steps and 6 /
	 * 3 = 2 between single die holds.
	 */
	private static int rollTimer;
	/**
	 * Step counter of a computer turn: -1 picks a goal category, 0 to 4 set the hold of that die,
	 * and 5 rolls or scores. prepareTurn sets 5, so a computer turn always opens with a roll.
	 */
	private static int autoStep;
	/**
	 * Category index 0 to 12 chosen by chooseBestCategory; its weightTable row tells stepAutoTurn
	 * which dice to keep.
	 */
	private static int bestCategory;
	/**
	 * Rows are turn positions and columns categories 0 to 12 (0-5 upper faces, 6-12 lower
	 * section); -1 marks an open cell, and every other value is the recorded score.
	 */
	private static int[][] scoreTable;
	/**
	 * Rounds completed; when all positions have moved for the 13th time, updateGame leaves DELAY
	 * for ADDUP_SCORE instead of the next turn.
	 */
	private static int turnCount;
	/**
	 * Tooltip switch saved by saveState; menu command 59 flips it between 0 and 1.
	 */
	private static byte tipsOn;
	/**
	 * Seats below playerCount are human and the rest are computer players; handleMenuInput keeps
	 * the sum at eight or less.
	 */
	private static int playerCount = 1, aiCount = 1;

	/**
	 * Maps a turn position to a seat; a value below playerCount is a human seat. SPIN_PLAYERS
	 * rotates it and displayNames and playerFaces are indexed by its values.
	 */
	private static int[] playerOrder;
	/**
	 * Face frame per seat. startNewGame hands out 1 to 7 in a cycle, because frame 0 is kept for
	 * humans.
	 */
	private static int[] playerFaces;
	/**
	 * introTimer counts the spinning frames of SPIN_PLAYERS, startPlayer is the seat at the head
	 * of the spin, and winnerIndex is the position found by drawWinner.
	 */
	private static int introTimer, startPlayer, winnerIndex;
	/**
	 * First column index that drawTotals could not draw; it enables the down key and the right
	 * arrow of the totals screen while below the player count.
	 */
	private static int visibleIndex;

	// Neighbour cells of each cursor cell: left, right, up, down (one byte each, high to low)
	private static int[] navigationTable = { 235209729, 285605890, 403112195, 403177988, 403243776, 657670, 17433863, 34276872,
			51054345, 67831813, 84675339, 118622730, 168629519, 202249744, 218109713, 168823826, 252775699, 268504596,
			185798421, 303304726, 320344343, 185995788, 353833741, 370676750, 386077710 };

	/**
	 * cursorCell indexes navigationTable: 0-4 are held slots, 5-9 the loose dice, 10 the score
	 * sheet button, 11 the roll button and 12-24 categories 0-12. A neighbour is read as (entry >>
	 * shift) & 255 with shift 24 for left, 16 right, 8 up and 0 down. previousPlayer is the
	 * position that moved last, and currentPlayer the position whose turn it is.
	 */
	private static int cursorCell, previousPlayer, currentPlayer;
	private static byte rollsUsed; // 0 to 3
	/**
	 * Face values 1 to 6 of the five dice; every counting loop indexes with value - 1, so a 0
	 * would fall outside the tables.
	 */
	private static byte[] diceValues;
	private static boolean[] diceHeld;
	/**
	 * Held dice in hold order. Die indices are packed at the front and followed by -1; setDieHeld
	 * keeps this packing, so heldSlots[4] != -1 means all five dice are held.
	 */
	private static byte[] heldSlots;
	/**
	 * x and y jitter of each die inside its slot, stored as pairs at i * 2 and i * 2 + 1; the
	 * animation keeps offsets within 0 to 7 and speeds within -3 to 3.
	 */
	private static int[] diceOffsets, diceSpeed;
	/**
	 * Per-category state for the current turn: -1 open before the first roll, 0 already scored, 1
	 * fits the dice, 2 open but does not fit. It drives the button frames, the tooltip value and
	 * which boxes fire may score.
	 */
	private static byte[] categoryFlags;
	/**
	 * Points each category would score with the current dice. Entries 8, 9, 10 and 12 keep the
	 * fixed values set in startNewGame, because evaluateScores never writes them.
	 */
	private static int[] categoryScores;
	/**
	 * bonusFlag is set when all five dice show one face; upperBonusFlag is set when the upper box
	 * of that face is already filled, which lets categories 6 to 11 accept the roll.
	 */
	private static boolean bonusFlag, upperBonusFlag;

	// Player names
	private static String[] playerNames;
	/**
	 * Names indexed by seat: humans take playerNames, computer seats take defaultNames by their
	 * face frame.
	 */
	private static String[] displayNames = new String[8];
	/**
	 * Indexed by face frame; since computer faces run from 1 to 7, the first entry is never
	 * picked.
	 */
	private static String[] defaultNames = { "Mika", "Tobi", "Lina", "Rosa", "Nele", "Kalle", "Otto", "Finn" };
	/**
	 * Running score per turn position. recordScore adds only the category points, and ADDUP_SCORE
	 * rebuilds it from the sheet including the 35-point upper bonus.
	 */
	private static int[] playerTotals = new int[8];
	/**
	 * Last category and points per position, shown in the standings list; -1 means the position
	 * has not scored yet.
	 */
	private static int[] lastCategory = new int[8];
	private static int[] lastScore = new int[8];

	// Show scores screen scrolling
	private static int firstColumn, scrollPosition, playerScroll, slideOffset, columnWidth;
	/**
	 * Pixels that slideOffset must pass before the totals screen commits a one-row scroll step.
	 */
	private static final int SCROLL_SPEED = 17;

	// Drawing variables
	private static int[] selectorTarget, selectorPos;
	/**
	 * Arrow bits for drawArrows: 1 up, 4 down, 8 left, 2 right.
	 */
	private static byte buttonFlags;
	/**
	 * -1 requests a full redraw, while bit 1 alone redraws only the dice area of drawScoreSheet;
	 * renderScreen draws nothing while it is 0 and clears it after drawing.
	 */
	private static int redrawFlags;
	/**
	 * Counts down from 10; the tooltip is visible while the value is in (-30, 0], so for 30 frames
	 * after a 10-frame delay. -100 keeps it off until a selector snap or a cursor move re-arms it.
	 */
	private static int tooltipTimer;

	private static int highlightFont, normalFont, titleFont;

	// Name editing
	private static byte nameMode = 0;
	private static final int NORMAL = 0;
	private static final int SPELLING = 1;
	/**
	 * Menu command (90 to 97) of the name being spelled; subtracting 90 gives the playerNames
	 * index.
	 */
	private static int nameEditIndex;
	// top bar
	public static Image[] letterImages;
	/**
	 * Both images are public and drawn by the shared top bar, score sheet and menu layout code.
	 */
	public static Image arrowImage;
	// start screen background
	private static Image[] diceImages;
	/**
	 * Eight background dice as x and y pairs around the screen centre, set once in loadResources.
	 */
	private static int[] dicePositions;
	/**
	 * Offsets of the three background layers as x and y pairs; drawMenuBackground moves layer 0
	 * and derives the other two from it.
	 */
	private static int[] bgOffset;
	private static int[] bgSpeed;
	// score sheet
	private static Image topImage;
	private static Sprite faceSprite;
	private static Image diceBackImage;
	private static Sprite rollButton;
	private static Sprite categoryButtons;
	private static Sprite kniffelButton;
	private static Image[] boxImages = new Image[2]; // 0 = small, 1 = large
	private static Sprite bigDice;
	private static Image selectorImage;
	private static Sprite arrowSprite;
	private static Image randomImage;

	/**
	 * Names used only to seed the default high score table.
	 */
	private static final String[] playerNameDefaults = { "Mika", "Tobi", "Lina", "Kalle", "Otto", "Finn", "Rosa", "Nele", "Pele", "Jona" };
	// Secret key combos
	private static final byte[][] comboPatterns = { { '4', '2', '6', '4', '7', '8', '3', '7', '7' }, { '0', '2', '3', '0', '4', '9', '4', '5', '3', '8', '0' } };
	/**
	 * Last 11 keys, the length of the longer pattern, so both patterns can be checked against the
	 * tail.
	 */
	private static byte[] keyHistory = new byte[11];

	/**
	 * Set once any pattern has been typed in this game; showRoundEnd then skips the high score
	 * check.
	 */
	private static byte patternTyped;

	/**
	 * lastDrawn, needsRedraw and helpWaitShown make paintHelp show a wait frame before laying out
	 * the help text and then repaint only on page changes.
	 */
	private static byte lastDrawn = -1; // Last help page drawn
	private static byte needsRedraw = 1;
	private static byte helpWaitShown;
	/**
	 * Rebuilt by each rateCategories call: one row per category, with columns 0-4 marking dice to
	 * reroll (1) or keep (0) and column 6 holding the weight.
	 */
	public static int[][] weightTable = new int[13][7];
	/**
	 * Base weight of each open category, used when no better plan for that category is found.
	 */
	public static int[] categoryWeights = { 4, 3, 2, 2, 1, 1, 3, 5, 4, 3, 5, 4, 0 };
	/**
	 * Text of "plr" when it was last read; names starting with it count as unchanged defaults,
	 * which saveState skips and syncPlayerNames translates.
	 */
	private static String defaultNameKey, lastLanguage;

	// Multitap name entry
	private static int blinkTimer = 0;
	/**
	 * Frames until the pending multitap letter is committed; typeNameKey sets 15 and
	 * currentNameWithCursor counts down.
	 */
	public static int cursorDelay = 0;
	public static String typedName = "";
	public static String cursorChar = "|";
	public static int lastKey = 0;
	public static int repeatCount = 0;
	public static boolean nameFresh = true;
	/**
	 * In MIDP numbering, codes 50 to 57 are the digit keys 2 to 9; keyLetters lists each key's
	 * letters, lower case first and then upper case.
	 */
	public static int keyCodes[] = { 50, 51, 52, 53, 54, 55, 56, 57 };
	public static String keyLetters[] = { "abcABC", "defDEF", "ghiGHI", "jklJKL", "mnoMNO", "pqrsPQRS", "tuvTUV", "wxyzWXYZ" };

	/**
	 * Requests garbage collection, then sleeps 50 ms; an interruption of the sleep is ignored.
	 */
	private static void pauseBriefly() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
		}
	}

	public static void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/**
	 * Each default score is 120 + nextInt() % 30, and the remainder is between -29 and 29, so
	 * scores fall between 91 and 149.
	 */
	public static void addDefaultHighScores() {
		highScores = GameEngine.highScores;

		for (int i = 0; i < playerNameDefaults.length; i++)
			highScores.add(playerNameDefaults[i], 120 + random.nextInt() % 30);

		highScores.save();
	}

	/**
	 * Sets up all game state and assets. It must run after setScreenSize, because the background
	 * dice positions are computed from the screen size.
	 */
	public static void loadResources() {
		settings = GameEngine.settings;
		highScores = GameEngine.highScores;
		sound = GameEngine.sound;
		texts = GameEngine.texts;
		helpBox = GameEngine.helpBox;

		lastLanguage = Texts.language();
		defaultNameKey = Texts.get("plr");

		GameEngine.setVolume(70);
		turnCount = 0;
		// Eight rows for the largest game, thirteen categories each; startNewGame fills them with
		// -1.
		scoreTable = new int[8][13];

		playerOrder = new int[8];
		playerFaces = new int[8];

		categoryScores = new int[13];
		categoryFlags = new byte[13];
		diceValues = new byte[5];
		diceHeld = new boolean[5];
		heldSlots = new byte[5];
		diceOffsets = new int[5 * 2];
		diceSpeed = new int[5 * 2];

		for (int i = 0; i < 5; i++) {
			heldSlots[i] = -1;
			diceOffsets[i * 2] = 3;
			diceOffsets[i * 2 + 1] = 3;
			// A speed of 0 is possible, and a die with speed 0 does not move during the shake.
			diceSpeed[i * 2] = random.nextInt() % 4;
			diceSpeed[i * 2 + 1] = random.nextInt() % 4;
		}

		selectorTarget = new int[2];
		selectorPos = new int[2];

		// Score sheet
		topImage = GraphicsUtil.loadImage("/top");
		// Frame size 28 by 25 pixels; frame 0 is the human face and frames 1 to 7 are the computer
		// faces.
		faceSprite = new Sprite(GraphicsUtil.loadImage("/faces"), 28, 25);
		diceBackImage = GraphicsUtil.loadImage("/diceback");
		boxImages[0] = GraphicsUtil.loadImage("/box");
		boxImages[1] = GraphicsUtil.loadImage("/box2");
		categoryButtons = new Sprite(GraphicsUtil.loadImage("/buttons"), 21, 17);
		bigDice = new Sprite(GraphicsUtil.loadImage("/dice_big"), 18, 18);
		selectorImage = GraphicsUtil.loadImage("/sel");
		arrowSprite = new Sprite(GraphicsUtil.loadImage("/arr"), 9, 9);

		randomImage = GraphicsUtil.loadImage("/rnd");
		kniffelButton = new Sprite(GraphicsUtil.loadImage("/but2"), 31, 12);
		loadLocalizedButtons();

		letterImages = new Image[2];
		letterImages[0] = GraphicsUtil.loadImage("/l");
		letterImages[1] = GraphicsUtil.loadImage("/ls");
		arrowImage = GraphicsUtil.loadImage("/r");

		diceImages = new Image[3];
		bgOffset = new int[3 * 2];
		dicePositions = new int[8 * 2];

		for (int i = 0; i < 3; i++)
			diceImages[i] = GraphicsUtil.loadImage("/b" + i);

		for (int i = 0; i < 8; i++) {
			// x = centre + (r % 3) * step, where step is 20 for dice 0-3 and 60 for dice 4-7,
			// since (i & 4) * 10 is 0 or 40. Example: die 6 can land up to 120 pixels either side
			// of centre.
			dicePositions[i * 2 + 0] = (screenWidth >> 1) + ((random.nextInt() % 3) * ((((i) & 4) * 10) + 20));
			// y = centre + (r % 4) * (10, 20, 30 or 40 by i & 3), so the spread is up to three
			// steps either way.
			dicePositions[i * 2 + 1] = (screenHeight >> 1) + ((random.nextInt() % 4) * (((i & 3) * 10) + 10));
		}

		// Entries 4 and 2 are the x values of dice 2 and 1, which are moved a quarter width right
		// and an eighth width left.
		dicePositions[4] += (screenWidth >> 2);
		dicePositions[2] -= (screenWidth >> 3);

		bgSpeed = new int[2];
		bgSpeed[0] = 9;
		bgSpeed[1] = 3;

		// Fonts
		normalFont = GraphicsUtil.loadFont("/font2.png");
		highlightFont = GraphicsUtil.loadFont("/font1.png");
		titleFont = GraphicsUtil.loadFont("/font3.png");

		GraphicsUtil.setFont(0);

		// Sound
		midiTrack = sound.load("/snd1.mid");
		pauseBriefly();

		GameEngine.setVolume(100);
	}

	/**
	 * Chooses the roll button strip by the language prefix. A null language returns before
	 * anything is loaded, leaving rollButton as it was.
	 */
	private static void loadLocalizedButtons() {
		String[] availableAbbr = { "eng", "deu", "esp", "fra", "ita" };
		int i = 0;

		if (Texts.language() == null)
			return;

		for (i = 0; i < availableAbbr.length; i++) {
			if (Texts.language().toLowerCase().startsWith(availableAbbr[i]))
				break;
		}
		// Turns the match position into the file suffix: "/but11" for the first entry through
		// "/but15", and "/but16" when nothing matches, since the loop then ends with i at 5.
		i++;

		rollButton = null;

		// Frames 57 by 12 pixels: drawScoreSheet uses frame 0 for the score sheet button, 1 for an
		// active roll button and 2 once three rolls are used.
		rollButton = new Sprite(GraphicsUtil.loadImage("/but1" + i), 57, 12);
	}

	/***************************************************************************
	 * First-time startup of a game
	 **************************************************************************/
	public static void startNewGame() {
		patternTyped = 0x00;
		currentTotal = 0;
		roundNumber = 0;

		// All eight rows are cleared, not just the seats in play, so no old scores survive into a
		// smaller game.
		for (int x = 0; x < 13; x++) {
			for (int y = 0; y < 8; y++)
				scoreTable[y][x] = -1;

			categoryFlags[x] = 0;
			categoryScores[x] = 0;
		}

		// Fixed points of full house, both straights and the five-of-a-kind box; evaluateScores
		// never writes these four entries.
		categoryScores[8] = 25;
		categoryScores[9] = 30;
		categoryScores[10] = 40;
		categoryScores[12] = 50;

		for (int i = 0; i < 5; i++) {
			// A single player sees these values before the first roll, because drawScoreSheet
			// shows loose dice in that case.
			diceValues[i] = (byte) (1 + Math.abs(random.nextInt() % 6));
			diceHeld[i] = false;
		}

		rollsUsed = 0;
		currentPlayer = 0;
		previousPlayer = 0;
		turnCount = 0;

		// Hands out faces 1 to 7 in a cycle from a random start. Example: start 6 gives 6, 7, 1,
		// 2, 3, 4, 5, 6, since 8 is reduced to 0 and then bumped to 1.
		int start = Math.abs(random.nextInt() % 8);
		for (int i = 0; i < 8; i++) {
			// Face 0 is reserved for human players
			if ((start %= 8) == 0)
				start++;
			playerFaces[i] = start++;
			playerOrder[i] = i;
		}
		// Requires playerNames to hold at least playerCount entries, which loadState or menu
		// command 58 provides.
		for (int i = 0; i < (playerCount + aiCount); i++) {
			if (i < playerCount)
				displayNames[i] = playerNames[i];
			else
				displayNames[i] = defaultNames[playerFaces[i]];
		}

		for (int i = 0; i < 8; i++) {
			lastCategory[i] = -1;
			lastScore[i] = 0;
			playerTotals[i] = 0;
		}

		nextState = -1;
		// Several players first watch the spin that chooses who starts; a lone player goes
		// straight to the dice with the cursor on the roll button.
		if ((playerCount + aiCount) > 1)
			changeState(SPIN_PLAYERS);
		else { // Automatically go to player 0's rolls
			redrawFlags = -1;
			cursorCell = 11;
			nextState = -1;
			prepareTurn();
			changeState(ROLL_DICE);
			tooltipTimer = -100;
		}
		setRound(roundNumber + 1);

		// The track starts 20 updateGame frames later, after sound.stop below has ended the menu
		// music.
		musicState = MUSIC_WAITING;
		musicTimer = 20;

		sound.stop();
		pauseBriefly();
		KeyInput.state = 0x00;
	}

	public static int exitGame() {
		GraphicsUtil.setFont(0);
		if (sound != null)
			sound.stop();
		return -1;
	}

	/**
	 * Names and buttons are refreshed first in case the language changed while the game was
	 * paused.
	 */
	public static void onResume() {
		syncPlayerNames();
		KeyInput.state = 0x00;
		musicState = MUSIC_WAITING;
		musicTimer = 20;
		if (sound != null)
			sound.stop();
	}

	private static void setRound(int round) {
		roundNumber = round;
		pauseBriefly();
	}

	public static int paintBackground(Graphics g) {
		drawMenuBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}

	/**
	 * Records every key code and compares the tail of the history with each
	 * pattern.
	 */
	private static void recordKey(int key) {
		int i;

		// Shift left
		for (i = 0; i < (keyHistory.length - 1); i++)
			keyHistory[i] = keyHistory[i + 1];

		// Record key
		keyHistory[i] = (byte) key;

		// Identify a combo, if present
		for (i = 0; i < comboPatterns.length; i++) {
			int j;
			for (j = 0; j < comboPatterns[i].length; j++) {
				// A pattern of length n is compared with the last n history entries; the 9-key
				// pattern, for example, is checked against entries 2 to 10. Keys are stored as
				// bytes and compared with the character codes in the pattern.
				if (comboPatterns[i][j] != keyHistory[(keyHistory.length - comboPatterns[i].length) + j])
					break;
			}
			// j reaches the pattern length only when every position matched.
			if (j == comboPatterns[i].length) {
				switch (i) {
				// Pattern 0 sets all dice to 2 and re-evaluates the current player's categories;
				// either pattern sets patternTyped.
				case 0:
					for (int k = 0; k < 5; k++)
						diceValues[k] = 2;
					evaluateScores();
					break;
				}
				patternTyped = 1;
			}
		}
	}

	/***************************************************************************
	 * Button press handling
	 **************************************************************************/
	public static void handleKey(int key) {
		// Every key goes into the history first, whatever the phase.
		recordKey(key);

		phaseTimer = 0;

		switch (phase) {
		case INIT:
			redrawFlags = -1;

			// A human whose roll comes next first gets the NEXT_TURN box; in every other case fire
			// enters the pending phase.
			if (KeyInput.fire(key)) {
				if (playerOrder[currentPlayer] < playerCount && (nextState == ROLL_DICE || nextState == -1)) {
					nextState = -1;
					changeState(NEXT_TURN);
					return;
				}
				changeState(nextState);
				nextState = -1;
				return;
			}

			// Left and right wrap the first shown row of the standings. Example with three
			// players: left from 0 gives -1 + 3 = 2.
			if (KeyInput.left(key)) {
				playerScroll--;
				if (playerScroll < 0) {
					playerScroll += (playerCount + aiCount);
					return;
				}
				break;
			}
			if (KeyInput.right(key)) {
				playerScroll++;
				if (playerScroll >= (aiCount + playerCount)) {
					playerScroll -= (playerCount + aiCount);
					return;
				}
			}
			break;

		case ROLL_DICE:
			redrawFlags = -1;

			if (KeyInput.left(key)) {
				cursorCell = navigationTable[cursorCell] >> 24 & 255;

				// Skip held dice in the rolling area
				if (cursorCell >= 5 && cursorCell <= 9) {
					if (heldSlots[4] == -1 && rollsUsed != 0) {
						while (diceHeld[cursorCell - 5])
							cursorCell = navigationTable[cursorCell] >> 0 & 255;
					} else
						cursorCell = navigationTable[cursorCell] >> 24 & 255;
				}
				// Move onto the last used held slot
				if (cursorCell >= 0 && cursorCell <= 4) {
					int next;
					// Because held slots are packed, this finds the last used slot at or before
					// the cursor. Example: two dice held and the cursor on slot 4 gives slot 1;
					// with no dice held it stops at 0, which is empty, so the cursor steps on.
					for (next = cursorCell; next > 0 && heldSlots[next] == -1; next--) {
					}
					if (heldSlots[next] == -1)
						cursorCell = navigationTable[cursorCell] >> 24 & 255;
					else
						cursorCell = next;
				}
				tooltipTimer = 10;
				return;
			}
			if (KeyInput.right(key)) {
				// Right mirrors left, with the two corrections made in the opposite order.
				cursorCell = navigationTable[cursorCell] >> 16 & 255;

				// Move onto the last used held slot
				if (cursorCell >= 0 && cursorCell <= 4) {
					int next;
					for (next = cursorCell; next > 0 && heldSlots[next] == -1; next--) {
					}
					if (heldSlots[next] == -1)
						cursorCell = navigationTable[cursorCell] >> 16 & 255;
					else
						cursorCell = next;
				}

				// Skip held dice in the rolling area
				if (cursorCell >= 5 && cursorCell <= 9) {
					if (heldSlots[4] == -1 && rollsUsed != 0) {
						while (diceHeld[cursorCell - 5])
							cursorCell = navigationTable[cursorCell] >> 0 & 255;
					} else
						cursorCell = navigationTable[cursorCell] >> 16 & 255;
				}

				tooltipTimer = 10;
				return;
			}
			if (KeyInput.up(key)) {
				// Up and down repeat the same direction until the cursor rests on a used held slot
				// or an unheld loose die; other cells stop at once.
				cursorCell = navigationTable[cursorCell] >> 8 & 255;

				if (cursorCell >= 0 && cursorCell <= 4) {
					while (heldSlots[cursorCell] == -1)
						cursorCell = navigationTable[cursorCell] >> 8 & 255;
				}

				if (cursorCell >= 5 && cursorCell <= 9) {
					while (diceHeld[cursorCell - 5])
						cursorCell = navigationTable[cursorCell] >> 8 & 255;
				}
				tooltipTimer = 10;
				return;
			}
			if (KeyInput.down(key)) {
				cursorCell = navigationTable[cursorCell] >> 0 & 255;

				if (cursorCell >= 0 && cursorCell <= 4) {
					while (heldSlots[cursorCell] == -1)
						cursorCell = navigationTable[cursorCell] >> 0 & 255;
				}

				if (cursorCell >= 5 && cursorCell <= 9) {
					while (diceHeld[cursorCell - 5])
						cursorCell = navigationTable[cursorCell] >> 0 & 255;
				}
				tooltipTimer = 10;
				return;
			}

			// Fire acts only on a human turn, so keys cannot interfere with a computer turn.
			if (KeyInput.fire(key) && playerOrder[currentPlayer] < playerCount) {
				if (cursorCell >= 12 && cursorCell <= 24 && rollsUsed > 0) {// Selected a category
					// Flags 1 and 2 are both accepted, so a box that does not fit can be chosen;
					// recordScore then writes 0 for lower categories.
					if (categoryFlags[cursorCell - 12] != 0 && categoryFlags[cursorCell - 12] != -1) {
						recordScore(currentPlayer, cursorCell - 12);
						return;
					}
					break;
				}
				if (cursorCell >= 5 && cursorCell <= 9 && rollsUsed > 0) {// Held a die
					// After holding a die, the cursor moves to the held row when all five are
					// held, and otherwise moves down to the next unheld die.
					setDieHeld(cursorCell - 5, true);
					if (heldSlots[4] != -1) {
						cursorCell = navigationTable[cursorCell] >> 24 & 255;
						return;
					}
					// Move to the next unheld die
					while (diceHeld[cursorCell - 5])
						cursorCell = navigationTable[cursorCell] >> 0 & 255;
					break;
				}
				// Releasing a die compacts the held row, so the cursor moves back to the last used
				// slot, or to the first loose die (cell 5) when no die is held.
				if (cursorCell >= 0 && cursorCell <= 4) {// Released a die
					int next = cursorCell;
					if (heldSlots[next] != -1)
						setDieHeld(heldSlots[next], false);

					while ((next > 0) && (heldSlots[next] == -1))
						next--;
					if (heldSlots[next] == -1)
						cursorCell = 5;
					else
						cursorCell = next;
					tooltipTimer = 10;
					return;
				}
				// The roll button works while fewer than three rolls are used; nextState brings
				// the phase back to ROLL_DICE once the shake timer ends.
				if (cursorCell == 11 && rollsUsed < 3) {// Roll
					nextState = ROLL_DICE;
					changeState(ANIMATE_DICE);
					return;
				}
				// The totals screen returns to the dice on fire, because nextState is ROLL_DICE.
				if (cursorCell == 10) {// Score sheet
					nextState = ROLL_DICE;
					changeState(SHOW_TOTALS);
					return;
				}
			}
			break;

		case ANIMATE_DICE:
			// A human key cuts the shake short; leaving ANIMATE_DICE through changeState still
			// evaluates the dice and counts the roll.
			if (playerOrder[currentPlayer] < playerCount) {
				nextState = -1;
				changeState(ROLL_DICE);
				return;
			}
			break;
		case ADDUP_SCORE:
			// Any key on the final score screen opens the totals with WINNER pending, so the next
			// fire there ends the round.
			nextState = WINNER;
			changeState(SHOW_TOTALS);
			return;
		case SHOW_TOTALS:
			redrawFlags = -1;
			if (KeyInput.fire(key)) {
				// WINNER ends the game through showRoundEnd; no pending phase returns to the dice.
				if (nextState == WINNER) {
					showRoundEnd();
					return;
				}
				if (nextState == -1) {
					changeState(ROLL_DICE);
					return;
				}
				changeState(nextState);
				nextState = -1;
				return;
			}
			if (KeyInput.left(key)) {
				// Left and right scroll the category rows (playerScroll), while up and down scroll
				// the player columns (firstColumn).
				if (playerScroll > 0) {
					playerScroll--;
					return;
				}
				break;
			}
			if (KeyInput.right(key)) {
				// Number of 18-pixel rows from playerScroll to the end of the sheet; past row 5
				// the three-row upper total block has scrolled off, so three fewer remain.
				// Example: screenHeight 208 and playerScroll 0 give 21 * 18 = 378 > 189, so
				// scrolling further is allowed.
				int sheetHeight;
				if (playerScroll <= 5)
					sheetHeight = 21 - playerScroll;
				else
					sheetHeight = 18 - playerScroll;
				if (sheetHeight * 18 > screenHeight - 18 - 1) {
					playerScroll++;
					return;
				}
				break;
			}
			if (KeyInput.up(key)) {
				if (firstColumn > 0) {
					firstColumn--;
					return;
				}
				break;
			}
			// firstColumn is the first player column shown; visibleIndex is set by drawTotals.
			if (KeyInput.down(key) && visibleIndex < (aiCount + playerCount)) {
				firstColumn++;
				return;
			}
			break;
		case SPIN_PLAYERS:
			redrawFlags = -1;
			// Fire is ignored until the spin has finished.
			if (KeyInput.fire(key) && introTimer <= 0) {
				cursorCell = 11;
				nextState = -1;
				prepareTurn();
				changeState(ROLL_DICE);
				tooltipTimer = -100;
			}
			break;

		case NEXT_TURN:
			redrawFlags = -1;
			// Fire closes the box and starts the turn.
			if (KeyInput.fire(key)) {
				changeState(ROLL_DICE);
				return;
			}
			break;
		}
	}

	private static void prepareTurn() {
		// Get ready for the beginning of a turn
		resetTurnState();
		// Cell 11 is the roll button, the only useful target before the first roll.
		cursorCell = 11;
		tooltipTimer = -100; // Turn off tooltips
		markFilledCategories(currentPlayer);
		// The standings list starts one position before the current one, wrapped into range.
		// Example: position 0 of four gives 3.
		playerScroll = currentPlayer - 1;
		// autoStep 5 makes a computer turn start with a roll.
		autoStep = 5;
		buttonFlags = 0;
		if (playerScroll < 0)
			playerScroll += (playerCount + aiCount);
	}

	private static void changeState(int pending) {
		int oldPhase;

		oldPhase = phase;
		phase = pending;
		// Every change waits at least 10 frames before a pending phase is taken on the timer and
		// forces a full redraw.
		phaseTimer = 10;
		redrawFlags = -1;

		// GameEngine.resetInput is called when leaving the three screens that wait for fire.
		if (oldPhase == INIT || oldPhase == SHOW_TOTALS || oldPhase == NEXT_TURN)
			GameEngine.resetInput();

		// Leaving the dice animation: evaluate the roll
		if (oldPhase == ANIMATE_DICE) {
			// The roll is scored here, whatever phase follows, so rollsUsed counts only finished
			// shakes. A human shake lasts 11 frames, as phaseTimer goes from 10 to -1.
			evaluateScores();
			rollsUsed++;
		}

		if (phase == ANIMATE_DICE) {
			for (int i = 0; i < 5; i++) {
				diceSpeed[i * 2] = random.nextInt() % 4;
				diceSpeed[i * 2 + 1] = random.nextInt() % 4;
			}
		} else if (phase == ADDUP_SCORE) {
			// Add up the players scores
			for (int i = 0; i < (playerCount + aiCount); i++) {
				// Totals are rebuilt from the sheet with the 35-point bonus once the upper sum
				// reaches 63. Example: upper 63 and lower 150 give 248.
				currentTotal = (upperSubtotal(i) >= 63) ? 35 : 0;
				for (int j = 0; j < 13; j++)
					currentTotal += scoreTable[i][j];

				playerTotals[i] = currentTotal;
			}
		} else if (phase == INIT) {
			// Entering INIT prepares the turn of the position that just became current.
			GameEngine.resetInput();
			prepareTurn();

			// Single player game skips the standings
			if ((playerCount + aiCount) == 1) {
				// phase is switched directly, without a second changeState, so no other entry work
				// runs for ROLL_DICE.
				phase = ROLL_DICE;
				return;
			}
		} else if (phase == DELAY) {
			// One player waits 2 frames after scoring, several players 20.
			if ((playerCount + aiCount) == 1) {
				phaseTimer = 2;
				return;
			}
			phaseTimer *= 2;
		} else if (phase == SHOW_TOTALS) {
			GameEngine.resetInput();
			playerScroll = 0;
			scrollPosition = 0;
			slideOffset = 0;
		} else if (phase == SPIN_PLAYERS) {
			// A zero columnWidth makes renderScreen measure the names again.
			columnWidth = 0;
			introTimer = 15;
			// The spin starts from a random seat and runs for introTimer frames.
			startPlayer = Math.abs(random.nextInt() % (aiCount + playerCount));
		}
	}

	public static void updateGame() {
		byte oldFlags = buttonFlags;
		// musicTimer counts down only in MUSIC_WAITING. At 0 the music starts once, and switching to
		// MUSIC_STARTED stops the countdown.
		if (musicState == MUSIC_WAITING && (musicTimer -= 1) <= 0) {
			GameEngine.stopMusic();
			musicState = MUSIC_STARTED;
			GameEngine.playTrack(midiTrack, 0);
		}

		// Slide the selector towards its target
		if (selectorTarget[0] < 0) {
			selectorPos[0] = -1;
			selectorPos[1] = -1;
		} else if (selectorPos[0] != selectorTarget[0] || selectorPos[1] != selectorTarget[1]) {
			// Each axis halves its distance per frame and snaps once within 5 pixels. Example from
			// 100 to 60: 80, 70, 65, 63, 60. Each snap re-arms the tooltip unless tooltips are
			// off.
			for (int i = 0; i < 2; i++) {
				if (selectorPos[i] < 0 || Math.abs(selectorPos[i] - selectorTarget[i]) < 5) {
					selectorPos[i] = selectorTarget[i];
					if (tooltipTimer != -100)
						tooltipTimer = 10;
				} else
					selectorPos[i] -= (selectorPos[i] - selectorTarget[i]) >> 1;
			}
			redrawFlags = -1;
		}

		// tipsOn is toggled by menu command 59; 0 keeps tooltips off.
		if (tipsOn == 0)
			tooltipTimer = -100;

		// The countdown stops at -30; redraws happen when the tooltip appears (0) and when it
		// disappears (-30).
		if (tooltipTimer > -30) {
			tooltipTimer--;
			if (tooltipTimer == 0 || tooltipTimer == -30)
				redrawFlags = -1;
		}

		switch (phase) {
		case INIT: {
			// drawTopBar(null) only measures. Each standings row needs three font heights, so 150
			// free pixels with a 10-pixel font fit 5 rows, and a sixth player turns on the up and
			// down arrows (0x05).
			int maxVal = drawTopBar(null)[1];
			GraphicsUtil.setFont(0);
			int fontHeight = GraphicsUtil.fontHeight(null) * 3;
			maxVal /= fontHeight;
			if ((playerCount + aiCount) <= maxVal)
				buttonFlags = 0x00;
			else
				buttonFlags = 0x05;

			if (buttonFlags != oldFlags)
				redrawFlags = -1;
			break;
		}
		// Computer positions play from here, one step per tick of rollTimer.
		case ROLL_DICE:
			// Computer players take their turn here
			if (playerOrder[currentPlayer] >= playerCount)
				stepAutoTurn(currentPlayer);
			break;
		case ANIMATE_DICE: // Shake dice
			// New values are drawn every frame, so the faces flicker; the values of the last frame
			// are the ones evaluated.
			rollUnheldDice();

			for (int i = 0; i < 5; i++) {
				if (!diceHeld[i]) {
					// An offset that leaves 0 to 7 reverses its speed and steps back, so the die
					// bounces inside its slot.
					diceOffsets[i * 2] += diceSpeed[i * 2];
					if (diceOffsets[i * 2] > 7 || diceOffsets[i * 2] < 0) {// Bounce at border
						diceSpeed[i * 2] = -diceSpeed[i * 2];
						diceOffsets[i * 2] += diceSpeed[i * 2];
					}
					diceOffsets[i * 2 + 1] += diceSpeed[i * 2 + 1];
					if (diceOffsets[i * 2 + 1] > 7 || diceOffsets[i * 2 + 1] < 0) {
						diceSpeed[i * 2 + 1] = -diceSpeed[i * 2 + 1];
						diceOffsets[i * 2 + 1] += diceSpeed[i * 2 + 1];
					}
				}
			}
			// Only the dice area is redrawn during the shake.
			redrawFlags |= 1;
			break;

		case SHOW_TOTALS: {
			if (scrollPosition < playerScroll) {
				// slideOffset moves by (distance * 17) >> 1 pixels per frame. Example: a distance
				// of 1 gives -8, -16, -24, and at -24 one row step is committed.
				slideOffset -= (playerScroll - scrollPosition) * SCROLL_SPEED >> 1;
				if (slideOffset < -SCROLL_SPEED) {
					slideOffset = 0;
					scrollPosition++;
				}
				redrawFlags = -1;
			} else if (scrollPosition > playerScroll) {
				slideOffset += (scrollPosition - playerScroll) * SCROLL_SPEED >> 1;
				if (slideOffset > SCROLL_SPEED) {
					slideOffset = 0;
					scrollPosition--;
				}
				redrawFlags = -1;
			}

			// Arrow bits follow the scroll state: up when rows are hidden above, down when rows
			// remain below, left when columns are hidden before, right when columns remain after.
			if (playerScroll > 0)
				buttonFlags |= 0x01;
			else
				buttonFlags &= ~0x01;
			int sheetHeight;
			if (playerScroll <= 5)
				sheetHeight = 21 - playerScroll;
			else
				sheetHeight = 18 - playerScroll;
			if (sheetHeight * 18 > screenHeight - 18 - 1)
				buttonFlags |= 0x04;
			else
				buttonFlags &= ~0x04;
			if (firstColumn > 0)
				buttonFlags |= 0x08;
			else
				buttonFlags &= ~0x08;
			if (visibleIndex < (aiCount + playerCount))
				buttonFlags |= 0x02;
			else
				buttonFlags &= ~0x02;
			if (buttonFlags != oldFlags)
				redrawFlags = -1;

			break;
		}
		case SPIN_PLAYERS:
			// Each spin frame rotates the order by one seat. Example with three seats and
			// startPlayer 1: order 1, 2, 0.
			if (introTimer > 0) {
				startPlayer = (startPlayer + 1) % (aiCount + playerCount);
				introTimer--;
				for (int i = 0; i < (playerCount + aiCount); i++)
					playerOrder[i] = (startPlayer + i) % (aiCount + playerCount);
				redrawFlags = -1;
			}
			break;
		}

		// INIT, SHOW_TOTALS and ADDUP_SCORE wait for a key; the other phases take their pending
		// phase when phaseTimer drops below zero.
		if (phase != INIT && phase != SHOW_TOTALS && phase != ADDUP_SCORE && nextState != -1 && --phaseTimer < 0) {
			// DELAY is the pause after scoring; it hands the turn to the next position before
			// entering the pending phase (INIT).
			if (phase == DELAY) {
				previousPlayer = currentPlayer;
				currentPlayer++;

				if (currentPlayer >= (playerCount + aiCount)) {
					currentPlayer = 0;
					turnCount++;
					// Wrapping past the last position completes a round; after the 13th, the
					// totals are added up with SHOW_TOTALS pending.
					if (turnCount < 13) {
						resetTurnState();
						changeState(nextState);
						nextState = ROLL_DICE;
					} else {
						// ADDUP_SCORE waits for a key, so this pending SHOW_TOTALS is replaced in
						// handleKey.
						nextState = SHOW_TOTALS;
						changeState(ADDUP_SCORE);
					}
				} else {
					resetTurnState();
					changeState(nextState);
					nextState = ROLL_DICE;
				}
			} else {
				changeState(nextState);
				nextState = -1;
			}
			redrawFlags = -1;
		}
	}

	/**
	 * Clears holds, rolls and jitter for a new turn and gives the dice new shake speeds.
	 */
	private static void resetTurnState() {
		rollsUsed = 0;
		for (int i = 0; i < 5; i++) {
			diceHeld[i] = false;
			heldSlots[i] = -1;
			diceOffsets[i * 2] = 3;
			diceOffsets[i * 2 + 1] = 3;
			diceSpeed[i * 2] = random.nextInt() % 4;
			diceSpeed[i * 2 + 1] = random.nextInt() % 4;
		}
		redrawFlags |= 1;
	}

	/**
	 * Keeps diceHeld and heldSlots in step; setting a die to the state it already has changes
	 * nothing.
	 */
	private static void setDieHeld(int dieIndex, boolean hold) {
		if (diceHeld[dieIndex] == hold)
			return;
		diceHeld[dieIndex] = hold;
		int i = 0;
		// A new hold goes into the first free slot; the scan stops at 4, so the fifth hold lands
		// in the last slot.
		if (hold) {
			while ((i < 4) && (heldSlots[i] != -1))
				i++;
			heldSlots[i] = (byte) dieIndex;
		} else {
			// Find where it is and scoot over
			while ((i < 5) && (heldSlots[i] != dieIndex))
				i++;
			// Shifts the later entries one place left and clears the freed end. Example: slots [3,
			// 0, 4, -1, -1] with die 0 released become [3, 4, -1, -1, -1].
			while ((i < 4) && (heldSlots[i + 1] != -1))
				heldSlots[i] = heldSlots[++i];
			heldSlots[i] = -1;
		}
		redrawFlags |= 1;
	}

	private static void rollUnheldDice() {
		// Roll all the dice that aren't held
		for (int i = 0; i < 5; i++) {
			if (!diceHeld[i])
				diceValues[i] = (byte) (1 + Math.abs(random.nextInt() % 6));
		}
	}

	/**
	 * Before the first roll, every open box is -1, so fire cannot score it and its button shows
	 * the plain frame.
	 */
	private static void markFilledCategories(int player) {
		for (int i = 0; i < 13; i++) {
			if (scoreTable[player][i] == -1)
				categoryFlags[i] = -1;
			else
				categoryFlags[i] = 0;
		}
	}

	/***************************************************************************
	 * Evaluates every open category of the current player for the current dice
	 **************************************************************************/
	private static void evaluateScores() {

		int i, j, y, z;
		boolean pass;

		// Count of each face
		int[] diceTable = new int[6];
		// Face counts: diceTable[f - 1] is the number of dice showing f.
		for (i = 0; i < 6; i++)
			diceTable[i] = 0;

		for (i = 0; i < 5; i++) {
			diceTable[diceValues[i] - 1] += 1;
		}

		upperBonusFlag = false;

		// When all five dice match, bonusFlag enables the five-of-a-kind box.
		if (findNOfAKind(5, 0) != 0) {
			Settings.playEffect(500);
			bonusFlag = true;
			// When that face's upper box is already filled, upperBonusFlag lets the lower
			// categories take the roll. Full house and the straights pass, and 6, 7 and 11 score
			// 25, provided the five-of-a-kind box already holds more than 0.
			if (scoreTable[currentPlayer][diceValues[0] - 1] != -1)
				upperBonusFlag = true;
		} else
			bonusFlag = false;

		// Score all the categories
		for (i = 0; i < 13; i++) {
			// Open boxes get flag 1 or 2 and, for categories 0-7 and 11, new points; filled boxes
			// get flag 0.
			pass = false;
			y = 0;

			if (scoreTable[currentPlayer][i] == -1) {
				switch (i) {
				// Ones through sixes
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// An upper box fits when at least one die shows its face, and scores count
					// times face. Example: three 4s give 12.
					if (diceTable[i] >= 1)
						pass = true;

					categoryScores[i] = diceTable[i] * (i + 1);
					break;
				// 3 of a kind
				case 6:
					for (j = 0; j < 6; j++) {
						if (diceTable[j] >= 3)
							pass = true;
					}
					// Three and four of a kind score the sum of all five dice. Example: 5, 5, 5,
					// 2, 1 gives 18.
					categoryScores[i] = 0;
					for (j = 0; j < 5; j++)
						categoryScores[i] += diceValues[j];

					if (upperBonusFlag && scoreTable[currentPlayer][12] > 0) {
						pass = true;
						categoryScores[i] = 25;
					}
					break;
				// 4 of a kind
				case 7:
					for (j = 0; j < 6; j++) {
						if (diceTable[j] >= 4)
							pass = true;
					}
					categoryScores[i] = 0;
					for (j = 0; j < 5; j++)
						categoryScores[i] += diceValues[j];

					if (upperBonusFlag && scoreTable[currentPlayer][12] > 0) {
						pass = true;
						categoryScores[i] = 25;
					}
					break;
				// Full house
				case 8:
					// Needs one face exactly three times and another exactly twice; five equal
					// dice pass only through the bonus rule below.
					for (j = 0; j < 5; j++) {
						for (z = j + 1; z < 6; z++) {
							if ((diceTable[j] == 3 && diceTable[z] == 2) || (diceTable[j] == 2 && diceTable[z] == 3))
								pass = true;
						}
					}
					if (upperBonusFlag && scoreTable[currentPlayer][12] > 0)
						pass = true;
					break;

				// Small and large straight
				case 9:
				case 10:
					// y counts consecutive faces present; a small straight needs 4 in a row, a
					// large one 5. Example: 1,2,3,4,6 fits only the small one. Their fixed scores
					// come from startNewGame.
					for (j = 0; j < 6; j++) {
						if (diceTable[j] > 0) {
							y += 1;
							if ((i == 9 && y > 3) || (i == 10 && y > 4))
								pass = true;
						} else
							y = 0;
					}

					if (upperBonusFlag && scoreTable[currentPlayer][12] > 0)
						pass = true;
					break;
				// Chance
				case 11:
					categoryScores[i] = 0;
					for (j = 0; j < 5; j++)
						categoryScores[i] += diceValues[j];
					pass = true;

					if (upperBonusFlag && scoreTable[currentPlayer][12] > 0) {
						pass = true;
						categoryScores[i] = 25;
					}

					break;
				// Kniffel
				case 12:
					// Passes only on five equal dice; the points stay the fixed 50 from
					// startNewGame.
					if (bonusFlag)
						pass = true;
					break;
				}

				// Flag 1 (fits) or 2 (open but worth nothing); drawScoreSheet and drawTooltip read
				// these flags.
				if (pass)
					categoryFlags[i] = 1;
				else
					categoryFlags[i] = 2;
			} else
				categoryFlags[i] = 0; // Already scored
		}
	}

	public static boolean renderScreen(Graphics g, boolean forceState) {
		// Calculate longest name
		if (columnWidth == 0) {
			// Column width for drawTotals, measured once after each SPIN_PLAYERS or game start:
			// the widest name, capped at 2/9 of the screen, at least 20, plus 4. Example: a
			// 176-pixel screen caps names at 39, so the width is at most 43.
			int longest = 0;
			for (int i = 0; i < (aiCount + playerCount); i++) {
				StringBuffer editable;

				GraphicsUtil.setFont(0);
				String dispName = displayNames[i];
				// Default names are measured in short form: the first letter of the "plr" text, a
				// space and the last character of the name.
				if (dispName.startsWith(Texts.get("plr"))) {
					editable = new StringBuffer();
					editable.append(Texts.get("plr").charAt(0));
					editable.append(' ');
					editable.append(dispName.charAt(dispName.length() - 1));
					dispName = editable.toString();
				}

				int nameWidth = GraphicsUtil.textWidth(null, dispName);
				if (nameWidth > (screenWidth * 2 / 9))
					nameWidth = (screenWidth * 2 / 9);

				if (nameWidth > longest)
					longest = nameWidth;
				if (20 > longest)
					longest = 20;
			}
			columnWidth = longest + 4;
		}

		// forceState always repaints, as paintMain does.
		if (forceState)
			redrawFlags = -1;

		// NEXT_TURN draws the next-turn box; ROLL_DICE, ANIMATE_DICE and DELAY draw the score sheet.
		if (redrawFlags != 0) {
			if (phase == INIT)
				drawPlayerList(g);
			else if (phase == ADDUP_SCORE)
				drawWinner(g);
			else if (phase == SHOW_TOTALS)
				drawTotals(g);
			else if (phase == SPIN_PLAYERS)
				drawTurnIntro(g);
			else if (phase == NEXT_TURN)
				drawNextTurnBox(g);
			else
				drawScoreSheet(g);

			// Cleared after drawing, so later frames draw only when something sets it again.
			redrawFlags = 0;
		}

		GraphicsUtil.setFont(0);

		return true;
	}

	private static void drawNextTurnBox(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		int bars[] = drawTopBar(g);
		GraphicsUtil.setFont(0);
		int fontHeight = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
		String line1 = Texts.get("ptrn1") + displayNames[playerOrder[currentPlayer]] + " " + Texts.get("ptrn2");
		String line2 = null;
		int lineWidth = GraphicsUtil.textWidth(null, line1);
		// A line too wide for the screen is split at the first space at or after its middle; the
		// second line keeps the space, and with no later space it stays empty.
		if (lineWidth > screenWidth) {
			// Break into two lines at a space
			int splitPoint = line1.length() >> 1;
			while (splitPoint < line1.length() && line1.charAt(splitPoint) != ' ')
				splitPoint++;
			line2 = line1.substring(splitPoint, line1.length());
			line1 = line1.substring(0, splitPoint);
			lineWidth = GraphicsUtil.textWidth(null, line1);
			int lineWidth2 = GraphicsUtil.textWidth(null, line2);
			if (lineWidth2 > lineWidth)
				lineWidth = lineWidth2;
		}
		lineWidth += 8;
		// Two text lines, plus one when the message was split, plus 25 for the face and one more
		// font height as margin.
		int textHeight = fontHeight << 1;
		if (line2 != null)
			textHeight += fontHeight;

		int boxHeight = textHeight + (25 + fontHeight);
		// Centres the box between the top and bottom bars from drawTopBar.
		int boxY = bars[0] + (bars[1] >> 1) - (boxHeight >> 1);
		GraphicsUtil.setColor(g, 0xFFFFFF);
		GraphicsUtil.fillRect(g, (screenWidth >> 1) - (lineWidth >> 1) - 1, boxY - 1, lineWidth + 2, boxHeight + 2);
		GraphicsUtil.setColor(g, 0x6DB2DC);
		GraphicsUtil.fillRect(g, (screenWidth >> 1) - (lineWidth >> 1), boxY, lineWidth, boxHeight);

		int entryY = boxY + fontHeight;
		faceSprite.setPosition((screenWidth >> 1) - 14, entryY);
		// Computer positions show their own face and humans the common frame 0.
		if (playerOrder[currentPlayer] >= playerCount)
			faceSprite.setFrame(playerFaces[playerOrder[currentPlayer]]);
		else
			faceSprite.setFrame(0);
		faceSprite.paint(g);

		entryY += 25;
		entryY += fontHeight >> 1;
		GraphicsUtil.drawString(g, line1, screenWidth >> 1, entryY, 5);
		if (line2 != null)
			GraphicsUtil.drawString(g, line2, screenWidth >> 1, entryY + fontHeight, 5);
	}

	private static void drawScoreSheet(Graphics g) {
		int imgW, imgH;
		int fontHeight;

		// Falls back to 176 by 86 when the dice background image is missing.
		if (diceBackImage != null) {
			imgW = diceBackImage.getWidth();
			imgH = diceBackImage.getHeight();
		} else {
			imgW = 176;
			imgH = 86;
		}

		// Each element that matches cursorCell sets the target below; when none matches, -1
		// remains and updateGame hides the selector.
		selectorTarget[0] = -1;
		selectorTarget[1] = -1;

		GraphicsUtil.setColor(g, 0x2B71B6);
		// A dice-only redraw (bit 1) skips the full clear, and diceBackImage covers the dice area
		// instead.
		if (redrawFlags == -1)
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

		GraphicsUtil.setFont(titleFont);
		fontHeight = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));

		// Height of the whole sheet: the dice panel, the button row, three rows of 18-pixel
		// category buttons and two total rows; the 27 added below reserves room for the header.
		int bgH = imgH + 1 + 12 + 2 + 2 + 54 + (boxImages[1].getHeight() + 2) * 2;
		int bgW = imgW;
		GraphicsUtil.setFont(normalFont);

		bgH += 27;
		int sheetY = (screenHeight - bgH) >> 1;

		// Bits other than 1 mean a full redraw, and only then are the header and static parts
		// drawn.
		if ((redrawFlags & ~1) != 0) {
			GraphicsUtil.drawImage(g, topImage,
					((screenWidth - 25 - 1) >> 1) - (topImage.getWidth() >> 1) - (arrowImage.getWidth() >> 1),
					sheetY + 12 - (topImage.getHeight() >> 1), 0);
			GraphicsUtil.drawImage(g, arrowImage,
					((screenWidth - 25 - 1) >> 1) + (topImage.getWidth() >> 1) - (arrowImage.getWidth() >> 1) + 2,
					sheetY + 12 - (topImage.getHeight() >> 1), 0);
		}

		if (aiCount + playerCount > 1 && (redrawFlags & ~1) != 0) {
			faceSprite.setPosition((screenWidth >> 1) + (bgW >> 1) - 28 - 1, sheetY + 1);
			if (playerOrder[currentPlayer] >= playerCount)
				faceSprite.setFrame(playerFaces[playerOrder[currentPlayer]]);
			else
				faceSprite.setFrame(0);
			faceSprite.paint(g);
		}

		sheetY = (screenHeight - bgH) >> 1;
		sheetY += 27;
		int sheetX = (screenWidth >> 1) - (imgW >> 1);
		if ((redrawFlags & 1) != 0) {
			GraphicsUtil.drawImage(g, diceBackImage, sheetX, sheetY, 0);

			// Held dice in the upper row
			int endX = sheetX + 9;
			// Held dice sit in the upper row, 27 pixels apart in hold order; the selector aims at
			// the die centre, 9 pixels into the 18-pixel sprite.
			for (int i = 0; i < 5; i++) {
				if (heldSlots[i] != -1) {
					bigDice.setFrame(diceValues[heldSlots[i]] - 1);
					bigDice.setPosition(endX, sheetY + 5);
					bigDice.paint(g);

					if (cursorCell == i) {
						selectorTarget[0] = endX + 9;
						selectorTarget[1] = sheetY + 5 + 9;
					}

					endX += 27;
				}
			}

			// Loose dice in the lower row
			endX = sheetX + 6;
			// Loose dice keep fixed slots 34 pixels apart, so a held die leaves a gap; its cell
			// still gets a selector target.
			for (int i = 0; i < 5; i++) {
				// Before the first roll of a turn with several players, the loose dice are hidden.
				if (!diceHeld[i] && (rollsUsed != 0 || phase != ROLL_DICE || (aiCount + playerCount) == 1)) {
					// During the shake, frames 6 to 11 show the faces in their shaking form.
					if (phase == ANIMATE_DICE)
						bigDice.setFrame(diceValues[i] - 1 + 6);
					else
						bigDice.setFrame(diceValues[i] - 1);

					bigDice.setPosition(endX + diceOffsets[i * 2], sheetY + 44 + diceOffsets[i * 2 + 1]);
					bigDice.paint(g);
				}

				if (cursorCell - 5 == i) {
					selectorTarget[0] = endX + 9;
					selectorTarget[1] = sheetY + 44 + 9;
				}

				endX += 34;
			}

			// Bar showing the rolls used
			if (rollsUsed > 0) {
				// The bar fills 58 * rolls / 3 pixels: 19, 38 and 58 for one, two and three rolls.
				endX = sheetX + 113;
				GraphicsUtil.setColor(g, 0xFFFFFF);
				g.fillRect(endX, sheetY + 81, 58 * rollsUsed / 3, 3);
			}
			int throwsX = sheetX + 109;
			GraphicsUtil.setFont(titleFont);
			String thrStr = Texts.get("thr");
			GraphicsUtil.drawString(g, thrStr, throwsX - 2 - GraphicsUtil.textWidth(null, thrStr),
					sheetY + 81 + 1 - GraphicsUtil.fontHeight(null), 0);
			GraphicsUtil.setFont(normalFont);

			int nameWidth = GraphicsUtil.textWidth(null, displayNames[playerOrder[currentPlayer]]);
			int nameX = (screenWidth >> 1) - (nameWidth >> 1);
			GraphicsUtil.drawString(g, displayNames[playerOrder[currentPlayer]], nameX, sheetY + 27, 0);
		}

		sheetY += imgH + 1;
		sheetX = (screenWidth >> 1) + (bgW >> 2);
		if ((redrawFlags & ~1) != 0) {
			// The right button is the roll button; the left one, frame 0, opens the score sheet.
			rollButton.setFrame(rollsUsed < 3 ? 1 : 2);
			rollButton.setPosition(sheetX - 28, sheetY);
			rollButton.paint(g);
		}

		if (cursorCell == 11) {
			selectorTarget[0] = sheetX;
			selectorTarget[1] = sheetY + 6;
		}

		sheetX = (screenWidth >> 1) - (bgW >> 2);
		if ((redrawFlags & ~1) != 0) {
			rollButton.setFrame(0);
			rollButton.setPosition(sheetX - 28, sheetY);
			rollButton.paint(g);
		}

		if (cursorCell == 10) {
			selectorTarget[0] = sheetX;
			selectorTarget[1] = sheetY + 6;
		}
		sheetY += 14;
		sheetX = (screenWidth - bgW) >> 1;

		// Score table background
		if ((redrawFlags & ~1) != 0) {
			GraphicsUtil.setColor(g, 0x6DB2DC);
			GraphicsUtil.fillRect(g, sheetX, sheetY, bgW, bgH - (sheetY - ((screenHeight - bgH) >> 1)));
		}

		sheetX += 2;
		sheetY += 2;
		int tableY = sheetY;
		int row;
		int internalIndex;
		int x, w, h;
		int cx = sheetX;
		int cy = sheetY;

		// Category buttons, three per column
		for (row = 0; row < 4; row++) {
			// Four columns of three categories: columns 0-1 hold the upper faces 0-5 at the left
			// edge, and columns 2-3 hold categories 6-11 aligned to the right edge; the
			// five-of-a-kind box follows below.
			cy = tableY;
			if (row == 2) {
				cx = ((screenWidth - bgW) >> 1) + bgW - 84 - 2;
			}

			for (internalIndex = 0; internalIndex < 3; internalIndex++) {
				// Button frames: category * 3 is plain, + 1 open but worth nothing, + 2 fitting.
				int category = row * 3 + internalIndex;
				// categoryButtons has three frames per category: plain, worthless and fitting.
				if (categoryFlags[category] == 1) // Scoreable
					categoryButtons.setFrame(category * 3 + 2);
				else if (categoryFlags[category] == 2) // Open but worth nothing
					categoryButtons.setFrame(category * 3 + 1);
				else
					categoryButtons.setFrame(category * 3);

				if ((redrawFlags & ~1) != 0) {
					categoryButtons.setPosition(cx, cy);
					categoryButtons.paint(g);
					drawScoreBox(g, cx + 21, cy, currentPlayer, category);
				}

				if (cursorCell - 12 == category) {
					selectorTarget[0] = cx + 10;
					selectorTarget[1] = cy + 8;
				}
				cy += 18;
			}
			cx += 41;
		}

		// Category 12 sits under the last column, at the y where that column ended.
		cx = ((screenWidth - bgW) >> 1) + bgW - 20 - 21 - 3;

		if (categoryFlags[12] == 1)
			kniffelButton.setFrame(2);
		else if (categoryFlags[12] == 2)
			kniffelButton.setFrame(1);
		else
			kniffelButton.setFrame(0);
		if ((redrawFlags & ~1) != 0) {
			kniffelButton.setPosition(cx + 21 - 31, cy);
			kniffelButton.paint(g);
			drawScoreBox(g, cx + 21, cy, currentPlayer, 12);
		}

		if (cursorCell - 12 == 12) {
			selectorTarget[0] = cx + 21 - 15;
			selectorTarget[1] = cy + 6;
		}

		if ((redrawFlags & ~1) != 0) {
			// The upper sum and bonus boxes sit left and the grand total right; when a label is
			// too wide for the space before its box, its two parts are stacked around the row.
			x = ((screenWidth - bgW) >> 1) + 84 + 1 - 20;
			h = 2;
			GraphicsUtil.setFont(titleFont);
			String labelStart = Texts.get("usc1") + " ";
			String labelEnd = Texts.get("usc2");
			w = GraphicsUtil.textWidth(null, labelStart);
			int w2 = GraphicsUtil.textWidth(null, labelEnd);
			if (x - h - w - w2 > (screenWidth - bgW) >> 1) {
				GraphicsUtil.drawString(g, labelStart, x - h - w - w2, cy, 0);
				GraphicsUtil.drawString(g, labelEnd, x - h - w2, cy, 0);
			} else {
				GraphicsUtil.drawString(g, labelStart, x - h - Math.max(w, w2), cy - (fontHeight >> 1), 0);
				GraphicsUtil.drawString(g, labelEnd, x - h - Math.max(w, w2), cy + (fontHeight >> 1), 0);
			}
			w = Math.max(w, w2);
			drawScoreBox(g, x, cy, currentPlayer, 13);
			cy += boxImages[1].getHeight() + 2;

			GraphicsUtil.setFont(titleFont);
			String bonus = Texts.get("bon");
			GraphicsUtil.drawString(g, bonus, x - h - Math.max(GraphicsUtil.textWidth(null, bonus), w), cy, 0);
			drawScoreBox(g, x, cy, currentPlayer, 14);

			cx = ((screenWidth - bgW) >> 1) + bgW - 20 - 3;
			drawScoreBox(g, cx, cy, currentPlayer, 15);
			GraphicsUtil.setFont(titleFont);
			labelStart = Texts.get("gtot1") + " ";
			labelEnd = Texts.get("gtot2");
			w = GraphicsUtil.textWidth(null, labelStart);
			w2 = GraphicsUtil.textWidth(null, labelEnd);
			if (cx - h - w - w2 > screenWidth >> 1) {
				GraphicsUtil.drawString(g, labelStart, cx - h - w - w2, cy, 0);
				GraphicsUtil.drawString(g, labelEnd, cx - h - w2, cy, 0);
			} else {
				GraphicsUtil.drawString(g, labelStart, cx - h - Math.max(w, w2), cy - (fontHeight >> 1), 0);
				GraphicsUtil.drawString(g, labelEnd, cx - h - Math.max(w, w2), cy + (fontHeight >> 1), 0);
			}
		}

		// The selector is drawn at the eased selectorPos, not at selectorTarget.
		if (selectorTarget[0] != -1) {
			GraphicsUtil.drawImage(g, selectorImage, selectorPos[0] - 5, selectorPos[1], 0);
		}

		// The tooltip is drawn in the window shown by the tooltipTimer comment.
		if (tooltipTimer <= 0 && tooltipTimer > -30) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawTooltip(g, cursorCell, selectorPos[0], selectorPos[1]);
		}
	}

	// Draws a score box with its value; categories above 12 are the totals
	private static void drawScoreBox(Graphics g, int x, int y, int player, int category) {
		String calculatedValue = "";
		int value;
		int subtotal;
		int type = 0;

		GraphicsUtil.setFont(normalFont);
		// Category 12 and the derived totals use the large box image.
		if (category >= 12) {
			type = 1;
		}

		GraphicsUtil.drawImage(g, boxImages[type], x, y, 0);

		// Open cells (-1) stay blank.
		if (category <= 12) {
			if ((value = scoreTable[player][category]) != -1)
				calculatedValue += value;
		} else {
			subtotal = upperSubtotal(player);
			// Derived rows: 13 upper sum, 14 bonus (35 or blank), 15 grand total, 16 lower sum, 17
			// upper sum with bonus. Example: upper 65 and lower 120 give 65, 35, 220, 120 and 100.
			switch (category) {
			case 13:
				calculatedValue += subtotal;
				break;
			case 14:
				if (subtotal >= 63)
					calculatedValue += 35;
				break;
			case 15:
				if (subtotal >= 63)
					subtotal += 35;
				subtotal += lowerSubtotal(player);
				calculatedValue += subtotal;
				break;
			case 16:
				calculatedValue += lowerSubtotal(player);
				break;
			case 17:
				if (subtotal >= 63)
					subtotal += 35;
				calculatedValue += subtotal;
				break;
			}
		}
		int drawWidth = GraphicsUtil.textWidth(null, calculatedValue);
		GraphicsUtil.drawString(g, calculatedValue, x + boxImages[type].getWidth() - 2 - drawWidth,
				y + (boxImages[type].getHeight() >> 1) - (GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g)) >> 1), 0);
	}

	/***************************************************************************
	 * Draw the tooltip for the cell at index, centered and above (x, y)
	 **************************************************************************/
	private static void drawTooltip(Graphics g, int index, int x, int y) {
		String line1;
		String line2 = null;
		int category = index - 12;
		int lineWidth2 = 0;

		GraphicsUtil.setFont(normalFont);
		int fontHeight = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
		switch (index) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			line1 = Texts.get("tlck");
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			line1 = Texts.get("tunl");
			break;
		case 10:
			line1 = Texts.get("trnk");
			break;
		case 11:
			line1 = Texts.get("trll");
			break;
		case 12:
			line1 = Texts.get("t1s");
			break;
		case 13:
			line1 = Texts.get("t2s");
			break;
		case 14:
			line1 = Texts.get("t3s");
			break;
		case 15:
			line1 = Texts.get("t4s");
			break;
		case 16:
			line1 = Texts.get("t5s");
			break;
		case 17:
			line1 = Texts.get("t6s");
			break;
		case 18:
			line1 = Texts.get("t3ok");
			break;
		case 19:
			line1 = Texts.get("t4ok");
			break;
		case 20:
			line1 = Texts.get("tfh");
			break;
		case 21:
			line1 = Texts.get("tsms");
			break;
		case 22:
			line1 = Texts.get("tlgs");
			break;
		case 23:
			line1 = Texts.get("tcha");
			break;
		case 24:
			line1 = Texts.get("tkn");
			break;
		default:
			line1 = "tooltip missing!";
			break;
		}

		// After a roll, open boxes show their points. Lower boxes that do not fit show 0, as
		// recordScore would store; upper boxes show count times face, which may be 0.
		if (index >= 12 && index <= 24 && categoryFlags[category] != 0 && categoryFlags[category] != -1) {
			int val;
			if (categoryFlags[category] != 1 && category > 5)
				val = 0;
			else
				val = categoryScores[category];
			line2 = "";
			line2 += val;
			line2 += " ";
			line2 += Texts.get("pts");
		}

		int lineWidth = GraphicsUtil.textWidth(null, line1);
		if (line2 != null)
			lineWidth2 = GraphicsUtil.textWidth(null, line2);
		if (lineWidth2 > lineWidth)
			lineWidth = lineWidth2;
		lineWidth += 6;

		// Splits like drawNextTurnBox, but the possible second line from the points is replaced by
		// the second half of the text.
		if (lineWidth > screenWidth) {// Split in two at a space
			int splitPoint = line1.length() >> 1;
			while (splitPoint < line1.length() && line1.charAt(splitPoint) != ' ')
				splitPoint++;
			line2 = line1.substring(splitPoint, line1.length());
			line1 = line1.substring(0, splitPoint);
			lineWidth = GraphicsUtil.textWidth(null, line1);
			lineWidth2 = GraphicsUtil.textWidth(null, line2);
			if (lineWidth2 > lineWidth)
				lineWidth = lineWidth2;
			lineWidth += 6;
		}

		// Keep from falling off screen on any edge
		if ((x - (lineWidth >> 1)) < 0)
			x = (lineWidth >> 1) + 2;
		// Keeps the box inside the left and right screen edges, with a 2-pixel margin.
		if ((x + (lineWidth >> 1)) > screenWidth)
			x = screenWidth - (lineWidth >> 1) - 2;

		// Places the box above the point by one or two lines and keeps its top on screen.
		y -= (fontHeight >> 1);
		if (line2 != null)
			y -= (fontHeight << 1);
		else
			y -= fontHeight;

		if ((y - (fontHeight >> 1)) < 0)
			y = (fontHeight >> 1) + 5;

		int boxHeight = line2 != null ? fontHeight * 3 : fontHeight * 2;
		GraphicsUtil.setColor(g, 0xFFFFFF);
		GraphicsUtil.fillRect(g, x - (lineWidth >> 1), y - (fontHeight >> 1), lineWidth, boxHeight);
		GraphicsUtil.setColor(g, 0x6DB2DC);
		GraphicsUtil.fillRect(g, x - (lineWidth >> 1) + 1, y - (fontHeight >> 1) + 1, lineWidth - 2, boxHeight - 2);

		GraphicsUtil.drawString(g, line1, x, y, 5);
		if (line2 != null)
			GraphicsUtil.drawString(g, line2, x, y + fontHeight, 5);
	}

	// Score sheets of all players side by side
	private static void drawTotals(Graphics g) {
		String label;
		StringBuffer buf;
		boolean shouldTruncate = false;
		GraphicsUtil.setFont(titleFont);
		int fontHeight = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));
		GraphicsUtil.setFont(0);
		int textH = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));

		GraphicsUtil.setColor(g, 0x6DB2DC);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, textH + 4);

		// A 46-pixel label column comes first; player columns share the rest.
		int renderWidth = 3;
		int availableWidth = screenWidth - 46;
		// Example: width 176 and columnWidth 40 give 130 / 40 = 3 columns.
		int maxColumns = availableWidth / columnWidth;
		if (maxColumns > (playerCount + aiCount))
			maxColumns = (playerCount + aiCount);
		// If any name is too wide for its column, every header is cut to three characters plus a
		// dot.
		for (int i = 0; i < (playerCount + aiCount); i++) {
			label = displayNames[playerOrder[i]];
			if (label.startsWith(Texts.get("plr"))) {
				buf = new StringBuffer();
				buf.append(Texts.get("plr").charAt(0));
				buf.append(' ');
				buf.append(label.charAt(label.length() - 1));
				label = buf.toString();
			}
			GraphicsUtil.setFont(0);
			if (GraphicsUtil.textWidth(null, label) > columnWidth - 4) {
				shouldTruncate = true;
			}
		}

		// One pass more than the columns, so the loop always leaves by the break below.
		for (int i = -1; i <= maxColumns; i++) {
			int j;
			// Column header
			if (i >= 0) {
				// Holds the first column not drawn; the right arrow and the down key stay active
				// while it is below the player count.
				visibleIndex = i + firstColumn;
				if (renderWidth + 10 + (columnWidth >> 1) > screenWidth || i + firstColumn >= (aiCount + playerCount))
					break;
				label = displayNames[playerOrder[i + firstColumn]];

				if (label.startsWith(Texts.get("plr"))) {
					buf = new StringBuffer();
					buf.append(Texts.get("plr").charAt(0));
					buf.append(' ');
					buf.append(label.charAt(label.length() - 1));
					label = buf.toString();
				}

				// The current position is highlighted during play and the winner at the end.
				if ((nextState != WINNER && i + firstColumn == currentPlayer) || (nextState == WINNER && i + firstColumn == winnerIndex))
					GraphicsUtil.setFont(highlightFont);
				else
					GraphicsUtil.setFont(0);

				int labelWidth = GraphicsUtil.textWidth(null, label);
				if (shouldTruncate && label.length() > 3) {
					String truncLabel = label.substring(0, 3);
					truncLabel += ".";
					label = truncLabel;
					labelWidth = GraphicsUtil.textWidth(null, label);
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.drawString(g, label, renderWidth + 10 - (labelWidth >> 1), 2, 128);
			}

			// Rows are clipped below the header bar, so scrolled rows do not cover the names.
			g.setClip(0, textH + 4, screenWidth, screenHeight);
			int cy = textH + 6 + slideOffset;
			// When scrolling back, drawing starts at the target row one step higher, and
			// slideOffset moves it down into place.
			if (scrollPosition > playerScroll) {
				j = playerScroll;
				cy -= SCROLL_SPEED;
			} else
				j = scrollPosition;

			// Rows are 18 pixels, the last one 13; after row 5 a 64-pixel block holds the upper
			// sum, bonus and upper total.
			for (; j < 13; j++) {
				if (i < 0) {
					if (j != 12) {
						categoryButtons.setFrame(j * 3);
						categoryButtons.setPosition(renderWidth + 23 - 10, cy);
						categoryButtons.paint(g);
					} else {
						kniffelButton.setFrame(0);
						kniffelButton.setPosition(renderWidth + 23 - 15, cy);
						kniffelButton.paint(g);
					}

					// Labels
					if (j == 5) {
						GraphicsUtil.setFont(titleFont);
						String labelStart = Texts.get("usc1") + " ";
						String labelEnd = Texts.get("usc2");
						int w = GraphicsUtil.textWidth(null, labelStart);
						if (renderWidth + w + GraphicsUtil.textWidth(null, labelEnd) > 46) {
							GraphicsUtil.drawString(g, labelStart, renderWidth, cy + 17 + 1 - (fontHeight >> 1), 0);
							GraphicsUtil.drawString(g, labelEnd, renderWidth, cy + 17 + 1 + (fontHeight >> 1), 0);
						} else {
							GraphicsUtil.drawString(g, labelStart, renderWidth, cy + 17 + 1, 0);
							GraphicsUtil.drawString(g, labelEnd, renderWidth + w, cy + 17 + 1, 0);
						}

						GraphicsUtil.drawString(g, Texts.get("bon"), renderWidth, cy + 36, 0);

						labelStart = Texts.get("utot1") + " ";
						labelEnd = Texts.get("utot2");
						w = GraphicsUtil.textWidth(null, labelStart);
						if (renderWidth + w + GraphicsUtil.textWidth(null, labelEnd) > 46) {
							GraphicsUtil.drawString(g, labelStart, renderWidth, cy + 54 - (fontHeight >> 1), 0);
							GraphicsUtil.drawString(g, labelEnd, renderWidth, cy + 54 + (fontHeight >> 1), 0);
						} else {
							GraphicsUtil.drawString(g, labelStart, renderWidth, cy + 54, 0);
							GraphicsUtil.drawString(g, labelEnd, renderWidth + w, cy + 54, 0);
						}
					}

					// A double line separates the upper and lower sections.
					if (j == 6) {
						GraphicsUtil.setColor(g, 0xFFFFFF);
						GraphicsUtil.fillRect(g, 5, cy - 10 + 4, screenWidth - 10, 1);
						GraphicsUtil.fillRect(g, 5, cy - 10 + 6, screenWidth - 10, 1);
					}

				} else {
					// Score cells
					if (j == 12)
						drawScoreBox(g, renderWidth + 20 - 20, cy, i + firstColumn, j);
					else
						drawScoreBox(g, renderWidth, cy, i + firstColumn, j);

					if (j == 5) {
						drawScoreBox(g, renderWidth + 20 - 20, cy + 17 + 1 + 8 - (boxImages[1].getHeight() >> 1), i + firstColumn, 13);
						drawScoreBox(g, renderWidth + 20 - 20, cy + 36 + 8 - (boxImages[1].getHeight() >> 1), i + firstColumn, 14);
						drawScoreBox(g, renderWidth + 20 - 20, cy + 54 + 8 - (boxImages[1].getHeight() >> 1), i + firstColumn, 17);
					}
				}

				if (j == 5)
					cy += 64;

				// This advance matches the row layout that handleKey and updateGame use for scroll
				// limits.
				if (j != 12)
					cy += 18;
				else
					cy += 13;
			}

			// Bottom totals
			if (i < 0) {
				GraphicsUtil.setFont(titleFont);
				String loText = Texts.get("ltot1") + " ";
				String loNext = Texts.get("ltot2");
				int loW = GraphicsUtil.textWidth(null, loText);
				if (renderWidth + loW + GraphicsUtil.textWidth(null, loNext) > 46) {
					GraphicsUtil.drawString(g, loText, renderWidth, cy - (fontHeight >> 1), 0);
					GraphicsUtil.drawString(g, loNext, renderWidth, cy + (fontHeight >> 1), 0);
				} else {
					GraphicsUtil.drawString(g, loText, renderWidth, cy, 0);
					GraphicsUtil.drawString(g, loNext, renderWidth + loW, cy, 0);
				}
				cy += 18;

				String labelStart = Texts.get("utot1") + " ";
				String labelEnd = Texts.get("utot2");
				int w = GraphicsUtil.textWidth(null, labelStart);
				if (renderWidth + w + GraphicsUtil.textWidth(null, labelEnd) > 46) {
					GraphicsUtil.drawString(g, labelStart, renderWidth, cy - (fontHeight >> 1), 0);
					GraphicsUtil.drawString(g, labelEnd, renderWidth, cy + (fontHeight >> 1), 0);
				} else {
					GraphicsUtil.drawString(g, labelStart, renderWidth, cy, 0);
					GraphicsUtil.drawString(g, labelEnd, renderWidth + w, cy, 0);
				}

				cy += 18;
				labelStart = Texts.get("gtot1") + " ";
				labelEnd = Texts.get("gtot2");
				w = GraphicsUtil.textWidth(null, labelStart);
				if (renderWidth + w + GraphicsUtil.textWidth(null, labelEnd) > 46) {
					GraphicsUtil.drawString(g, labelStart, renderWidth, cy - (fontHeight >> 1), 0);
					GraphicsUtil.drawString(g, labelEnd, renderWidth, cy + (fontHeight >> 1), 0);
				} else {
					GraphicsUtil.drawString(g, labelStart, renderWidth, cy, 0);
					GraphicsUtil.drawString(g, labelEnd, renderWidth + w, cy, 0);
				}
			} else {
				cy += (8 - (boxImages[1].getHeight() >> 1));
				drawScoreBox(g, renderWidth + 20 - 20, cy, i + firstColumn, 16);// Lower total
				cy += 18;
				drawScoreBox(g, renderWidth + 20 - 20, cy, i + firstColumn, 17);// Upper total
				cy += 18;
				drawScoreBox(g, renderWidth + 20 - 20, cy, i + firstColumn, 15);// Grand total
			}

			// After the label column, the first player column is centred in the spare width and
			// offset so the box centre is at the column centre.
			if (i == -1)
				renderWidth += 46 + (availableWidth - maxColumns * columnWidth >> 1) + (columnWidth >> 1)
						- (boxImages[0].getWidth() >> 1);
			else
				renderWidth += columnWidth;
		}

		drawArrows(g, buttonFlags, 0x2B71B6);
	}

	private static void drawArrows(Graphics g, byte flags, int barColor) {
		// A bar colour of -1 draws only the arrows, with no bar behind them.
		if (barColor != -1 && (flags & 0xF) != 0) {
			GraphicsUtil.setColor(g, barColor);
			GraphicsUtil.fillRect(g, 0, screenHeight - 18 - 1, screenWidth, 19);
		}

		if ((flags & 1) != 0) {
			arrowSprite.setFrame(0);
			arrowSprite.setPosition((screenWidth >> 1) - 4, screenHeight - 18);
			arrowSprite.paint(g);
		}

		if ((flags & 4) != 0) {
			arrowSprite.setFrame(2);
			arrowSprite.setPosition((screenWidth >> 1) - 4, screenHeight - 9);
			arrowSprite.paint(g);
		}

		if ((flags & 8) != 0) {
			arrowSprite.setFrame(3);
			arrowSprite.setPosition((screenWidth >> 1) - 9 - 4, screenHeight - 9 - 4);
			arrowSprite.paint(g);
		}

		if ((flags & 2) != 0) {
			arrowSprite.setFrame(1);
			arrowSprite.setPosition((screenWidth >> 1) + 4, screenHeight - 9 - 4);
			arrowSprite.paint(g);
		}
	}

	// End of game: show the winner and the score
	private static void drawWinner(Graphics g) {
		int maxWidth = 0;

		String[] strings = new String[4];
		int[] lengths = new int[4];
		int i;

		int bestPlayer = 0;
		// Highest playerTotals by position; the strict > keeps the lowest position on a tie.
		for (i = 1; i < (playerCount + aiCount); i++) {
			if (playerTotals[i] > playerTotals[bestPlayer])
				bestPlayer = i;
		}
		// drawTotals reads winnerIndex to highlight the winner's column.
		winnerIndex = bestPlayer;

		strings[0] = Texts.get("gz");
		strings[1] = Texts.get("winp") + displayNames[playerOrder[bestPlayer]] + Texts.get("wins");
		strings[2] = Texts.get("tot");
		strings[3] = "" + playerTotals[bestPlayer];

		GraphicsUtil.setFont(0);
		int height = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));

		for (i = 0; i < 4; i++) {
			lengths[i] = GraphicsUtil.textWidth(null, strings[i]);
			if (lengths[i] > maxWidth)
				maxWidth = lengths[i];
		}
		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

		int bars[] = drawTopBar(g);
		int boxW = maxWidth + height;
		int barH = bars[0];
		int lowerH = screenHeight - barH - bars[1];
		int textH = height * 3;
		// With several players an extra line names the winner.
		if (playerCount + aiCount > 1)
			textH += height;

		int boxH = textH + (25 + height);
		int centerX = screenWidth >> 1;
		// Reduces to barH + (bars[1] - boxH) / 2, which centres the box in the free space between
		// the bars.
		int centerY = barH + (screenHeight - barH - lowerH - boxH >> 1);

		GraphicsUtil.setColor(g, 0xFFFFFF);
		GraphicsUtil.fillRect(g, centerX - (boxW >> 1), centerY - (height >> 1), boxW, boxH + height);
		GraphicsUtil.setColor(g, 0x6DB2DC);
		GraphicsUtil.fillRect(g, centerX - (boxW >> 1) + 1, centerY - (height >> 1) + 1, boxW - 2, boxH + height - 2);

		if (playerCount + aiCount > 1) {
			int cy;
			// A computer winner gets no congratulation line, so its text starts one line lower.
			if (playerOrder[winnerIndex] >= playerCount) {
				faceSprite.setFrame(playerFaces[playerOrder[winnerIndex]]);
				faceSprite.setPosition(centerX - 14, centerY);
				cy = centerY + (25 + height) + height;
			} else {
				faceSprite.setFrame(0);
				faceSprite.setPosition(centerX - 14, centerY);
				cy = centerY + (25 + height);
				GraphicsUtil.drawString(g, strings[0], centerX - (lengths[0] >> 1), cy, 128);
				cy += height;
			}
			faceSprite.paint(g);
			GraphicsUtil.drawString(g, strings[1], centerX - (lengths[1] >> 1), cy, 128);
			cy += height;
			GraphicsUtil.drawString(g, strings[2], centerX - (lengths[2] >> 1), cy, 128);
			cy += height;
			GraphicsUtil.setFont(highlightFont);
			GraphicsUtil.drawString(g, strings[3], centerX - (lengths[3] >> 1), cy, 128);
			return;
		}
		// Single player: show total score only
		faceSprite.setFrame(0);
		faceSprite.setPosition(centerX - 14, centerY);
		int cy = centerY + (25 + height);
		faceSprite.paint(g);

		GraphicsUtil.setColor(g, 0xFFFFFF);
		GraphicsUtil.drawString(g, strings[2], centerX - (lengths[2] >> 1), cy, 128);
		GraphicsUtil.setFont(highlightFont);
		GraphicsUtil.drawString(g, strings[3], centerX - (lengths[3] >> 1), cy + height, 128);
	}

	// Standings between turns with each player's last scored category
	private static void drawPlayerList(Graphics g) {
		GraphicsUtil.setFont(0);
		int height = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));

		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

		int bars[] = drawTopBar(g);
		int barH = bars[0] + 5;
		// Width of the last-score column, measured for a two-digit score.
		String lastThrow = Texts.get("lth") + " " + 55;

		int extraWidth = GraphicsUtil.textWidth(null, lastThrow + " ");
		int boxWidth = 0;

		for (int i = 0; i < (aiCount + playerCount); i++) {
			int width2;
			GraphicsUtil.setFont(normalFont);
			if ((width2 = GraphicsUtil.textWidth(null, displayNames[i])) > boxWidth)
				boxWidth = width2;
			if (28 > boxWidth)
				boxWidth = 28;
		}

		// Name column: widest name, at least 28, capped at a quarter of the screen, plus 6.
		if (boxWidth > (screenWidth >> 2))
			boxWidth = (screenWidth >> 2);

		boxWidth += 6;
		int frameWidth = extraWidth + boxWidth + 31;
		if (frameWidth > screenWidth - 4)
			frameWidth = screenWidth - 4;

		int frameLeft = (screenWidth >> 1) - (frameWidth >> 1);

		int allowedHeight = bars[1];
		int rowHeight = height * 3;
		// Rows of three font heights that fit between the bars. Example: 150 pixels and a 10-pixel
		// font give 5 rows.
		int availableRows = allowedHeight / rowHeight;
		if (playerCount + aiCount < availableRows)
			availableRows = playerCount + aiCount;

		int y = barH + (allowedHeight - availableRows * rowHeight >> 1) + (height >> 1);

		for (int i = 0; i < availableRows; i++) {
			int j;
			// When all players fit, they are listed in order; otherwise the list starts at
			// playerScroll and wraps around.
			if (availableRows == (playerCount + aiCount))
				j = i;
			else if ((j = i + playerScroll) >= (playerCount + aiCount))
				j -= (playerCount + aiCount);

			GraphicsUtil.setFont(normalFont);

			// The row of the player who just moved gets a light background.
			if (j == previousPlayer) {// Highlight the player who just moved
				GraphicsUtil.setColor(g, 0x6DB2DC);
				GraphicsUtil.fillRect(g, frameLeft - 1, y - (height >> 1) + 1, frameWidth + 2, rowHeight - 1);
			}

			GraphicsUtil.setColor(g, 0xFFFFFF);
			GraphicsUtil.drawRect(g, frameLeft - 2, y - (height >> 1), frameWidth + 4, rowHeight);
			String name = displayNames[playerOrder[j]];
			// Names too wide are shortened, defaults to the short form and others to three letters
			// and a dot.
			if (GraphicsUtil.textWidth(null, name) > boxWidth - 6) {
				if (name.startsWith(Texts.get("plr"))) {
					StringBuffer buf = new StringBuffer();
					buf.append(Texts.get("plr").charAt(0));
					buf.append(' ');
					buf.append(name.charAt(name.length() - 1));
					name = buf.toString();
				} else {
					String truncLabel = name.substring(0, 3);
					truncLabel += ".";
					name = truncLabel;
				}
			}
			GraphicsUtil.drawString(g, name, frameLeft + (boxWidth >> 1), y + rowHeight / 2, 133);
			faceSprite.setPosition(frameLeft + (boxWidth >> 1) - 14, y + rowHeight / 2 - 25);
			if (playerOrder[j] < playerCount)
				faceSprite.setFrame(0);
			else
				faceSprite.setFrame(playerFaces[playerOrder[j]]);
			faceSprite.paint(g);

			if (j == currentPlayer)
				GraphicsUtil.setFont(highlightFont);
			else
				GraphicsUtil.setFont(0);

			// playerTotals holds only recorded category points during play, so the upper bonus is
			// added here for display.
			int value = playerTotals[j];
			if (upperSubtotal(j) >= 63)
				value += 35;
			GraphicsUtil.drawString(g, Texts.get("tot") + " " + value, frameLeft + boxWidth, y - (height >> 1), 128);

			int rowY = y + height;
			String previousBox = Texts.get("lth");
			// Shows the last box as its button sprite, with the kniffelButton sprite for category
			// 12.
			if (lastCategory[j] != -1) {
				previousBox += " ";
				previousBox += lastScore[j];
				if (lastCategory[j] != 12) {
					categoryButtons.setFrame(lastCategory[j] * 3);
					categoryButtons.setPosition(frameLeft + frameWidth - 21, rowY + height + (height >> 1) - 17);
					categoryButtons.paint(g);
				} else {
					kniffelButton.setFrame(0);
					kniffelButton.setPosition(frameLeft + frameWidth - 31, rowY + height + (height >> 1) - 12);
					kniffelButton.paint(g);
				}
			} else {
				previousBox += " -";
			}

			GraphicsUtil.drawString(g, previousBox, frameLeft + boxWidth, rowY - 6, 128);
			y = rowY + (height << 1);
		}

		drawArrows(g, buttonFlags, -1);
	}

	// Spinning list of player names that picks who starts
	private static void drawTurnIntro(Graphics g) {
		int imgW, imgH;
		String secondLine = null;

		if (randomImage != null) {
			imgW = randomImage.getWidth();
			imgH = randomImage.getHeight();
		} else {
			imgW = 176;
			imgH = 40;
		}
		GraphicsUtil.setFont(normalFont);
		int height = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(g));

		GraphicsUtil.setFont(0);
		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		drawTopBar(g);
		g.setClip((screenWidth >> 1) - (imgW >> 1), (screenHeight >> 1) - (imgH >> 1), imgW, imgH);
		GraphicsUtil.setColor(g, 0x484848);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draws the previous, current and next positions, with the middle one highlighted; at the
		// end of the spin the middle is playerOrder[0], the starting player.
		for (int i = -1; i < 2; i++) {
			int textWidth, centerY;
			if (i == 0)
				GraphicsUtil.setFont(highlightFont);
			else
				GraphicsUtil.setFont(0);

			// Adding the count before the modulo keeps the index positive for i = -1.
			String dispName = displayNames[playerOrder[(playerCount + aiCount + i) % (aiCount + playerCount)]];
			textWidth = GraphicsUtil.textWidth(null, dispName);
			centerY = (screenHeight >> 1) + i * ((height * 3) >> 1) - height;
			GraphicsUtil.drawString(g, dispName, (screenWidth >> 1) - (textWidth >> 1), centerY, 0);
		}

		int startX = (screenWidth >> 1) - (imgW >> 1);
		int startY = (screenHeight >> 1) - (imgH >> 1);
		GraphicsUtil.drawImage(g, randomImage, startX, startY, 0);

		if (introTimer <= 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			String str;
			// An "fp1" text of a single space means the language has no prefix, so the sentence
			// starts with the name.
			if (!Texts.get("fp1").equals(" ")) {
				str = Texts.get("fp1");
				str += " ";
				str += displayNames[playerOrder[0]];
				str += " ";
				str += Texts.get("fp2");
			} else {
				str = displayNames[playerOrder[0]];
				str += " ";
				str += Texts.get("fp2");
			}

			// Lines wider than 15/16 of the screen are split as in drawNextTurnBox.
			if (GraphicsUtil.textWidth(null, str) > screenWidth - (screenWidth >> 4)) {
				int splitPoint = str.length() >> 1;
				while (splitPoint < str.length() && str.charAt(splitPoint) != ' ')
					splitPoint++;
				secondLine = str.substring(splitPoint, str.length());
				str = str.substring(0, splitPoint);
			}

			int centerY = (screenHeight >> 1) + 3 * ((height * 3) >> 1);
			GraphicsUtil.drawString(g, str, screenWidth >> 1, centerY, 5);
			if (secondLine != null)
				GraphicsUtil.drawString(g, secondLine, screenWidth >> 1, centerY + GraphicsUtil.fontHeight(null), 5);
		}
	}

	// Draws the logo and bottom bar; returns { top bar height, height left between the bars }
	private static int[] drawTopBar(Graphics drawTo) {
		int[] ret = { 0, 0 };
		// A null target only measures; updateGame uses this to count standings rows.
		if (drawTo != null) {
			GraphicsUtil.drawImage(drawTo, letterImages[0],
					(screenWidth >> 1) - (letterImages[0].getWidth() >> 1) - (arrowImage.getWidth() >> 1),
					5 + (letterImages[1].getHeight() >> 1), 0);
			GraphicsUtil.drawImage(drawTo, arrowImage,
					(screenWidth >> 1) + (letterImages[0].getWidth() >> 1) - (arrowImage.getWidth() >> 1) + 1,
					5 + (letterImages[1].getHeight() >> 1) - (arrowImage.getHeight() >> 1), 0);
		}
		// Top height: a 5-pixel margin, half the bottom image and the logo height.
		ret[0] = 5 + (letterImages[1].getHeight() >> 1) + letterImages[0].getHeight();
		if (drawTo != null)
			GraphicsUtil.drawImage(drawTo, letterImages[1], 2, screenHeight - (letterImages[1].getHeight() + 2), 0);
		// Free height: the screen minus the top height and the bottom image with its 2-pixel
		// margin.
		ret[1] = screenHeight - ret[0] - (letterImages[1].getHeight() + 2);
		return ret;
	}

	public static void paintMain(Graphics g) {
		renderScreen(g, true);
	}

	/***************************************************************************
	 * Draws the help screen, showing a wait message while it is prepared
	 **************************************************************************/
	public static void paintHelp(Graphics graphics, boolean redrawAll) {
		// The first frame draws only the wait text and the next one lays out the help text;
		// helpWaitShown serves as the toggle.
		if (needsRedraw == 1) {
			// The wait frame returns at once; the layout happens on the next call.
			if (helpWaitShown == 0) {
				helpWaitShown = 1;
				GraphicsUtil.setColor(graphics, 0x6688DD);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(graphics, 0xFFFFFF);
				String wait = Texts.get("w");
				GraphicsUtil.drawString(graphics, wait,
						(screenWidth - GraphicsUtil.textWidth(GraphicsUtil.currentFont(graphics), wait)) / 2,
						(screenHeight - GraphicsUtil.fontHeight(GraphicsUtil.currentFont(graphics))) / 2, 128);
				return;
			}
			// Lays out the help text once per opening; handleHelpKey sets needsRedraw again on
			// close.
			helpWaitShown = 0;
			needsRedraw = 0;
			lastDrawn = -1;
			helpBox.clear();
			helpBox.addLine(Texts.get("h"));
			GraphicsUtil.layoutText(helpBox, screenWidth, screenHeight);
		}
		GraphicsUtil.setColor(graphics, 0x6688DD);
		// Repaints only when the page has changed or redrawAll is set.
		if (!redrawAll && lastDrawn == helpBox.textPos) {
			// With the page unchanged, a zero-height fill draws nothing.
			graphics.fillRect(0, 0, screenWidth, 0);
			return;
		}
		// Remembers the page so later calls can skip repainting.
		lastDrawn = (byte) helpBox.textPos;
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		GraphicsUtil.setColor(graphics, 0xFFFFFF);
		helpBox.paint(graphics, true, true);
	}

	public static void handleHelpKey(int key) {
		if (KeyInput.left(key)) {
			helpBox.movePos(-1);
			return;
		}
		if (KeyInput.right(key)) {
			helpBox.movePos(1);
			return;
		}
		if (KeyInput.up(key)) {
			helpBox.pageUp();
			return;
		}
		if (KeyInput.down(key)) {
			helpBox.pageDown();
			return;
		}
		// Any key other than the four directions closes help.
		helpBox.clear();
		pauseBriefly();
		GameEngine.closeHelp();
		needsRedraw = 1;
	}

	private static void showRoundEnd() {
		boolean qualified = false;
		sound.stop();
		// A game with a typed pattern skips the high score check.
		if (patternTyped == 1) {
			GameEngine.showDialog(false, 0, 0, 1);
		} else {
			for (int i = 0; i < (playerCount + aiCount); i++) {
				// Only human positions can qualify for the table.
				if (playerOrder[i] < playerCount && GameEngine.highScores.qualifies(playerTotals[i]) != 0)
					qualified = true;
			}
		}
		// The qualifying dialog passes 110, the command that onMenuCommand answers by saving the
		// high scores.
		if (qualified)
			GameEngine.showDialog(false, 0, 110, 110);
		else if (patternTyped != 1)
			GameEngine.showDialog(false, 0, 1, 1);
		GraphicsUtil.setFont(0);
	}

	/**
	 * Format: playerCount, aiCount, tipsOn, then eight names, each a length byte followed by that
	 * many chars. Length 0 loads as null, and a read error leaves playerNames null.
	 */
	public static final void loadState(DataInputStream in) {
		StringBuffer buf = new StringBuffer();
		int x;
		byte len;
		try {
			playerCount = in.readInt();
			aiCount = in.readInt();
			// Values read before a failure keep their new values; only playerNames is reset.
			tipsOn = in.readByte();

			playerNames = new String[8];
			for (int i = 0; i < 8; i++) {
				len = in.readByte();
				// buf is emptied after each name, so one buffer serves all eight.
				if (len > 0) {
					for (x = 0; x < len; x++) {
						buf.append(in.readChar());
					}
					playerNames[i] = buf.toString();
					buf.setLength(0);
				} else {
					playerNames[i] = null;
				}
			}
		} catch (Exception e) {
			playerNames = null;
		}
	}

	public static final void saveState(DataOutputStream out) {
		try {
			out.writeInt(playerCount);
			out.writeInt(aiCount);
			out.writeByte(tipsOn);

			for (int i = 0; i < 8; i++) {
				// Default names, and seats not named since loading, are not stored so they follow
				// the language
				if (playerNames[i] != null && !playerNames[i].startsWith(defaultNameKey)) {
					// The length is stored as one byte and each char as two bytes, matching
					// readByte and readChar in loadState.
					out.writeByte(playerNames[i].length());
					out.writeChars(playerNames[i]);
				} else
					out.writeByte(0);
			}
		} catch (Exception ex) {
		}
	}

	/***************************************************************************
	 * Simple array fillers for the first five (dice) entries
	 **************************************************************************/
	private static void fillArray(int[] array, int value) {
		for (int i = 0; i < 5; i++)
			array[i] = value;
	}

	private static void setOne(int[] array, int index) {
		array[index] = 1;
	}

	private static void clearEntry(int[] array, int index) {
		array[index] = 0;
	}

	private static void fillZeros(int[] array) {
		fillArray(array, 0);
	}

	private static void fillOnes(int[] array) {
		fillArray(array, 1);
	}

	/***************************************************************************
	 * Computer player: rates every category; entries 0-4 mark the dice to reroll, entry 6 is the weight
	 **************************************************************************/
	private static void rateCategories(int player) {
		int high = -1;

		int[] localTable = new int[6];
		// Face counts of the current dice.
		for (int i = 0; i < 5; i++)
			localTable[diceValues[i] - 1]++;

		// Base weights
		for (int j = 0; j < 13; j++) {
			// Filled boxes get -99, the lowest weight; open ones start at their base weight with
			// all five dice marked for reroll.
			if (scoreTable[player][j] != -1)
				weightTable[j][6] = -99;
			else
				weightTable[j][6] = categoryWeights[j];

			fillOnes(weightTable[j]);
		}

		// Points above three of each open upper face
		int extraPossibles = 0;
		// Sum over open upper faces of (count - 3) * face, the points above three of a kind.
		// Example: four 5s give +5 and one 2 gives -4.
		for (int j = 0; j < 6; j++) {
			if (scoreTable[player][j] == -1)
				extraPossibles += (localTable[j] - 3) * (j + 1);
		}

		// Upper section
		for (int j = 0; j < 6; j++) {
			if (scoreTable[player][j] == -1) {
				// Keeps every die of the face and rerolls the rest; the weight is twice the
				// points. Example: three 6s weigh 36.
				fillZeros(weightTable[j]);
				for (int k = 0; k < 5; k++) {
					if (diceValues[k] != j + 1)
						setOne(weightTable[j], k);
				}

				weightTable[j][6] = localTable[j] * ((j + 1) * 2);

				// With the bonus already reached, 10 is added from the second roll on; otherwise
				// 35 is added when these points would reach 63.
				if (upperSubtotal(player) >= 63) {
					if (rollsUsed >= 2)
						weightTable[j][6] += 10;
				} else if ((upperSubtotal(player) + (localTable[j] * (j + 1))) >= 63)
					weightTable[j][6] += 35;

				// Fewer than three of the face costs (3 - count) * 2 + (5 - j) when the surplus
				// cannot cover the gap (one 1 costs 4 + 5 = 9); each die above three adds 2.
				if (localTable[j] < 3) {
					if (extraPossibles < ((3 - localTable[j]) * (j + 1)))
						weightTable[j][6] -= ((3 - localTable[j]) * 2) + (5 - j);
				} else if (localTable[j] > 3)
					weightTable[j][6] += (localTable[j] - 3) * 2;
			}
		}

		// With rolls left, each open pattern category gets a plan for which dice to reroll.
		if (rollsUsed < 3) {
			int topEnd;

			// Large straight
			if (scoreTable[player][10] == -1) {
				// Finds the longest run, from 5 down, with weight length * 6. Example: 2, 3, 4, 4,
				// 6 has the run 2-4, so the weight is 18.
				topEnd = 5;
				while (topEnd > 0) {
					if ((high = findRunStart(topEnd, 0, 0)) == 0) {
						topEnd--;
						continue;
					}
					weightTable[10][6] = topEnd * 6;
					fillZeros(weightTable[10]);
					// Reroll the dice that are not part of the run
					for (int j = 1; j < 7; j++) {
						if (localTable[j - 1] > 0) {
							int keep;
							// keep counts how many dice of face j to mark for reroll: every die
							// outside the run, and all but one inside it. In the example, one 4
							// and the 6 are rerolled.
							if (j >= high && j < high + topEnd)
								keep = localTable[j - 1] - 1;
							else
								keep = localTable[j - 1];
							if (keep >= 1) {
								for (int k = 0; k < 5; k++) {
									if (diceValues[k] == j) {
										setOne(weightTable[10], k);
										if (--keep == 0)
											break;
									}
								}
							}
						}
					}
					break;
				}
			}

			// Small straight
			if (scoreTable[player][9] == -1) {
				topEnd = 4;
				while (topEnd > 0) {
					if ((high = findRunStart(topEnd, 0, 0)) == 0) {
						topEnd--;
						continue;
					}
					// The same plan for the small straight, with weight length * 5.
					weightTable[9][6] = topEnd * 5;
					fillZeros(weightTable[9]);
					for (int j = 1; j < 7; j++) {
						if (localTable[j - 1] > 0) {
							int keep;
							if (j >= high && j < high + topEnd)
								keep = localTable[j - 1] - 1;
							else
								keep = localTable[j - 1];
							if (keep >= 1) {
								for (int k = 0; k < 5; k++) {
									if (diceValues[k] == j) {
										setOne(weightTable[9], k);
										if (--keep == 0)
											break;
									}
								}
							}
						}
					}
					break;
				}
			}

			// Three of a kind
			if (scoreTable[player][6] == -1) {
				// Picks the highest face seen at least twice, else at least once, with weight face
				// * count. Example: 6, 6, 3, 2, 1 weighs 12 and rerolls the last three dice.
				int count = 2;
				while (count > 0) {
					int bestFace;
					for (bestFace = 6; bestFace > 0 && localTable[bestFace - 1] < count; bestFace--) {
					}
					if (bestFace == 0) {
						count--;
						continue;
					}
					fillZeros(weightTable[6]);
					weightTable[6][6] = bestFace * count;
					for (int k = 0; k < 5; k++) {
						if (diceValues[k] != bestFace)
							setOne(weightTable[6], k);
					}
					break;
				}
			}

			// Four of a kind
			if (scoreTable[player][7] == -1) {
				// The same for four of a kind, starting from three equal dice.
				int count = 3;
				while (count > 0) {
					int bestFace;
					for (bestFace = 6; bestFace > 0 && localTable[bestFace - 1] < count; bestFace--) {
					}
					if (bestFace == 0) {
						count--;
						continue;
					}
					weightTable[7][6] = bestFace * count;
					fillZeros(weightTable[7]);
					for (int k = 0; k < 5; k++) {
						if (diceValues[k] != bestFace)
							setOne(weightTable[7], k);
					}
					break;
				}
			}

			// Kniffel
			if (scoreTable[player][12] == -1) {
				// For the five-of-a-kind box the weight is 5 * count, whatever the face.
				int count = 4;
				while (count > 0) {
					int bestFace;
					for (bestFace = 6; bestFace > 0 && localTable[bestFace - 1] < count; bestFace--) {
					}
					if (bestFace == 0) {
						count--;
						continue;
					}
					weightTable[12][6] = 5 * count;
					fillZeros(weightTable[12]);
					for (int k = 0; k < 5; k++) {
						if (diceValues[k] != bestFace)
							setOne(weightTable[12], k);
					}
					break;
				}
			}

			// Full house: keep up to three of the best face and of a second face
			if (scoreTable[player][8] == -1) {
				// Looks for the biggest group, then a second face with as many or fewer dice.
				// Example: 5, 5, 2, 2, 1 gives sb 2 and mid 2, so the weight is (48 + 72) / 6 = 20
				// and only the 1 is rerolled.
				for (int sb = 4; sb > 0; sb--) {
					int best;
					if ((best = findNOfAKind(sb, 0)) != 0) {
						int mid;
						for (mid = sb; mid > 0 && (high = findNOfAKind(mid, best)) <= 0; mid--) {
						}
						if (mid != 0) {
							fillOnes(weightTable[8]);
							if (sb > 3)
								sb = 3;
							weightTable[8][6] = (sb * 24 + mid * 36) / 6;

							// Up to three dice of each chosen face are kept; a larger group loses
							// its fourth die to a reroll.
							int k2 = 0;
							for (int k = 0; k < 5; k++) {
								if (diceValues[k] == best && k2 < 3) {
									clearEntry(weightTable[8], k);
									k2++;
								}
							}

							k2 = 0;
							for (int k = 0; k < 5; k++) {
								if (diceValues[k] == high && k2 < 3) {
									clearEntry(weightTable[8], k);
									k2++;
								}
							}
							break;
						}
					}
				}
			}
		}

		// Small straight present: reroll one spare die
		if (scoreTable[player][9] == -1 && findRunStart(4, 0, 0) != 0) {
			// A small straight already showing weighs 30, and the first die that is a duplicate or
			// outside the run is marked for reroll. Example: 1, 2, 3, 4, 4 rerolls the first 4.
			int runStart = findRunStart(4, 0, 0);
			for (int k = 0; k < 5; k++) {
				if (localTable[diceValues[k] - 1] > 1 || diceValues[k] < runStart || diceValues[k] > runStart + 3) {
					setOne(weightTable[9], k);
					break;
				}
			}
			weightTable[9][6] = 30;
		}

		// Large straight present
		if (scoreTable[player][10] == -1 && findRunStart(5, 0, 0) != 0) {
			// A large straight already showing weighs 40, and all dice are kept.
			weightTable[10][6] = 40;
			fillZeros(weightTable[10]);
		}

		// Chance
		if (scoreTable[player][11] == -1 && rollsUsed >= 2) {
			// Chance is rated from the second roll on: the dice sum, halved below 20, with dice
			// under 4 rerolled.
			weightTable[11][6] = sumDice();
			if (weightTable[11][6] < 20)
				weightTable[11][6] /= 2;

			fillZeros(weightTable[11]);
			for (int k = 0; k < 5; k++) {
				if (diceValues[k] < 4)
					setOne(weightTable[11], k);
			}
		}

		int addr;
		// Full house present
		if (scoreTable[player][8] == -1 && (addr = findNOfAKind(3, 0)) != 0 && findNOfAKind(2, addr) != 0) {
			// Finished patterns override the plans above: a full house weighs 25, three of a kind
			// the sum, and four of a kind the sum plus 1, so it outranks three of a kind on the
			// same dice.
			weightTable[8][6] = 25;
			fillZeros(weightTable[8]);
		}
		// Three of a kind present
		if (scoreTable[player][6] == -1 && (addr = findNOfAKind(3, 0)) != 0) {
			weightTable[6][6] = sumDice();
			fillZeros(weightTable[6]);
			for (int j = 0; j < 5; j++)
				if (addr != diceValues[j])
					setOne(weightTable[6], j);
		}
		// Four of a kind present
		if (scoreTable[player][7] == -1 && (addr = findNOfAKind(4, 0)) != 0) {
			weightTable[7][6] = sumDice() + 1;
			fillZeros(weightTable[7]);
			for (int j = 0; j < 5; j++)
				if (addr != diceValues[j])
					setOne(weightTable[7], j);
		}

		// Kniffel present
		if (findNOfAKind(5, 0) != 0) {
			// Five equal dice weigh 150 while the box is open; a filled box gets -99 and the
			// method returns.
			if (scoreTable[player][12] != -1) {
				weightTable[12][6] = -99;
				return;
			}
			weightTable[12][6] = 150;
		}
	}

	/***************************************************************************
	 * Picks the category with the highest weight as the goal of this turn
	 **************************************************************************/
	private static void chooseBestCategory(int player) {
		rateCategories(player);

		int index = 0;
		int newBest, max = -99;
		// Scanning down with >= lets the lower index win a tie. Example: categories 6 and 11 both
		// at 20 choose 6; when every weight is -99, category 0 is chosen.
		for (int i = 12; i >= 0; i--) {
			if ((newBest = weightTable[i][6]) >= max) {
				max = newBest;
				index = i;
			}
		}

		bestCategory = index;
	}

	// Rates again and scores the best category
	private static void autoScoreBest(int player) {
		rateCategories(player);
		int index = 0, max = -99, newBest;

		// The box with the best weight is scored even when it does not fit; a lower box then gets
		// 0.
		for (int i = 12; i >= 0; i--) {
			if ((newBest = weightTable[i][6]) >= max) {
				max = newBest;
				index = i;
			}
		}

		recordScore(player, index);
	}

	private static void stepAutoTurn(int player) {

		// Acts once rollTimer reaches zero; between steps the dice area is redrawn.
		if (--rollTimer > 0)
			return;

		rollTimer = 6;
		redrawFlags |= 1;

		// After a roll, the goal category is chosen once, before any die is held.
		if (autoStep < 0) {
			autoStep = 0;
			if (rollsUsed != 0)
				chooseBestCategory(player);

			rollTimer = rollTimer / 3;

			return;
		}

		// Hold the dice one by one
		if (autoStep < 5) {
			// A 0 in the goal row means keep, so that die is held; a 1 releases it for the next
			// roll.
			setDieHeld(autoStep, weightTable[bestCategory][autoStep] == 0);
			autoStep++;
			rollTimer = rollTimer / 3;
			// Checked once all five dice are set. With everything held or no rolls left, the cursor
			// moves to the chosen box so its tooltip shows before scoring.
			if (autoStep == 5 && (allHeld() || rollsUsed >= 3)) {
				cursorCell = 12 + bestCategory;
				tooltipTimer = 10;
				rollTimer = 6;
				return;
			}
		} else {
			autoStep = -1;

			// Scores when every die is held or three rolls are used; otherwise it rolls again and
			// the cycle restarts at -1.
			if (allHeld() || rollsUsed >= 3) {
				autoScoreBest(player);
				return;
			}
			nextState = ROLL_DICE;
			changeState(ANIMATE_DICE);
		}
	}

	private static boolean allHeld() {
		boolean states = true;

		for (int i = 0; i < 5; i++) {
			if (!diceHeld[i])
				states = false;
		}

		return states;
	}

	/***************************************************************************
	 * Start face of a run of the given length, skipping excluded starts; 0 if none
	 **************************************************************************/
	private static int findRunStart(int length, int excludeStart, int excludeLength) {
		int[] localTable = new int[6];
		int i, j;
		for (i = 0; i < 5; i++)
			localTable[diceValues[i] - 1]++;

		// With excludeLength 0 no start is skipped, and every call here passes 0, 0.
		for (i = 1; i < 7; i++) {
			if ((i >= excludeStart && (i < (excludeStart + excludeLength))))
				continue;
			// Counts consecutive present faces from i, stopping at face 6. Example: 2, 3, 4, 5, 5
			// with length 4 returns 2.
			for (j = 0; j < length && i - 1 + j <= 5 && localTable[i - 1 + j] != 0; j++) {
			}
			if (j == length) {
				return i;
			}
		}
		return 0;
	}

	/***************************************************************************
	 * Face that appears at least the required number of times, ignoring one face; 0 if none
	 **************************************************************************/
	private static int findNOfAKind(int required, int exclusion) {
		int[] localTable = new int[6];

		int i;
		for (i = 0; i < 5; i++)
			localTable[diceValues[i] - 1]++;

		// Returns the face of the first die, in dice order, whose face count meets required. Since
		// faces are 1 to 6, an exclusion of 0 skips nothing. Example: 2, 5, 5, 2, 2 with required
		// 2 returns 2.
		for (i = 0; i < 5; i++) {
			if (diceValues[i] != exclusion && localTable[diceValues[i] - 1] >= required) {
				return diceValues[i];
			}
		}

		return 0;
	}

	private static int sumDice() {
		int r = 0;
		for (int i = 0; i < 5; i++)
			r += diceValues[i];
		return r;
	}

	private static int upperSubtotal(int player) {
		int a = 0;
		// Open cells (-1) are skipped, so the sum covers only filled boxes.
		for (int j = 0; j < 6; j++) {
			if (scoreTable[player][j] != -1)
				a += scoreTable[player][j];
		}
		return a;
	}

	private static int lowerSubtotal(int player) {
		int b = 0;
		for (int j = 6; j < 13; j++) {
			if (scoreTable[player][j] != -1)
				b += scoreTable[player][j];
		}
		return b;
	}

	private static void recordScore(int player, int category) {
		cursorCell = (12 + category);
		tooltipTimer = 10;

		// Lower categories that don't fit score zero
		if (category > 5 && categoryFlags[category] != 1) {
			scoreTable[player][category] = 0;
			lastScore[player] = 0;
		} else {
			scoreTable[player][category] = categoryScores[category];
			playerTotals[player] += categoryScores[category];
			lastScore[player] = categoryScores[category];
			// With five equal dice, an upper box chosen while the five-of-a-kind box already holds
			// points adds 50 to that box. Example: a box at 50 and five 3s in threes give 15
			// points and a box of 100.
			if (bonusFlag && category <= 5 && scoreTable[player][12] > 0) {
				scoreTable[player][12] += 50;
				playerTotals[player] += 50;
				lastScore[player] += 50;
			}
		}
		lastCategory[player] = category;

		// The box turns plain at once; the next turn's markFilledCategories then keeps it at 0.
		categoryFlags[category] = 0;

		resetTurnState();

		// Entering INIT prepares the next turn; a single player skips the standings there.
		nextState = INIT;
		changeState(DELAY);
	}

	private static void syncPlayerNames() {
		// Detect changed language
		if (lastLanguage != Texts.language()) {
			// The body runs when Texts.language() returns a reference other than the stored one.
			lastLanguage = Texts.language();
			if (playerNames != null) {// Translate names the user hasn't changed
				for (int i = 0; i < 8; i++) {
					// Missing and default names become the "plr" text plus the seat number, for
					// example seat index 2 gives the number 3.
					if (playerNames[i] == null || playerNames[i].startsWith(defaultNameKey)) {
						StringBuffer buf = new StringBuffer();

						buf.append(Texts.get("plr"));
						buf.append(' ');
						buf.append(i + 1);

						playerNames[i] = buf.toString();
					}
				}
			}

			if (displayNames != null) {
				for (int i = 0; i < 8; i++) {
					if (displayNames[i] != null && displayNames[i].startsWith(defaultNameKey)) {
						StringBuffer buf = new StringBuffer();

						buf.append(Texts.get("plr"));
						buf.append(' ');
						// Display names keep their last character, the seat number, behind the new
						// prefix.
						buf.append(displayNames[i].charAt(displayNames[i].length() - 1));

						displayNames[i] = buf.toString();
					}
				}
			}

			// The key is updated only after both loops, because they must match names against the
			// old prefix.
			defaultNameKey = Texts.get("plr");
			loadLocalizedButtons();
		}
	}

	public static int onMenuCommand(int currentMenu, int command) {
		switch (command) {
		case 2:
		case 4:
			syncPlayerNames();
			GameEngine.refreshMenu();
			return 2;
		case 55:
			syncPlayerNames();
			// -1 entries bracket the list, and updateMenuCount counts only the entries that are
			// not negative.
			GameEngine.menuItems = new byte[] { -1, 58, 56, 57, 1, -1 };
			updateMenuCount();
			return 55;
		case 56:
		case 57:
			return currentMenu;
		case 58: {
			if (playerNames == null)
				playerNames = new String[8];
			for (int i = 0; i < 8; i++) {
				if (playerNames[i] == null) {
					StringBuffer buf = new StringBuffer();
					buf.append(Texts.get("plr"));
					buf.append(' ');
					buf.append(i + 1);
					playerNames[i] = buf.toString();
				}
			}
			// Name entries for each human player
			GameEngine.menuItems = new byte[playerCount + 5];
			// Layout: -1, 2, 80, one entry 90 + i per human, 55, -1. Example with two humans: -1,
			// 2, 80, 90, 91, 55, -1.
			GameEngine.menuItems[playerCount + 4] = -1;
			GameEngine.menuItems[0] = -1;
			GameEngine.menuItems[1] = 2;
			GameEngine.menuItems[2] = 80;
			GameEngine.menuItems[playerCount + 3] = 55;
			for (int i = 0; i < playerCount; i++) {
				GameEngine.menuItems[i + 3] = (byte) (90 + i);
			}

			updateMenuCount();
			GameEngine.menuCursor = 1;
			return 58;
		}
		case 59:
			if (tipsOn == 1)
				tipsOn = 0;
			else
				tipsOn = 1;
			GameEngine.refreshMenu();
			return currentMenu;
		case 60:
			GameEngine.menuItems = new byte[] { -1, 10, 15, 59, 12, 1, -1 };
			updateMenuCount();
			return 60;
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
			// The first fire on a name starts spelling with nameFresh set, so the first typed key
			// replaces the old name.
			if (nameMode == NORMAL) {
				nameFresh = true;
				nameEditIndex = command;
				setEditName(playerNames[command - 90]);
				nameMode = SPELLING;
			}
			return currentMenu;
		case 110:
			// Save the human players' high scores
			for (int i = 0; i < (playerCount + aiCount); i++) {
				if (GameEngine.highScores.qualifies(playerTotals[i]) != 0 && playerOrder[i] < playerCount) {
					highScores.add(displayNames[playerOrder[i]], playerTotals[i]);
				}
			}
			highScores.save();
			return 40;
		default:
			return 1;
		}
	}

	private static void updateMenuCount() {
		GameEngine.menuItemCount = 0;

		// Counts the entries that are not negative and puts the cursor on entry 1.
		for (int i = 0; i < GameEngine.menuItems.length; i++) {
			if (GameEngine.menuItems[i] >= 0)
				GameEngine.menuItemCount++;
		}
		GameEngine.menuCursor = 1;
	}

	public static int handleMenuInput(int key, int currentMenu) {

		switch (currentMenu) {
		case 55:
			// The player count cycles 1 to 8, and the computer count is then lowered until the sum
			// is 8 or less. Example: 5 humans and 3 computers become 6 and 2. The computer count
			// cycles from 0 to 8 minus the humans.
			if (GameEngine.menuItems[GameEngine.menuCursor] == 56) {
				if (KeyInput.up(key)) {
					if (--playerCount < 1)
						playerCount = 8;
				} else if (KeyInput.down(key) && ++playerCount > 8)
					playerCount = 1;
				// Keep the total at eight
				while (aiCount > (8 - playerCount))
					aiCount--;
			} else if (GameEngine.menuItems[GameEngine.menuCursor] == 57) {
				if (KeyInput.up(key)) {
					if (--aiCount < 0)
						aiCount = 8 - playerCount;
				} else if (KeyInput.down(key) && ++aiCount > 8 - playerCount)
					aiCount = 0;
			}
			GameEngine.handleMenu(key, GameEngine.menuItems, (byte) 0);
			break;
		case 58:
			if (nameMode == SPELLING) {
				// Key 53 always types; otherwise fire, cancel or key 35 (the # key in MIDP
				// numbering) end spelling, and any other key types.
				if (!KeyInput.fire(key) && !KeyInput.cancel(key) && key != 35 || key == 53) {
					typeNameKey(key);
					break;
				}
				// An empty result keeps the previous name.
				String commit = commitName();
				if (commit.length() > 0)
					playerNames[nameEditIndex - 90] = commit;
				nameMode = NORMAL;
				break;
			}
			if (GameEngine.menuCursor == 3 && KeyInput.left(key))
				GameEngine.menuCursor--;
			GameEngine.handleMenu(key, GameEngine.menuItems, (byte) 0);
			if (GameEngine.menuCursor == 2)
				GameEngine.handleMenu(56, GameEngine.menuItems, (byte) 0);
			break;
		default:
			GameEngine.handleMenu(key, GameEngine.menuItems, (byte) 0);
			break;
		}
		return -1;
	}

	// Animated dice background of the menus
	private static void drawMenuBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		bgOffset[0] += bgSpeed[0];
		bgOffset[1] += bgSpeed[1];

		// Layer 0 slows towards the edges: x speed is 6 at the centre, falling with distance, and
		// keeps its direction through bgSpeed / |bgSpeed|. Example: width 176 gives a range of 85,
		// and an offset of 42 gives 6 - 49 * 6 / 100 = 4.
		if (bgOffset[0] != 0) {
			// Past the range the magnitude turns negative and so reverses the movement; a zero
			// speed is replaced by 1 towards the centre.
			bgSpeed[0] = (6 - Math.abs(bgOffset[0] * 100) / ((screenWidth >> 1) - 3) * 6 / 100) * (bgSpeed[0] / Math.abs(bgSpeed[0]));
			if (bgSpeed[0] == 0)
				bgSpeed[0] = Math.abs(bgOffset[0]) / bgOffset[0] * -1;

			// The y speed works the same with a peak of 3 around a quarter of the screen height.
			bgSpeed[1] = (3 - Math.abs((bgOffset[1] - (screenHeight >> 2)) * 100) / ((screenHeight >> 1) - (screenHeight >> 2) - 3) * 3 / 100)
					* (bgSpeed[1] / Math.abs(bgSpeed[1]));
			if (bgSpeed[1] == 0)
				bgSpeed[1] = Math.abs(bgOffset[1] - (screenHeight >> 2)) / (bgOffset[1] - (screenHeight >> 2)) * -1;
		}

		// Farther layers move slower
		for (int i = 1; i < 3; i++) {
			// Layers 1 and 2 move at 1/2 and 1/3 of layer 0.
			bgOffset[i * 2 + 0] = bgOffset[0] / (i + 1);
			bgOffset[i * 2 + 1] = bgOffset[1] / (i + 1);
		}

		GraphicsUtil.setColor(g, 0x2B71B6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

		for (int i = 7; i >= 0; i--) {
			int index;
			// Dice 7 to 4 use image 2 and layer 2, dice 3 to 1 image 1, and die 0 image 0; drawing
			// from 7 down paints the nearest die last.
			if (i > 3) {
				index = 2;
			} else if (i > 0) {
				index = 1;
			} else {
				index = 0;
			}
			int cy = dicePositions[i * 2 + 1] + bgOffset[index * 2 + 1] - (diceImages[index].getHeight() >> 1);
			GraphicsUtil.drawImage(g, diceImages[index], dicePositions[i * 2 + 0] + bgOffset[index * 2 + 0] - (diceImages[index].getWidth() >> 1), cy, 0);
		}
		drawTopBar(g);
	}

	public static boolean drawMenuScreen(Graphics g) {
		GraphicsUtil.setFont(0);
		// The menu list fills the space between the logo and the bottom bar, minus half a bar
		// height.
		GameEngine.drawMenuList(g, GameEngine.menuItems, 0, letterImages[1].getHeight() + letterImages[0].getHeight(), screenWidth,
				screenHeight - (letterImages[1].getHeight() + letterImages[0].getHeight()) - letterImages[1].getHeight() * 3 / 2, 1, 0xFFFFFF,
				0xFFFFFF, GameEngine.menuItemCount);
		return true;
	}

	public static String getMenuLabel(int command, int currentMenu) {
		String label;
		StringBuffer buf;
		switch (command) {
		case 1:
			label = Texts.get("mba");
			break;
		case 2:
			label = Texts.get("mst");
			break;
		case 10:
			buf = new StringBuffer(Texts.get("mso"));
			buf.append(" ");
			buf.append(GameEngine.soundOff == 1 ? Texts.get("off") : Texts.get("on"));
			label = buf.toString();
			break;
		case 12:
			label = Texts.get("mla");
			break;
		case 15:
			label = Texts.get("mvi") + " " + (GameEngine.vibrationOff == 1 ? Texts.get("off") : Texts.get("on"));
			break;
		case 55:
			if (currentMenu == 1)
				label = Texts.get("pl");
			else
				label = Texts.get("mba");
			break;
		case 56:
			label = "< " + Texts.get("plrs") + " " + playerCount + " >";
			break;
		case 57:
			label = "< " + Texts.get("ais") + " " + aiCount + " >";
			break;
		case 58:
			label = Texts.get("mre");
			break;
		case 59:
			buf = new StringBuffer(Texts.get("tip"));
			buf.append(" ");
			buf.append(tipsOn == 0 ? Texts.get("off") : Texts.get("on"));
			label = buf.toString();
			break;
		case 60:
			label = Texts.get("opt");
			break;
		case 80:
			label = Texts.get("pln");
			break;
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
			// While spelling, the edited entry shows the live text; building the label also drives
			// the cursor timers.
			if (nameMode == SPELLING && command == nameEditIndex)
				label = currentNameWithCursor();
			else
				label = playerNames[command - 90];
			break;
		default:
			label = "G";
		}
		return label;
	}

	// Commits a pending multitap character after a delay and blinks the cursor
	private static String currentNameWithCursor() {
		// When the delay runs out, the pending letter is committed if fewer than 9 characters are
		// typed, and the cursor returns to "|".
		if (cursorDelay == 0) {
			if (cursorChar != "|" && typedName.length() < 9) {
				typedName += cursorChar;
				cursorChar = "|";
				repeatCount = 0;
				lastKey = -1;
			}
		} else
			cursorDelay--;
		// Blinks over an 11-frame cycle; on frames with blinkTimer at or below 5 the bare cursor
		// is drawn as a space.
		if (--blinkTimer < 0)
			blinkTimer = 10;
		if (blinkTimer <= 5 && cursorChar == "|")
			return typedName + " ";
		return typedName + cursorChar;
	}

	// Drops the pending character, or the last typed one
	private static String deleteLastChar() {
		// The pending letter is dropped first; only when none is pending is the last typed
		// character removed.
		if (cursorChar != "|")
			cursorChar = "|";
		else {
			String nextName = "";
			for (int i = 0; i < typedName.length() - 1; i++)
				nextName += typedName.charAt(i);
			typedName = nextName;
		}
		repeatCount = 0;
		lastKey = -1;

		return typedName + cursorChar;
	}

	// Appends a pending multitap character and returns the final name
	private static String commitName() {
		if (cursorChar != "|")
			typedName += cursorChar;
		return typedName;
	}

	private static void setEditName(String name) {
		// A name of ten or more characters gets no cursor mark.
		if (name.length() < 10)
			cursorChar = "|";
		else
			cursorChar = "";
		typedName = name;
	}

	private static String typeNameKey(int key) {
		// The first key of an edit clears the old name.
		if (nameFresh) {
			typedName = "";
			cursorChar = "|";
			nameFresh = false;
		}
		int keyIndex;

		// keyIndex ends at keyCodes.length when the key is not a letter key.
		for (keyIndex = 0; keyIndex < keyCodes.length; keyIndex++) {
			if (key == keyCodes[keyIndex])
				break;
		}
		// Any other key deletes
		if (keyIndex == keyCodes.length) {
			deleteLastChar();
			return typedName + cursorChar;
		}

		// Same key again cycles the letter, another key commits the pending one
		if (lastKey == key)
			repeatCount++;
		else {
			// A different key commits the pending letter, within the 9-character limit, and
			// restarts the cycle.
			repeatCount = 0;
			if (cursorChar != "|" && typedName.length() < 9)
				typedName += cursorChar;
		}
		// Repeats step through the key's letters and wrap. Example: key 50 pressed twice gives
		// "b", the seventh press "a" again.
		cursorChar = String.valueOf(keyLetters[keyIndex].charAt(repeatCount % keyLetters[keyIndex].length()));
		// The letter is committed 15 label frames later unless another key arrives first.
		cursorDelay = 15;
		lastKey = key;
		return typedName + cursorChar;
	}
}
