// Stand-in for media3's ParsableByteArray (obfuscated h0.s_2): big-endian reads over a byte array.
package h0;

public final class s_2 {
    public byte[] a_3;
    private int position;
    private int limit;

    public s_2(int limit) {
        this.a_3 = new byte[limit];
        this.limit = limit;
    }

    /** Resets the position to 0 and the limit to limit, growing the array when needed. */
    public void J(int limit) {
        if (a_3.length < limit) {
            a_3 = new byte[limit];
        }
        this.position = 0;
        this.limit = limit;
    }

    /** Reads a big-endian signed 32-bit int. */
    public int m() {
        return ((a_3[position++] & 0xFF) << 24) | ((a_3[position++] & 0xFF) << 16) | ((a_3[position++] & 0xFF) << 8) | (a_3[position++] & 0xFF);
    }

    /** Reads a big-endian unsigned 32-bit value. */
    public long B() {
        return m() & 0xFFFFFFFFL;
    }

    /** Reads a big-endian 64-bit value that must not be negative. */
    public long F() {
        long value = ((long) m() << 32) | B();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }
}
