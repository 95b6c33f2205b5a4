/*
 * Converts between 16-bit values and big-endian byte pairs, high byte first, and writes one byte
 * array as record 1 of a RecordStore. Char buffers hold half as many entries as the byte buffers
 * they map to. The conversions only index into caller-supplied arrays, so callers must size dest
 * arrays themselves. Record saving swallows every failure, so callers never learn whether data was
 * stored.
 */
import javax.microedition.rms.RecordStore;

/**
 * Encodes and decodes characters, bytes, and various data types,
 * and saves game records.
 */
public class Codec
{
    protected Codec()
    {
    }
    
    protected static short readShort(byte[] buffer)
    {
        // The low byte is masked so its sign does not spill into the high byte; for example {0x01,
        // (byte)0xFF} gives 0x01FF = 511, not -1.
        return (short)((buffer[0] << 8) | (buffer[1] & 0xFF));
    }
    
    protected static void bytesToChars(short bufLen, byte[] src, char[] dest)
    {
        // bufLen arrives as a byte count and becomes a char count, so an odd trailing byte is
        // ignored and dest needs at least bufLen / 2 slots.
        bufLen = (short)(bufLen / 2);

        for (short i = 0; i < bufLen; i++)
        {
            // Adding 256 to a negative byte restores its unsigned value, so (byte)0xFF becomes 255
            // before being placed in the high or low half.
            dest[i] =
                (char)((char)((src[2 * i] >= 0 ?
                (char) src[2 * i] : (char)(src[2 * i] + 256)) << 8) +
                (src[2 * i + 1] >= 0 ?(char) src[2 * i + 1] :
                    (char) (src[2 * i + 1] + 256)));
        }
    }
    
    public static void bytesToCharsRange(short bufLen, short srcOffset, byte[] src, char[] dest)
    {
        // bufLen becomes the end index, so the loop reads src[srcOffset] onward two bytes at a
        // time while dest is always filled from index 0.
        bufLen = (short)(bufLen + srcOffset);
        short idx = (short) 0;

        for (short i = srcOffset; i < bufLen; i += 2)
        {
            dest[idx] =
                    (char)((char)((src[i] >= 0 ?
                (char) src[i] : (char)(src[i] + 256)) << 8) +
                    (src[i + 1] >= 0 ?(char) src[i + 1] :
                    (char) (src[i + 1] + 256)));
            idx++;
        }
    }
    
    protected static void charsToBytes(short bufLen, char[] src, byte[] dest)
    {
        char c1, c2;

        // bufLen counts chars here, so dest must hold at least 2 * bufLen bytes.
        for (short i = 0; i < bufLen; i++)
        {
            c1 = (char)(src[i] >>> 8);
            c2 = (char)(src[i] & 0xFF);
            // c1 and c2 are always 0..255; the 0x80+ branch yields the same negative byte a plain
            // cast would.
            dest[(2 * i)] = (c1 < 0x80 ?(byte) c1 : (byte)(c1 - 256));
            dest[(2 * i) + 1] = (c2 < 0x80 ?(byte) c2 : (byte)(c2 - 256));
        }
    }

    protected static void longToChars(long src, char[] dest)
    {
        // Only the low 32 bits of src survive; for example 0x12345 gives dest[0] = 0x0001 and
        // dest[1] = 0x2345.
        dest[0] = (char)(src >>> 16);
        dest[1] = (char)(src & 0xFFFFL);
    }

    protected static void shortToBytes(short src, byte[] dest)
    {
        dest[0] = (byte)(src >>> 8);
        dest[1] = (byte)(src & 0xFF);
    }

    protected static void charToBytes(char src, byte[] dest)
    {
        dest[0] = (byte)(src >>> 8);
        dest[1] = (byte)(src & 0xFF);
    }
    
    protected static void clearChars(char[] buf)
    {
        for (short i = 0, len = (short) buf.length; i < len; i++)
        { buf[i] = 0; }
    }

    protected static void saveRecord(String storeName, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);

            try
            {
                // Record 1 is overwritten when it exists; in an empty store setRecord throws and
                // addRecord creates the first record instead.
                store.setRecord(1, data, 0, data.length);
            }
            catch (Exception e)
            {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            store = null;
            System.gc();
        }
        catch (Exception re)
        {
            // If opening failed, store is still null and this close throws, which the inner catch
            // discards.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ce)
            {
            }
        }
    }
}
