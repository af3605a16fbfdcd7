// Stand-in for androidx.webkit's ApiFeature (obfuscated F1.c_2): a named WebView feature and every one created.
package F1;

import java.util.HashSet;
import java.util.Set;

public abstract class c_2 implements d_2 {
    public static final Set<c_2> c = new HashSet<>();

    public final String a;

    protected c_2(String publicFeatureName) {
        this.a = publicFeatureName;
        c.add(this);
    }

    /** Whether the framework supports the feature. */
    public abstract boolean a();

    /** Whether the installed WebView supports the feature. */
    public abstract boolean b();
}
