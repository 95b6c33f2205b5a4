/**
 * Holds a shared table of destinations, each a column, row and layer with a prefixed label.
 * ensureCapacity must run before each batch of addEntry calls, which fill slots from index zero.
 */
public class MapMarkers {

	protected static char capacity = 0;
	protected static char[][] table;
	protected static String[] labels;
	private static char cursor;

	public static void ensureCapacity(char size) {
		cursor = 0;
		if (size > capacity) {
			table = new char[size][3];
			labels = new String[size];
		}
		capacity = size;
	}

	protected static void addEntry(char col, char row, char layer, char[] namebuf, char offset, char len) {
		table[cursor][0] = col;
		table[cursor][1] = row;
		table[cursor][2] = layer;
		labels[cursor] = new StringBuffer().append("去往").append(new String(namebuf, offset, len))
			.toString();
		cursor++;
	}
}
