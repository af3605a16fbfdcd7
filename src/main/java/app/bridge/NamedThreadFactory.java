/*
 * Thread factory whose kind picks the thread's name: kind 0 gives a daemon thread with the
 * session-vault name, which does not keep the process alive, and any other kind gives an ordinary
 * non-daemon thread with the audio-track release name.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "lumo-session-vault");
                thread.setDaemon(true);
                return thread;
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
