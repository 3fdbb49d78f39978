import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet (Wrap) in MicroEmulator without a display, as the host starts it, and drives
 * it with keys. The record stores are files under user.home, so they last across starts until
 * reset() deletes them.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;
	static Display display;

	/** Deletes the record stores: the next start is a first start. */
	static void reset() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		forget();
	}

	/** Clears what the last run left in the game's static fields, as a new start of the phone's VM would. */
	static void forget() {
		GameEngine.soundOff = GameEngine.vibrationOff = 0;
		set(DiceGame.class, "tipsOn", (byte) 0);
		set(DiceGame.class, "playerCount", 1);
		set(DiceGame.class, "aiCount", 1);
		set(DiceGame.class, "playerNames", null);
		set(DiceGame.class, "firstColumn", 0);
		new Texts("eng");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/**
	 * Starts Wrap with the manifest's properties; pairs of name and value replace them.
	 */
	static void start(String... properties) throws Exception {
		Map<String, String> jad = new LinkedHashMap<>();
		jad.put("MIDlet-1", "DiceGame, , Wrap");
		jad.put("MIDlet-Name", "DiceGame");
		jad.put("MIDlet-Vendor", "DiceGame");
		jad.put("MIDlet-Version", "1.0.0");
		jad.put("MicroEdition-Profile", "MIDP-2.0");
		jad.put("MicroEdition-Configuration", "CLDC-1.1");
		jad.put("FONT_SIZE", "SIZE_SMALL");
		jad.put("DEMO_RUN_LEFT", "3");
		jad.put("DEMO_TIME", "300000");
		jad.put("MIDxlet-ACE-URL", "http://127.0.0.1:8087");
		jad.put("ACE_Application_ID", "dicegame");
		jad.put("ACE_Billing_ID", "1");
		jad.put("KEY_Soft_Left", "-6");
		jad.put("KEY_Soft_Right", "-7");
		jad.put("Button-Yes", "false");
		for (int i = 0; i < properties.length; i += 2)
			jad.put(properties[i], properties[i + 1]);
		File file = new File("target/test.jad");
		try (FileWriter out = new FileWriter(file)) {
			for (Map.Entry<String, String> e : jad.entrySet())
				out.write(e.getKey() + ": " + e.getValue() + "\n");
		}
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--logCallLocation", "false", "--propertiesjad",
				file.getAbsolutePath(), "Wrap" });
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() != null, "a screen");
	}

	/** Starts past the demo notice ("Weiter") into the game's main menu. */
	static void startGame(String... properties) throws Exception {
		start(properties);
		waitFor(() -> ace() != null && (Integer) get(ace(), "ACE_App_State") == 9, "the demo notice");
		key(SOFT_LEFT);
		waitFor(() -> display.getCurrent() instanceof GameEngine, "the game");
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static ACE ace() {
		return current() instanceof ACE ? (ACE) current() : null;
	}

	/** True once the MIDlet has ended and the host shows its launcher again. */
	static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Presses and releases each key and waits until the event thread has handled them. */
	static void key(int... codes) throws InterruptedException {
		for (int code : codes) {
			DisplayAccess access = access();
			access.keyPressed(code);
			access.keyReleased(code);
		}
		drain();
	}

	static void type(String keys) throws InterruptedException {
		for (char c : keys.toCharArray())
			key(c);
	}

	static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		// An ended MIDlet's events are dropped
		for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS) && !ended(); i++)
			if (i == 300)
				throw new AssertionError("the event thread is stuck");
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits for the given number of the game loop's frames. */
	static void frames(int n) throws InterruptedException {
		Thread.sleep(n * 50L + 20);
	}

	/** The colour of a pixel of what the screen shows. */
	static int pixel(int x, int y) {
		Image image = Image.createImage(176, 220);
		access().paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A field of an object, or a static field of a class. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A DiceGame field. */
	static <T> T game(String name) {
		return get(DiceGame.class, name);
	}

	/** Calls a method of an object, or a static one of a class. */
	@SuppressWarnings("unchecked")
	static <T> T call(Object owner, String name, Object... args) {
		try {
			for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass())
				for (Method method : type.getDeclaredMethods()) {
					if (method.getName().equals(name) && method.getParameterCount() == args.length) {
						method.setAccessible(true);
						return (T) method.invoke(owner instanceof Class ? null : owner, args);
					}
				}
			throw new AssertionError("no method " + name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The text an xTextBox holds. */
	static String text(xTextBox box) {
		StringBuilder all = new StringBuilder();
		for (Object entry : (java.util.Vector<?>) get(box, "myText"))
			all.append(((xEntry) entry).text);
		return all.toString();
	}
}
