import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

/**
 * The settings record: sound off, vibration off, the language and DiceGame's own state.
 */
public class Settings {
	private static final String STORE = "settings";
	private static Display display;

	private ACE storage;

	/** The stored language, or the phone's when none is stored. */
	public String language;

	public Settings(Display display, ACE storage) {
		Settings.display = display;
		this.storage = storage;
		String locale = System.getProperty("microedition.locale");
		language = locale != null && locale.startsWith("de") ? "deu" : "eng";
		byte[] data = storage.readData(STORE);
		if (data == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameEngine.soundOff = in.readByte();
			GameEngine.vibrationOff = in.readByte();
			language = in.readUTF();
			DiceGame.loadState(in);
		} catch (Exception e) {
		}
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(GameEngine.soundOff);
			out.writeByte(GameEngine.vibrationOff);
			out.writeUTF(Texts.language());
		} catch (Exception e) {
		}
		DiceGame.saveState(out);
		storage.writeData(STORE, bytes.toByteArray());
	}

	/**
	 * Vibrates for ms milliseconds unless vibration is off.
	 */
	public static void playEffect(int ms) {
		if (GameEngine.vibrationOff == 0)
			display.vibrate(ms);
	}
}
