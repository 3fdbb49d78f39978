import javax.microedition.lcdui.Canvas;

/**
 * What a key means to the game. The game's lists run from top to bottom, so left and right step
 * through them on the keypad's up and down or '2' and '8', while up and down change values and
 * columns on the keypad's left and right or '4' and '6'. Digits carry no game action on every
 * phone, so they are mapped by their codes.
 */
public class KeyInput {
	/** The key held down, 0 when none; the engine clears it when input is reset. */
	public static int state;

	static Canvas canvas;
	static int softLeft = -6, softRight = -7;

	private static int action(int key) {
		try {
			return canvas.getGameAction(key);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean left(int key) {
		return key == Canvas.KEY_NUM2 || action(key) == Canvas.UP;
	}

	public static boolean right(int key) {
		return key == Canvas.KEY_NUM8 || action(key) == Canvas.DOWN;
	}

	public static boolean up(int key) {
		return key == Canvas.KEY_NUM4 || action(key) == Canvas.LEFT;
	}

	public static boolean down(int key) {
		return key == Canvas.KEY_NUM6 || action(key) == Canvas.RIGHT;
	}

	public static boolean fire(int key) {
		return key == Canvas.KEY_NUM5 || action(key) == Canvas.FIRE;
	}

	/** A soft key or the clear key. */
	public static boolean cancel(int key) {
		return key == softLeft || key == softRight || key == -8;
	}
}
