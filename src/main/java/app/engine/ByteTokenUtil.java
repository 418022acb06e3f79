package app.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * All state here is static and shared by every caller, so interleaved token walks over different
 * sources overwrite each other.
 */
public class ByteTokenUtil {

	public static final int DEFAULT_CAPACITY = 100;

	private static StringBuffer buffer;
	private static Random random;
	private static int delimiterIndex;
	private static String source;

	/**
	 * This method treats the instantiated buffer as a singleton. Rather than
	 * instantiate a new buffer object each time this method is called, this
	 * method deletes all existing characters from the stringbuffer leaving it
	 * like new (without losing internal memory allocation) and returns the same
	 * StringBuffer.
	 */
	public static StringBuffer getBuffer() {
		if(buffer == null) {
			buffer = new StringBuffer(DEFAULT_CAPACITY);
		} else {
			// Every call hands out the same instance, so text held from an earlier call is
			// emptied; the over-long end is cut down to the current length.
			buffer.delete(0, Integer.MAX_VALUE);
		}
		return buffer;
	}

	/**
	 * Packs four values, most significant first (3, 2, 1, 0), into one 32 bit
	 * integer. Only val3 and val2 are masked to 8 bits.
	 */
	public static int packBytes(int val3, int val2, int val1, int val0) {
		// Callers keep val1 and val0 within 0 to 255, or they spill into higher bytes;
		// packBytes(1, 2, 3, 4) gives 0x01020304.
		return (val3 & 0xFF) << 24
				| (val2 & 0xFF) << 16
				| val1 << 8
				| val0;
	}

	/**
	 * Returns the most significant byte of a 32 bit integer.
	 */
	public static int getByte0(int val) {
		// The unsigned shift fills with zeros, so no mask is needed: 0xFF000000 gives 255.
		return val >>> 24;
	}

	/**
	 * Returns the second byte from the big end of a 32 bit integer.
	 */
	public static int getByte1(int val) {
		return val >>> 16 & 0xFF;
	}

	/**
	 * Returns the third byte from the big end of a 32 bit integer.
	 */
	public static int getByte2(int val) {
		return val >>> 8 & 0xFF;
	}

	/**
	 * Returns the least significant byte of a 32 bit integer.
	 */
	public static int getByte3(int val) {
		return val & 0xFF;
	}

	/**
	 * Reads len bytes into buf at off, or as many as the stream holds: one
	 * read call may return fewer bytes than asked. Returns the count read.
	 */
	public static int readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		int n;
		// Ends at end of stream, so the count can fall short of len.
		while(count < len && (n = in.read(buf, off + count, len - count)) > 0) {
			count += n;
		}
		return count;
	}

	public static int nextRandomInt() {
		if(random == null) {
			random = new Random();
		}
		return random.nextInt();
	}

	/**
	 * Returns the first token of src, or, when src is null, the next token of
	 * the last source; null when no characters are left.
	 */
	public static String nextToken(String src, char delimiter) {
		if(src != null) {
			source = src;
			delimiterIndex = source.indexOf(delimiter, 0);
			if(delimiterIndex != -1) {
				return src.substring(0, delimiterIndex);
			} else {
				return src;
			}
		} else {
			// The search resumes one past the previous delimiter, so "a,,b" yields an empty token.
			int start = delimiterIndex + 1;
			if(source.length() <= start) {
				return null;
			}
			delimiterIndex = source.indexOf(delimiter, start);
			if(delimiterIndex != -1) {
				return source.substring(start, delimiterIndex);
			} else {
				return source.substring(start);
			}
		}
	}

	public static void reset(String src) {
		source = src;
		// With -1, the next null-source call starts at index 0 and returns the first token.
		delimiterIndex = -1;
	}

	public static boolean hasMoreTokens() {
		// For "a,b" after the first token, the index is 1 and the length 3 exceeds 2, so this is
		// true.
		return (delimiterIndex != -1 && source.length() > delimiterIndex + 1);
	}

}
