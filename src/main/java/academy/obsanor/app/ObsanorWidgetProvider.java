/*
 * Home-screen widget provider that handles the system widget broadcasts plus two custom actions,
 * REFRESH and TALK, mostly by redrawing through WidgetSupport.updateWidgets. Per-widget state
 * lives in the widget SharedPreferences under the keys turn_<id> and talkAt_<id>. A TALK broadcast
 * advances that widget's turn counter and stamps the time, and onDeleted removes both keys for
 * each removed widget. TALK and system update broadcasts also start WidgetStats.refreshStats with
 * goAsync(), which keeps the broadcast pending after onReceive returns.
 */
package academy.obsanor.app;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.bridge.WidgetStats;

import app.widget.WidgetSupport;

import kotlin.Pair;

public final class ObsanorWidgetProvider extends AppWidgetProvider {
    // Expression names mapped to their resource ids.
    public static final Map<String, Integer> expressions = MapsKt.mapOf(new Pair[]{new Pair("greeting", R.array.greeting), new Pair("talking", R.array.talking), new Pair("thinking", R.array.thinking), new Pair("concerned", R.array.concerned), new Pair("listening", R.array.listening), new Pair("encourage", R.array.encourage)});

    /**
     * A resize or options change only redraws through updateWidgets(context), which receives
     * neither appWidgetId nor the new options bundle.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(options, "options");
        WidgetSupport.updateWidgets(context);
    }

    @Override
    public final void onDeleted(Context context, int[] ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ids, "ids");
        // All removals go into one editor and are written by a single apply(); for ids {4, 9} this
        // removes turn_4, talkAt_4, turn_9 and talkAt_9 in one write.
        SharedPreferences.Editor edit = WidgetSupport.getWidgetPreferences(context).edit();
        for (int i : ids) {
            edit.remove("turn_" + i).remove("talkAt_" + i);
        }
        edit.apply();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A null action, or one matching none of the three handled actions, falls through to the
        // base class handler at the end of the method.
        String action = intent.getAction();
        if (action != null) {
            // Switch on the action's hash, then confirm with equals.
            int hashCode = action.hashCode();
            if (hashCode != -556207055) {
                if (hashCode != 1619576947) {
                    if (hashCode == 550189814 && action.equals("academy.obsanor.widget.TALK")) {
                        // The id defaults to 0 when the extra is missing, and the TALK is acted on
                        // only if the id is among the ids currently bound to this provider, so an
                        // unknown id changes no preference.
                        int appWidgetId = intent.getIntExtra("appWidgetId", 0);
                        int[] managerIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ObsanorWidgetProvider.class));
                        Intrinsics.checkNotNullExpressionValue(managerIds, "access$managerIds(...)");
                        // The loop leaves index at the matching position or sets it to -1, and
                        // found becomes 1 only for a match.
                        int found = 0;
                        int length = managerIds.length;
                        int index = 0;
                        while (true) {
                            if (index >= length) {
                                index = -1;
                                break;
                            } else if (appWidgetId == managerIds[index]) {
                                break;
                            } else {
                                index++;
                            }
                        }
                        if (index >= 0) {
                            found = 1;
                        }
                        if (found != 0) {
                            SharedPreferences widgetPreferences = WidgetSupport.getWidgetPreferences(context);
                            // One timestamp feeds both the turn lookup and the stored talkAt
                            // value, so the two agree; with a current turn of 999999 the stored
                            // turn becomes (999999 + 1) % 1000000 = 0.
                            long currentTimeMillis = System.currentTimeMillis();
                            Intrinsics.checkNotNull(widgetPreferences);
                            // Advance this widget's turn counter, wrapping at one million.
                            widgetPreferences.edit().putInt("turn_" + appWidgetId, (WidgetSupport.getTurnIndex(widgetPreferences, appWidgetId, currentTimeMillis) + 1) % 1000000).putLong("talkAt_" + appWidgetId, currentTimeMillis).apply();
                            // apply() updates the in-memory preferences at once, so this redraw
                            // already sees the new turn and talkAt values even before the disk
                            // write ends.
                            WidgetSupport.updateWidgets(context);
                            // The PendingResult from goAsync() keeps the broadcast alive after
                            // onReceive returns; finishing it is left to refreshStats.
                            WidgetStats.refreshStats(context, goAsync());
                        }
                        // The TALK branch returns without calling super, whether or not the id was
                        // found.
                        return;
                    }
                } else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {
                    // The base class turns the system update into an onUpdate call, which redraws;
                    // the stats refresh then starts asynchronously.
                    super.onReceive(context, intent);
                    WidgetStats.refreshStats(context, goAsync());
                    return;
                }
            } else if (action.equals("academy.obsanor.widget.REFRESH")) {
                // REFRESH only redraws; it touches neither the stats nor the preferences.
                WidgetSupport.updateWidgets(context);
                return;
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * ids is not used; updateWidgets works from the context alone.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(ids, "ids");
        WidgetSupport.updateWidgets(context);
    }
}
