// Stand-in for media3's private ListenerSet.ListenerHolder, as DispatchRunnable kind 1 uses it: a
// listener with the flags of one iteration and its released state.
package androidx.media3.common.util;

import androidx.media3.common.FlagSet;

public final class ListenerHolder {
    public final Object listener;
    public FlagSet.Builder flagsBuilder = new FlagSet.Builder();
    public boolean needsIterationFinishedEvent;
    public boolean released;

    public ListenerHolder(Object listener) {
        this.listener = listener;
    }
}
