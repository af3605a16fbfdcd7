// Stand-in for kotlin-stdlib's internal ListBuilder (obfuscated B3.c_2): its read-only flag and length.
package B3;

public final class c_2 {
    /** The shared empty read-only list. */
    public static final c_2 r = new c_2();

    static {
        r.q = true;
    }

    /** The length. */
    public int p;
    /** Whether the list is read-only. */
    public boolean q;

    /** Throws when the list is read-only. */
    public void f() {
        if (q) {
            throw new UnsupportedOperationException();
        }
    }
}
