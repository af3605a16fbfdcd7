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
    public static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("mjs", "text/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("wasm", "application/wasm");
    }

    public final Context context;

    public AssetResolver(Context context) {
        this.context = context;
    }

    public final WebResourceResponse serve(WebResourceRequest request) {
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
        String mime = dot < 0 ? null : MIME_TYPES.get(path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
        if (mime == null) {
            mime = "application/octet-stream";
        }
        String encoding = mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("xml") ? "utf-8" : null;
        return new WebResourceResponse(mime, encoding, body);
    }
}
