package app.bridge;

import android.net.Uri;

/**
 * Pairs an origin with the loader that serves it; equality and hashing use both fields.
 */
public final class Binding {
    public final Uri origin;
    public final C0.c_2 city;

    public Binding(Uri origin, C0.c_2 city) {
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
        if (!N3.h_2.a(this.origin, binding.origin)) {
            return false;
        }
        if (!N3.h_2.a(this.city, binding.city)) {
            return false;
        }
        return true;
    }

    /**
     * Consistent with equals; both fields must be non-null or this throws.
     */
    @Override
    public final int hashCode() {
        return this.city.hashCode() + (this.origin.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Binding(origin=" + this.origin + ", city=" + this.city + ")";
    }
}
