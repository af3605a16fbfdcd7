/*
 * Carries the HTTP status and body of a stats request, filled into Ref holders before run,
 * together with the ticket the request was made for. The result is applied only if the widget is
 * still enabled and the stored ticket still matches, so a response to settings that have since
 * changed is dropped. In every case the finally block clears WidgetStats.inFlight, which allows
 * the next refresh.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import app.widget.WidgetSupport;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Applies a stats response on the main thread and always ends the broadcast.
 */
public final class StatsRefreshTask
implements Runnable {
    public final SharedPreferences preferences;
    public final String ticket;
    /**
     * Mutable holders, so another thread can fill the status and body after this task is built.
     */
    public final Ref.IntRef response;
    public final Ref.ObjectRef<String> body;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public StatsRefreshTask(SharedPreferences preferences, String ticket, Ref.IntRef response, Ref.ObjectRef<String> body, Context context, BroadcastReceiver.PendingResult pendingResult) {

        this.preferences = preferences;
        this.ticket = ticket;
        this.response = response;
        this.body = body;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            // A different or missing stored ticket means the settings changed after the request
            // began, so nothing is written and no widget is updated.
            if (this.preferences.getBoolean("enabled", false) && this.ticket.equals(this.preferences.getString("statsTicket", null))) {
                int status = this.response.element;
                // Any status other than 401 or 403 keeps the previous stats unless a body arrived;
                // a null body leaves the stored stats as they were.
                if (status != 401 && status != 403) {
                    if (this.body.element != null) {
                        this.preferences.edit().putString("stats", this.body.element).apply();
                    }
                } else {
                    // Unauthorized: clear the stored stats settings
                    SharedPreferences.Editor editor = this.preferences.edit();
                    Intrinsics.checkNotNullExpressionValue(editor, "edit(...)");
                    // Removing the ticket and url too makes refreshStats skip every request until
                    // new settings are stored.
                    WidgetStats.clearStats(editor).apply();
                }
                // Runs after either branch, so widgets redraw from whatever the preferences now
                // hold.
                WidgetSupport.updateWidgets(this.context);
            }
        } finally {
            // Reset before finish, so the next refreshStats can start a request even after a
            // failed one.
            WidgetStats.inFlight = false;
            this.pendingResult.finish();
        }
    }
}
