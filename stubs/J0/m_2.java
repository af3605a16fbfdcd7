// Stand-in for media3's ExtractorInput (obfuscated J0.m_2): peeking reads of a media stream (WidgetSupport.sniffHeicFile).
package J0;

public interface m_2 {
    /** Peeks length bytes into target at offset; false when the input ends first and allowEndOfInput. */
    boolean x(byte[] target, int offset, int length, boolean allowEndOfInput);

    /** Advances the peek position by length bytes. */
    boolean b(int length, boolean allowEndOfInput);
}
