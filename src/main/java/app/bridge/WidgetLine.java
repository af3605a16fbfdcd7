/*
 * Holds a line of text with an optional pose and compares, hashes and prints both fields, so two
 * lines with the same text and pose act as one value in sets and maps.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetLine {
    public final String text;
    public final String pose;

    public WidgetLine(String text, String pose) {
        // text may not be null; pose may be.
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.pose = pose;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WidgetLine)) {
            return false;
        }
        WidgetLine other = (WidgetLine) object;
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        // Two null poses count as equal, so lines with the same text and no pose are equal.
        return Intrinsics.areEqual(this.pose, other.pose);
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares: 31 times the text hash plus the pose
        // hash, 0 for no pose.
        int n = this.text.hashCode() * 31;
        return (this.pose == null ? 0 : this.pose.hashCode()) + n;
    }

    @Override
    public final String toString() {
        return "WidgetLine(text=" + this.text + ", pose=" + this.pose + ")";
    }
}
