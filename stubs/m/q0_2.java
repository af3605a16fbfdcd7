// Stand-in for AppCompat's ResourceManagerInternal (obfuscated m.q0_2): drawables by resource id.
package m;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class q0_2 {
    private static final q0_2 INSTANCE = new q0_2();

    public static q0_2 b() {
        return INSTANCE;
    }

    public Drawable c(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
