package assets;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers WebView requests from the bundled assets under city/: the request's path names the asset
 * ("/" and any path ending in "/" name its index.html). Null when the asset is absent.
 */
public final class AssetResolver {
    /** MIME types by file extension; anything else is served as application/octet-stream. */
    public static final Map<String, String> r = new HashMap<>();

    static {
        r.put("html", "text/html");
        r.put("js", "text/javascript");
        r.put("mjs", "text/javascript");
        r.put("css", "text/css");
        r.put("json", "application/json");
        r.put("svg", "image/svg+xml");
        r.put("png", "image/png");
        r.put("jpg", "image/jpeg");
        r.put("webp", "image/webp");
        r.put("woff2", "font/woff2");
        r.put("wasm", "application/wasm");
    }

    public final Context context;

    public AssetResolver(Context context) {
        this.context = context;
    }

    public final WebResourceResponse q(WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (path.endsWith("/")) {
            path = path + "index.html";
        }
        // Only plain segments name an asset; ".." would leave the bundled folder.
        for (String segment : url.getPathSegments()) {
            if (segment.equals("..") || segment.equals(".")) {
                return null;
            }
        }
        InputStream body;
        try {
            body = context.getAssets().open("city" + path);
        } catch (IOException absent) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        String mime = dot < 0 ? null : r.get(path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
        if (mime == null) {
            mime = "application/octet-stream";
        }
        String encoding = mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("xml") ? "utf-8" : null;
        return new WebResourceResponse(mime, encoding, body);
    }
}
