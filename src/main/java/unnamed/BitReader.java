/*
 * Reads bits one at a time from an InputStream, fetching a new byte whenever the previous one is
 * used up, and readBits packs a run of them into an int. Both methods share the buffered byte and
 * bit position, and both are synchronized so that concurrent callers cannot split a byte between
 * them.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Synchronized helper for reading single bits from a stream,
 * least significant bit of each byte first.
 */
public final class BitReader {
	private InputStream s;
	private int buffer;
	/**
	 * Starting at 8 makes the first readBit fetch a byte before testing any bit.
	 */
	private int bitOffset = 8;

	public BitReader(InputStream s) {
		this.s = s;
	}

	public final synchronized int readBits(short n) throws IOException {
		int out = 0;
		// The first bit read lands at position n-1. For example, n=3 with bits read as 1, 0, 1
		// gives binary 101, which is 5.
		for (int i = n - 1; i >= 0; i--) {
			out |= (readBit() << i);
		}
		return out;
	}

	public final synchronized int readBit() throws IOException {
		if (s == null) {
			throw new IOException("Already closed");
		}
		if (bitOffset == 8) {
			buffer = s.read();
			if (buffer == -1) {
				// Bits already collected by an enclosing readBits call are lost with this
				// exception.
				throw new EOFException();
			}
			bitOffset = 0;
		}
		int mask = 1 << bitOffset;
		bitOffset++;

		int returnBit = buffer & mask;
		if (returnBit == 0) {
			return (0);
		} else {
			return (1);
		}
	}
}
