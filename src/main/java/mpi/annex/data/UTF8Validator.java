/*
 * Checks a byte buffer for well-formed UTF-8 by decoding each multi-byte sequence and counting it.
 */
package mpi.annex.data;

/**
 * Checks byte sequences for UTF-8 correctness.
 */
public class UTF8Validator {

	/**
	 * @param bytes the buffer
	 * @param length the number of bytes to check, from the start of the buffer
	 * @param verbose prints each invalid byte position to standard error
	 * @return -1 if the bytes are not valid UTF-8, else the number of multi-byte sequences
	 */
	public static int validateUTF8(byte[] bytes, int length, boolean verbose) {
		int multibytes = 0;
		int i = 0;
		while (i < length) {
			int b = bytes[i] & 0xFF;
			int followers;
			int min;
			if (b < 0x80) {
				i++;
				continue;
			} else if (b >= 0xC2 && b <= 0xDF) {
				followers = 1;
				min = 0x80;
			} else if (b >= 0xE0 && b <= 0xEF) {
				followers = 2;
				min = 0x800;
			} else if (b >= 0xF0 && b <= 0xF4) {
				followers = 3;
				min = 0x10000;
			} else {
				return invalid(i, verbose);
			}
			// All follower bytes must lie before length.
			if (i + followers >= length) {
				return invalid(i, verbose);
			}
			// Keeps the lead byte's payload bits: 0x1F, 0x0F or 0x07 for one, two or three
			// followers. E.g. C3 A9 gives 0x3 << 6 | 0x29 = 0xE9, which is valid and counted once.
			int code = b & (0x3F >> followers);
			for (int j = 1; j <= followers; j++) {
				int next = bytes[i + j] & 0xFF;
				if ((next & 0xC0) != 0x80) {
					return invalid(i + j, verbose);
				}
				code = (code << 6) | (next & 0x3F);
			}
			if (code < min || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) {
				return invalid(i, verbose);
			}
			multibytes++;
			i += followers + 1;
		}
		return multibytes;
	}

	private static int invalid(int position, boolean verbose) {
		if (verbose) {
			System.err.println("Invalid UTF-8 byte at position " + position);
		}
		return -1;
	}
}
