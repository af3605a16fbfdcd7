// Stand-in for concurrent-futures' private AbstractResolvableFuture.Waiter, which WidgetSupport's
// atomic-helper callbacks take: a thread waiting on a future.
package androidx.concurrent.futures;

public final class Waiter {
}
