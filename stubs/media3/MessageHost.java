// Stand-in for a media3 host whose delegate DispatchRunnable's last kind calls with a message.
package media3;

public final class MessageHost {
    /** The delegate that receives (what, payload). */
    public interface Delegate {
        void handleMessage(int what, Object payload);
    }

    public final Delegate delegate;

    public MessageHost(Delegate delegate) {
        this.delegate = delegate;
    }
}
