package app.bridge;

import academy.obsanor.app.ObsanorWidgetProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;

import app.widget.WidgetSupport;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Applies a stats response on the widget worker thread and always ends the broadcast.
 */
public final class StatsRefreshTask
implements Runnable {
    public final SharedPreferences preferences;
    public final String ticket;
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
        SharedPreferences sharedPreferences = this.preferences;
        String ticket = this.ticket;
        Ref.IntRef httpResponse = this.response;
        Ref.ObjectRef<String> body = this.body;
        Context context = this.context;
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        try {
            // Drops the response if the widget was disabled or the ticket changed after the
            // request began, so a stale reply cannot overwrite newer state.
            if (sharedPreferences.getBoolean("enabled", false) && ticket.equals(sharedPreferences.getString("statsTicket", null))) {
                int status = httpResponse.element;
                // For other statuses a null body keeps the previous stats.
                if (status != 401 && status != 403) {
                    if (body.element != null) {
                        sharedPreferences.edit().putString("stats", (String) body.element).apply();
                    }
                } else {
                    // Unauthorized: clear the stored stats settings
                    ExecutorService executor = WidgetStats.executor;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Intrinsics.checkNotNullExpressionValue(editor, "edit(...)");
                    WidgetStats.clearStats(editor).apply();
                }
                Object expressions = ObsanorWidgetProvider.expressions;
                WidgetSupport.updateWidgets(context);
            }
        } finally {
            // This runs even when an exception is thrown. Without it, inFlight would block every
            // later refresh and the broadcast would stay open.
            WidgetStats.inFlight = false;
            pendingResult.finish();
        }
    }
}
