// Stand-in for kotlin-stdlib's internal kotlin.collections.builders.ListBuilder, whose members no
// caller outside the stdlib can reach (and whose name the stdlib's own class holds): its read-only
// flag and length.
package builders;

public final class ListBuilder {
    /** The shared empty read-only list. */
    public static final ListBuilder Empty = new ListBuilder();

    static {
        Empty.isReadOnly = true;
    }

    public int length;
    public boolean isReadOnly;

    /** Throws when the list is read-only. */
    public void checkIsMutable() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
