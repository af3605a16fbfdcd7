// Stand-in for a media3 host (obfuscated u1.a_2) whose delegate DispatchRunnable's last kind calls.
package u1;

public final class a_2 {
    /** The delegate that receives (what, payload). */
    public interface Delegate {
        void r(int what, Object payload);
    }

    public final Delegate b;

    public a_2(Delegate delegate) {
        this.b = delegate;
    }
}
