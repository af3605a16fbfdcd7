// Stand-in for androidx.webkit's WebViewFeatureInternal (obfuscated F1.j): loading it creates the features it names.
package F1;

public final class j {
    /** The stand-in names no WebView feature, so every name is unknown. */
    public static final Object a = new Object();
}
