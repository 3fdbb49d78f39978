import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's full-screen canvas and its loop. It shows the menus, the game, help, the high-score
 * table and the end dialog; DiceGame draws them and plays, this class routes keys and menu
 * commands. Keys are handled on the event thread and frames on the loop's own thread, one at a
 * time.
 */
public class GameEngine extends GameCanvas implements Runnable {
	/** Set by Init while the host has paused the MIDlet: nothing is updated or drawn. */
	public static boolean paused;
	/** Set by Init on a resume: the next frame redraws the whole screen. */
	public static boolean redrawAll;

	public static HighScoreTable highScores;
	public static Settings settings;
	public static SoundPlayer sound;
	public static Texts texts;
	public static xTextBox helpBox;

	/** Command ids of the menu shown, with -1 at both ends; menuCursor indexes it. */
	public static byte[] menuItems;
	public static byte menuItemCount;
	public static int menuCursor;
	public static int soundOff, vibrationOff;

	// Menus and entries of the engine's own; the other ids are DiceGame's
	private static final int MAIN_MENU = 1, START_GAME = 2, CONTINUE = 5, QUIT_GAME = 6, GAME_MENU = 7, SOUND = 10, LANGUAGES = 12,
			VIBRATION = 15, HELP = 20, EXIT = 30, HIGH_SCORES = 40, OPTIONS = 60, LANGUAGE = 70;
	private static final byte[] MAIN_ITEMS = { -1, 55, OPTIONS, HELP, HIGH_SCORES, EXIT, -1 };

	// Screens
	private static final int MENU = 0, GAME = 1, HELP_SCREEN = 2, SCORES = 3, DIALOG = 4;

	private static final int FRAME_TIME = 50;

	private static Init midlet;
	private static int screen, currentMenu;
	private static int dialogLeft, dialogRight;

	private boolean running = true;

	public GameEngine(Init midlet, Display display) {
		super(false);
		GameEngine.midlet = midlet;
		setFullScreenMode(true);
		KeyInput.canvas = this;
		KeyInput.state = 0;
		paused = false;
		redrawAll = false;

		ACE storage = new ACE();
		settings = new Settings(display, storage);
		texts = new Texts(settings.language);
		highScores = new HighScoreTable(storage);
		sound = new SoundPlayer();
		helpBox = new xTextBox(storage);

		DiceGame.setScreenSize(getWidth(), getHeight());
		DiceGame.loadResources();
		if (highScores.count == 0)
			DiceGame.addDefaultHighScores();
		showMainMenu();

		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Ends the loop and keeps the settings; Init calls it when the MIDlet is destroyed.
	 */
	public void stop() {
		synchronized (GameEngine.class) {
			running = false;
			sound.stop();
			settings.save();
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				synchronized (GameEngine.class) {
					if (running)
						paintScreen(getGraphics());
				}
				flushGraphics();
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	private void paintScreen(Graphics g) {
		switch (screen) {
		case MENU:
			DiceGame.paintBackground(g);
			DiceGame.drawMenuScreen(g);
			break;
		case GAME:
			DiceGame.updateGame();
			DiceGame.renderScreen(g, redrawAll);
			break;
		case HELP_SCREEN:
			DiceGame.paintHelp(g, redrawAll);
			break;
		case SCORES:
			DiceGame.paintBackground(g);
			drawHighScores(g);
			break;
		case DIALOG:
			if (redrawAll)
				DiceGame.paintMain(g);
			drawDialog(g);
			break;
		}
		redrawAll = false;
	}

	protected void keyPressed(int key) {
		// Keys without a code of their own on this phone
		if (key == 0)
			return;
		synchronized (GameEngine.class) {
			if (!running)
				return;
			KeyInput.state = key;
			switch (screen) {
			case MENU:
				DiceGame.handleMenuInput(key, currentMenu);
				break;
			case GAME:
				if (key == KeyInput.softLeft || key == KeyInput.softRight)
					showMenu(GAME_MENU, new byte[] { -1, CONTINUE, QUIT_GAME, -1 });
				else
					DiceGame.handleKey(key);
				break;
			case HELP_SCREEN:
				DiceGame.handleHelpKey(key);
				break;
			case SCORES:
				showMainMenu();
				break;
			case DIALOG:
				if (key == KeyInput.softLeft || key == KeyInput.softRight) {
					DiceGame.exitGame();
					show(DiceGame.onMenuCommand(currentMenu, key == KeyInput.softLeft ? dialogLeft : dialogRight));
				}
				break;
			}
		}
	}

	/**
	 * A key held down acts again. MicroEmulator also reports a key's first press as a repeat
	 * when its last press went to the screen before.
	 */
	protected void keyRepeated(int key) {
		keyPressed(key);
	}

	protected void keyReleased(int key) {
		KeyInput.state = 0;
	}

	private static void showMenu(int id, byte[] items) {
		currentMenu = id;
		menuItems = items;
		menuItemCount = (byte) (items.length - 2);
		menuCursor = 1;
		screen = MENU;
	}

	private static void showMainMenu() {
		showMenu(MAIN_MENU, MAIN_ITEMS);
	}

	/**
	 * Acts on the screen that DiceGame.onMenuCommand asks for.
	 */
	private static void show(int next) {
		if (next == MAIN_MENU)
			showMainMenu();
		else if (next == START_GAME) {
			// Keeps the players just set up
			settings.save();
			DiceGame.startNewGame();
			screen = GAME;
		} else if (next == HIGH_SCORES)
			screen = SCORES;
		else {
			// DiceGame has built the menu's entries
			currentMenu = next;
			screen = MENU;
		}
	}

	/**
	 * Runs the chosen menu entry: the engine's own here, the others through DiceGame.
	 */
	private static void select(int command) {
		switch (command) {
		case SOUND:
			soundOff ^= 1;
			sound.stop();
			settings.save();
			return;
		case VIBRATION:
			vibrationOff ^= 1;
			settings.save();
			return;
		case LANGUAGES:
			byte[] items = new byte[Texts.LANGUAGES.length + 2];
			items[0] = items[items.length - 1] = -1;
			for (int i = 0; i < Texts.LANGUAGES.length; i++)
				items[i + 1] = (byte) (LANGUAGE + i);
			showMenu(LANGUAGES, items);
			return;
		case HELP:
			screen = HELP_SCREEN;
			return;
		case HIGH_SCORES:
			screen = SCORES;
			return;
		case EXIT:
			midlet.destroyApp(true);
			return;
		case CONTINUE:
			DiceGame.onResume();
			screen = GAME;
			redrawAll = true;
			return;
		case QUIT_GAME:
			DiceGame.exitGame();
			showMainMenu();
			return;
		}
		if (isLanguage(command)) {
			texts = new Texts(Texts.LANGUAGES[command - LANGUAGE]);
			settings.save();
			command = OPTIONS;
		}
		show(DiceGame.onMenuCommand(currentMenu, command));
	}

	private static boolean isLanguage(int command) {
		return command >= LANGUAGE && command < LANGUAGE + Texts.LANGUAGES.length;
	}

	private static String label(int command) {
		switch (command) {
		case CONTINUE:
			return Texts.get("cont");
		case QUIT_GAME:
			return Texts.get("mmn");
		case HELP:
			return Texts.get("hlp");
		case EXIT:
			return Texts.get("ex");
		case HIGH_SCORES:
			return Texts.get("hs");
		}
		if (isLanguage(command))
			return Texts.get("lang" + (command - LANGUAGE));
		return DiceGame.getMenuLabel(command, currentMenu);
	}

	/**
	 * Moves the cursor on left and right, wrapping at the ends, and runs the entry under it on
	 * fire. DiceGame passes 0 as mode.
	 */
	public static void handleMenu(int key, byte[] items, byte mode) {
		if (KeyInput.left(key)) {
			if (items[--menuCursor] < 0)
				menuCursor = items.length - 2;
		} else if (KeyInput.right(key)) {
			if (items[++menuCursor] < 0)
				menuCursor = 1;
		} else if (KeyInput.fire(key))
			select(items[menuCursor]);
	}

	/**
	 * Draws count entries of items in the box x, y, w, h, centred when align is 1, with the
	 * entry under the cursor highlighted and framed in selectedColor. When not all fit, the rows
	 * follow the cursor and arrows in color show that more lie above or below.
	 */
	public static void drawMenuList(Graphics g, byte[] items, int x, int y, int w, int h, int align, int color, int selectedColor,
			int count) {
		int rowHeight = GraphicsUtil.fontHeight(null) + 4;
		int rows = h / rowHeight;
		int first = 0;
		if (count > rows) {
			first = menuCursor - 1 - rows / 2;
			if (first > count - rows)
				first = count - rows;
			if (first < 0)
				first = 0;
		} else
			rows = count;
		int top = y + (h - rows * rowHeight) / 2;

		for (int i = first; i < first + rows; i++) {
			String text = label(items[i + 1]);
			int rowY = top + (i - first) * rowHeight;
			GraphicsUtil.setFont(i + 1 == menuCursor ? 1 : 0);
			int width = GraphicsUtil.textWidth(null, text);
			int textX = align == 1 ? x + (w - width) / 2 : x + 4;
			if (i + 1 == menuCursor) {
				g.setColor(selectedColor);
				g.drawRect(textX - 4, rowY, width + 7, rowHeight - 1);
			}
			GraphicsUtil.drawString(g, text, textX, rowY + 2, 128);
		}
		GraphicsUtil.setFont(0);

		g.setColor(color);
		int middle = x + w / 2;
		if (first > 0)
			g.fillTriangle(middle - 4, top - 2, middle + 4, top - 2, middle, top - 6);
		if (first + rows < count)
			g.fillTriangle(middle - 4, top + rows * rowHeight + 2, middle + 4, top + rows * rowHeight + 2, middle, top + rows * rowHeight + 6);
	}

	/**
	 * Menus are drawn anew every frame, so changed labels show at once.
	 */
	public static void refreshMenu() {
	}

	/**
	 * Shows a message box over the last game screen; the left and right soft keys end the game
	 * and run leftCommand or rightCommand through DiceGame.onMenuCommand. DiceGame asks for no
	 * question (false) and message 0, the end of the game.
	 */
	public static void showDialog(boolean question, int message, int leftCommand, int rightCommand) {
		dialogLeft = leftCommand;
		dialogRight = rightCommand;
		screen = DIALOG;
	}

	private void drawDialog(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		GraphicsUtil.setFont(0);
		int lineHeight = GraphicsUtil.fontHeight(null);
		String text = Texts.get("end");
		int boxWidth = GraphicsUtil.textWidth(null, text) + 2 * lineHeight;
		int boxHeight = 3 * lineHeight;
		g.setColor(0xFFFFFF);
		g.fillRect((w - boxWidth) / 2 - 1, (h - boxHeight) / 2 - 1, boxWidth + 2, boxHeight + 2);
		g.setColor(0x6DB2DC);
		g.fillRect((w - boxWidth) / 2, (h - boxHeight) / 2, boxWidth, boxHeight);
		GraphicsUtil.drawString(g, text, w / 2, (h - lineHeight) / 2, 133);

		String ok = Texts.get("ok");
		g.setColor(0x2B71B6);
		g.fillRect(0, h - lineHeight - 4, w, lineHeight + 4);
		GraphicsUtil.drawString(g, ok, 2, h - lineHeight - 2, 128);
		GraphicsUtil.drawString(g, ok, w - 2 - GraphicsUtil.textWidth(null, ok), h - lineHeight - 2, 128);
	}

	private void drawHighScores(Graphics g) {
		int w = getWidth();
		int y = DiceGame.letterImages[0].getHeight() + DiceGame.letterImages[1].getHeight();
		int rowHeight = GraphicsUtil.fontHeight(null) + 2;
		GraphicsUtil.setFont(1);
		GraphicsUtil.drawString(g, Texts.get("hs"), w / 2, y, 133);
		GraphicsUtil.setFont(0);
		for (int i = 0; i < highScores.count; i++) {
			y += rowHeight;
			String score = String.valueOf(highScores.scores[i]);
			GraphicsUtil.drawString(g, (i + 1) + ". " + highScores.names[i], 16, y, 128);
			GraphicsUtil.drawString(g, score, w - 16 - GraphicsUtil.textWidth(null, score), y, 128);
		}
	}

	/**
	 * Returns from help to the menu it was opened from.
	 */
	public static void closeHelp() {
		screen = MENU;
	}

	/**
	 * Drops the key held, so that it acts on nothing that follows.
	 */
	public static void resetInput() {
		KeyInput.state = 0;
	}

	/**
	 * Plays track loops times, or without end for 0, unless sound is off.
	 */
	public static void playTrack(int track, int loops) {
		if (soundOff == 0)
			sound.play(track, loops);
	}

	public static void stopMusic() {
		sound.stop();
	}

	public static void setVolume(int percent) {
		sound.setVolume(percent);
	}
}
