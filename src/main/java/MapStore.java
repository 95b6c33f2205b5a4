import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Caches map records in the "maps" record store. buffer0 keeps each record's first char as its
 * key, up to 100 keys.
 */
public class MapStore {

	private static char rcount = 0;

	private static char[] buffer0;

	private static char[] buffer1;

	private static RecordStore store;

	private static char buffer3;

	protected static boolean keyMatched = false;

	static {
		// Start every session with an empty map store
		try {
			RecordStore.deleteRecordStore("maps"); 
		} catch (Exception e) {}

		try {
			store = RecordStore.openRecordStore("maps", true); 
		} catch (Exception e) {} 

		buffer0 = new char[100]; 
		buffer1 = new char[1024]; 
	}

	protected static void saveRecord(char[] data, int offset) {
		// The char just before offset is the length. That many chars are written, two bytes each,
		// so length 3 stores 6 bytes.
		char length = data[offset - 1];
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (short i = 0; i < length; i++)
				dataStream.writeChar(data[offset + i]);
			dataStream.close();
			byte[] bytes = byteStream.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			// Slot rcount matches record id rcount+1, since ids in the fresh store start at 1.
			buffer0[rcount] = data[offset];
			rcount++;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	protected static boolean findKey(char target) {
		for (char i = 0; i < rcount; i++) {
			if (target == buffer0[i]) {
				buffer3 = target;
				keyMatched = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes the record whose key findKey last matched, and clears keyMatched.
	 */
	protected static void loadMatched() {
		try {
			for (char i = 0; i < rcount; i++) {
				if (buffer3 == buffer0[i]) {
					keyMatched = false;
					// Record ids start at 1
					byte[] bytes = store.getRecord(i + 1);
					Codec.bytesToChars((short) bytes.length, bytes, buffer1);
					MapDataDecoder decoder = new MapDataDecoder();
					decoder.decodeBody(Constants.DECODE_MAP, buffer1, (short) 0, null);
				}
			}
			System.gc();
		} catch (Exception e) {}
	}
}
