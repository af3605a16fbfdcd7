// Stand-in for concurrent-futures' private AbstractResolvableFuture.Listener, which WidgetSupport's
// atomic-helper callbacks take: a listener of a future.
package androidx.concurrent.futures;

public final class Listener {
}
