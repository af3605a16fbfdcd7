/*
 * Static helpers for the stats widget: a throttled refresh that queues one background request at a
 * time, removal of every stats key, formatting of counts in Persian digits, and styled two-line
 * text for RemoteViews. The inFlight flag is set here when a request starts and cleared by
 * StatsRefreshTask when its response is handled.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.widget.WidgetSupport;
import kotlin.collections.CollectionsKt;

public abstract class WidgetStats {
    public static boolean inFlight = false;
    /**
     * One background thread, so stats requests queued here run one after another.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Non-negative whole numbers in Persian digits, otherwise an em dash
    public static final String optLocalizedDigits(JSONObject json, String key) {
        Object value = json.opt(key);
        Number number = value instanceof Number ? (Number) value : null;
        if (number != null) {
            // intValue drops any fraction, so 3.7 shows as 3; a negative value falls through to
            // the dash.
            int intValue = number.intValue();
            if (intValue >= 0) {
                String digits = String.valueOf(intValue);
                ArrayList<Character> characters = new ArrayList<>(digits.length());
                for (int i = 0; i < digits.length(); i++) {
                    int character = digits.charAt(i);
                    // ASCII '0' to '9' are codes 48 to 57, so the code minus 48 picks the matching
                    // digit: "12" becomes the Persian one followed by the Persian two.
                    if (48 <= character && character < 58) {
                        character = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(character - 48);
                    }
                    characters.add((char) character);
                }
                // An empty separator, prefix and suffix with a limit of -1 join all characters
                // with nothing between them.
                String localized = CollectionsKt.joinToString(characters, "", "", "", -1, "...", null);
                if (localized != null) {
                    return localized;
                }
            }
        }
        // Shown for a missing key, a value that is not a number, or a negative number.
        return "\u2014";
    }

    public static SharedPreferences.Editor clearStats(SharedPreferences.Editor editor) {
        // Removes the cached stats, the ticket, the url and the last attempt time in one editor,
        // which the caller then applies.
        return editor.remove("stats").remove("statsTicket").remove("statsUrl").remove("statsAttempt");
    }

    /**
     * result must be the PendingResult of a broadcast. It is finished here when no request starts;
     * otherwise it is handed to the queued request.
     */
    public static void refreshStats(Context context, BroadcastReceiver.PendingResult result) {
        SharedPreferences preferences = WidgetSupport.getWidgetPreferences(context);
        String ticket = preferences.getString("statsTicket", null);
        String url = preferences.getString("statsUrl", null);
        long now = System.currentTimeMillis();
        // A request starts only when none is in flight, the widget is enabled, and both a ticket
        // and a url are stored.
        if (!inFlight && preferences.getBoolean("enabled", false) && ticket != null && url != null) {
            long elapsed = now - preferences.getLong("statsAttempt", 0L);
            // At most one attempt per minute; a clock set back also allows one
            if (0L > elapsed || elapsed >= 60000L) {
                inFlight = true;
                // The attempt time is saved before the request runs, so calls within the next
                // minute are refused even when this request fails.
                preferences.edit().putLong("statsAttempt", now).apply();
                executor.execute(new ActionRunnable(url, ticket, preferences, context, result));
                return;
            }
        }
        result.finish();
    }

    public static void setStyledText(RemoteViews views, int viewId, String label, String value, String color) {
        // The value takes the first line and the label the second; all three spans cover only the
        // value.
        SpannableString text = new SpannableString(value + "\n" + label);
        text.setSpan(new RelativeSizeSpan(1.45f), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        text.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.setTextViewText(viewId, text);
        // Screen readers hear the label first, then an Arabic comma, then the value, the reverse
        // of the visual order.
        views.setContentDescription(viewId, label + "\u060c " + value);
    }
}
