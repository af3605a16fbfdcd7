// Stand-in for AppCompat's TintTypedArray (obfuscated B0.d_2): a TypedArray wrapper.
package B0;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;

public class d_2 {
    public final TypedArray q;

    public d_2(TypedArray array) {
        this.q = array;
    }

    public ColorStateList r(int index) {
        return q.getColorStateList(index);
    }
}
