/*
 * Keeps up to SIZE names and scores, highest first. The constructor reads a count and then one UTF
 * name and one int score per entry from the "scores" record. add inserts at the place qualifies
 * finds, and save writes the same layout back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The ten best scores, highest first, kept in a record store.
 */
public class HighScoreTable {
	public static final int SIZE = 10;
	private static final String STORE = "scores";

	private ACE storage;

	public String[] names = new String[SIZE];
	public int[] scores = new int[SIZE];
	public int count;

	public HighScoreTable(ACE storage) {
		this.storage = storage;
		byte[] data = storage.readData(STORE);
		if (data == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			count = in.readInt();
			for (int i = 0; i < count; i++) {
				names[i] = in.readUTF();
				scores[i] = in.readInt();
			}
		} catch (Exception e) {
			// A record that cannot be read leaves the table empty.
			count = 0;
		}
	}

	/**
	 * The place (1 to SIZE) the score would take, or 0 when it does not enter the table.
	 */
	public int qualifies(int score) {
		for (int i = 0; i < count; i++) {
			if (score > scores[i])
				return i + 1;
		}
		// Ties go below the scores already there: with 50 and 40 stored, a new 40 gives place 3,
		// while on a full table it gives 0.
		return count < SIZE ? count + 1 : 0;
	}

	public void add(String name, int score) {
		int place = qualifies(score) - 1;
		if (place < 0)
			return;
		// On a full table count stays at SIZE, so the shift overwrites and drops the last entry.
		if (count < SIZE)
			count++;
		for (int i = count - 1; i > place; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[place] = name;
		scores[place] = score;
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
		} catch (Exception e) {
		}
		storage.writeData(STORE, bytes.toByteArray());
	}
}
