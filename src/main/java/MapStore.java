import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Caches map records in the "maps" record store. recordKeys keeps each record's first char as its
 * key, up to 100 keys.
 */
public class MapStore {

	private static char recordCount = 0;

	private static char[] recordKeys;

	private static char[] recordChars;

	private static RecordStore store;

	private static char matchedKey;

	protected static boolean keyMatched = false;

	static {
		// Start every session with an empty map store
		try {
			RecordStore.deleteRecordStore("maps"); 
		} catch (Exception e) {}

		try {
			store = RecordStore.openRecordStore("maps", true); 
		} catch (Exception e) {} 

		recordKeys = new char[100]; 
		recordChars = new char[1024]; 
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
			// Slot recordCount matches record id recordCount+1, since ids in the fresh store start at 1.
			recordKeys[recordCount] = data[offset];
			recordCount++;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	protected static boolean findKey(char target) {
		for (char i = 0; i < recordCount; i++) {
			if (target == recordKeys[i]) {
				matchedKey = target;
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
			for (char i = 0; i < recordCount; i++) {
				if (matchedKey == recordKeys[i]) {
					keyMatched = false;
					// Record ids start at 1
					byte[] bytes = store.getRecord(i + 1);
					Codec.bytesToChars((short) bytes.length, bytes, recordChars);
					MapDataDecoder decoder = new MapDataDecoder();
					decoder.decodeBody(Constants.DECODE_MAP, recordChars, (short) 0, null);
				}
			}
			System.gc();
		} catch (Exception e) {}
	}
}
