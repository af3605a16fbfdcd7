// Stand-in for Guava's private Longs.AsciiDigits, which no caller outside Guava can name: the value
// of each ASCII digit or letter, else -1.
package com.google.common.primitives;

import java.util.Arrays;

public final class AsciiDigits {
    public static final byte[] asciiDigits = new byte[128];

    static {
        Arrays.fill(asciiDigits, (byte) -1);
        for (int i = 0; i < 10; i++) {
            asciiDigits['0' + i] = (byte) i;
        }
        for (int i = 0; i < 26; i++) {
            asciiDigits['A' + i] = (byte) (10 + i);
            asciiDigits['a' + i] = (byte) (10 + i);
        }
    }
}
