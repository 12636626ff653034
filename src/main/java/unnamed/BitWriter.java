/*
 * Packs single bits into bytes and writes each byte to the stream once eight bits have gathered.
 * flush() writes a partial byte early, with its unused high bits zero.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitWriter {

    private OutputStream out;
    private int buffer;
    private int bitCount;

    public BitWriter(OutputStream out) {
        this.out = out;
    }

    public final synchronized void writeBit(int bit) throws IOException {
        if (out == null) {
            throw new IOException("Already closed");
        }

        if (bit != 0 && bit != 1) {
            throw new IOException(new StringBuffer()
                    .append(bit)
                    .append(" is not a bit")
                    .toString());
        }

        // The first bit of a byte lands in bit 0. So writeBits(6, (short) 3) sends 1, 1, 0, and
        // the byte so far is 0b011.
        buffer |= (bit << bitCount);
        bitCount++;
        if (bitCount == 8) {
            flush();
        }
    }

    public final void flush() throws IOException {
        if (bitCount > 0) {
            out.write((byte) buffer);
            bitCount = 0;
            buffer = 0;
        }
    }

    public final synchronized void writeBits(int value, short count) throws IOException {
        for (int i = count - 1; i >= 0; i--) {
            int bit = (value >> i) & 1;
            writeBit(bit);
        }
    }

    /**
     * Counts bits up to the highest set one: 5 gives 3 and 1 gives 1. 0 is given 1, so it still
     * takes one bit.
     */
    public static int bitLength(int value) {
        if (value == 0) {
            return 1;
        }
        int i;
        for (i = 31; i >= 0; i--) {
            int mask = 1 << i;
            if ((value & mask) > 0) {
                break;
            }
        }
        return i + 1;
    }
}
