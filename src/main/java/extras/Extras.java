/*
 * An abstract base holding a mutable, insertion-ordered map. Equality and hashing depend only on
 * the map's contents, so instances of different subclasses with equal maps are equal.
 */
package extras;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;

public abstract class Extras {
    public final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Extras) {
            return Intrinsics.areEqual(this.map, ((Extras) obj).map);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }

    @Override
    public final String toString() {
        return "CreationExtras(extras=" + this.map + ')';
    }
}
