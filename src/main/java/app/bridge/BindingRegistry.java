/*
 * Process-wide shared state: a concurrent map whose values are Binding objects scanned by
 * ServiceWorkerInterceptor, and one shared interceptor instance.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BindingRegistry {
    public static final ConcurrentHashMap bindings = new ConcurrentHashMap();
    public static final ServiceWorkerInterceptor defaultInterceptor = new ServiceWorkerInterceptor();
}
