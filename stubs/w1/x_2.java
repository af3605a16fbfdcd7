// Stand-in for RecyclerView.LayoutManager (obfuscated w1.x_2): its child count and a child's adapter position.
package w1;

import android.view.View;
import android.view.ViewGroup;

public abstract class x_2 {
    /** Layout params carrying the adapter position of a child. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int position;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /** The number of attached children. */
    public abstract int p();

    /** The adapter position of child. */
    public static int x(View child) {
        return ((LayoutParams) child.getLayoutParams()).position;
    }
}
