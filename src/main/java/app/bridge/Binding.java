/*
 * Immutable value pairing a web origin Uri with the AssetResolver that serves its requests.
 * ServiceWorkerInterceptor matches requests against origin and passes them to city.
 */
package app.bridge;

import android.net.Uri;

import assets.AssetResolver;
import kotlin.jvm.internal.Intrinsics;

public final class Binding {
    public final Uri origin;
    public final AssetResolver city;

    public Binding(Uri origin, AssetResolver city) {
        this.origin = origin;
        this.city = city;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Binding)) {
            return false;
        }
        Binding binding = (Binding) obj;
        if (!Intrinsics.areEqual(this.origin, binding.origin)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.city, binding.city)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is origin.hashCode() * 31 + city.hashCode(), so equal bindings, which equals
        // defines by the same two fields, hash alike.
        return this.city.hashCode() + (this.origin.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Binding(origin=" + this.origin + ", city=" + this.city + ")";
    }
}
