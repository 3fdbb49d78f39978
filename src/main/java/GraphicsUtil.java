import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers of the game. The bitmap fonts are not shipped, so each font handle is a system
 * font drawn in a colour of its own, the way the bitmap fonts carry theirs: 0 is the default
 * font, and /font1.png to /font3.png get handles 1 to 3.
 */
public class GraphicsUtil {
	private static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	private static final int[] fontColors = { 0xFFFFFF, 0xFFE040, 0xFFFFFF, 0xFFFFFF };
	private static final int SHADOW_COLOR = 0x606060;

	private static int font;

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null)
			g.drawImage(image, x, y, anchor);
	}

	/**
	 * Loads name + ".png"; a missing image gives null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The handle is the number in the font's file name.
	 */
	public static int loadFont(String path) {
		return path.charAt(path.length() - 5) - '0';
	}

	public static void setFont(int handle) {
		font = handle;
	}

	public static Font currentFont(Graphics g) {
		return fonts[font];
	}

	public static int fontHeight(Font f) {
		return (f == null ? fonts[font] : f).getHeight();
	}

	public static int textWidth(Font f, String s) {
		return (f == null ? fonts[font] : f).stringWidth(s);
	}

	/**
	 * Flags as the game passes them to ACE.drawString: 5 centres the text on x, 128 draws a shadow
	 * one pixel up and left first, 133 does both.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int flags) {
		int color = g.getColor();
		g.setFont(fonts[font]);
		if ((flags & 1) != 0)
			x -= fonts[font].stringWidth(s) / 2;
		if ((flags & 128) != 0) {
			g.setColor(SHADOW_COLOR);
			g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(fontColors[font]);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
	}

	/**
	 * Wraps the text box's lines to the screen, leaving room for its scroll marker.
	 */
	public static void layoutText(xTextBox box, int w, int h) {
		box.prepare(4, 4, w - 10, h - 4, 0, fonts[font]);
	}
}
