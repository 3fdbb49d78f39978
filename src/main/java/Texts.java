import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of one language, read from the jar's /<language>.txt: one key=value per line, "\n"
 * in a value stands for a line break.
 */
public class Texts {
	/** The shipped languages; the menu offers them in this order. */
	public static final String[] LANGUAGES = { "eng", "deu" };

	private static Hashtable table = new Hashtable();
	private static String language;

	/**
	 * Makes the given language current; an unknown one gives the first.
	 */
	public Texts(String lang) {
		language = LANGUAGES[0];
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i].equals(lang))
				language = LANGUAGES[i];
		}
		table.clear();
		try {
			InputStream in = Texts.class.getResourceAsStream("/" + language + ".txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String entry = line.toString();
					int split = entry.indexOf('=');
					if (split > 0)
						table.put(entry.substring(0, split), unescape(entry.substring(split + 1)));
					line.setLength(0);
				} else if (c != '\r')
					line.append((char) c);
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
		}
	}

	private static String unescape(String value) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				buf.append('\n');
				i++;
			} else
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * The text for key, or the key itself when the language lacks it.
	 */
	public static String get(String key) {
		String text = (String) table.get(key);
		return text == null ? key : text;
	}

	public static String language() {
		return language;
	}
}
