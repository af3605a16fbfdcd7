// Stand-in for media3's ListenerSet.ListenerHolder (obfuscated h0.m_2), as DispatchRunnable kind 1 uses it.
package h0;

import java.util.BitSet;

public final class m_2 {
    /** The flags of one iteration. */
    public static final class Flags {
        public final BitSet set = new BitSet();

        public void a(int flag) {
            set.set(flag);
        }
    }

    public final Object a;
    public Flags b = new Flags();
    public boolean c;
    public boolean d;

    public m_2(Object listener) {
        this.a = listener;
    }
}
