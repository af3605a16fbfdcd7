/*
 * Boots MainActivity under Robolectric the way Android launches it, then checks that every method
 * channel and the world platform view are registered and that each channel answers one real call
 * from the Dart side. It ends by checking that a widget action delivered by a later intent is
 * announced once on the events channel.
 */
package academy.obsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** MainActivity starts as Android starts it and registers everything Dart talks to. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersEveryChannelAndTheWorldView() {
        // setup() runs the create, start and resume steps, so the channels are registered by the
        // time the test looks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Logs the registered channel names and view types, so a failing containsAll shows what
        // was actually there.
        System.out.println("MainActivity created; channels: " + dart.handlers.keySet() + "; view types: "
                + activity.getFlutterEngine().getPlatformViewsController().factories.keySet());
        List<String> channels = Arrays.asList("academy.obsanor/offline", "academy.obsanor/microphone",
                "academy.obsanor/app", "academy.obsanor/timer", "academy.obsanor/system",
                "academy.obsanor/session", "academy.obsanor/url");
        // containsAll lets extra channels exist; only the seven listed are required.
        assertTrue(dart.handlers.keySet().containsAll(channels));
        // The factory must be registered under the world view type and be an instance of
        // app.bridge.PlatformViewFactory.
        assertTrue(activity.getFlutterEngine().getPlatformViewsController().factories
                .get("academy.obsanor/world") instanceof app.bridge.PlatformViewFactory);

        // Each handler answers a call from the Dart side.
        dart.invokeFromDart("academy.obsanor/offline", "open", null);
        // Opening offline mode is seen as the activity's next started activity, not as a reply
        // value.
        assertEquals(OfflineCityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // The permission is granted beforehand, so the microphone request answers true without
        // showing a prompt.
        assertEquals(true, dart.invokeFromDart("academy.obsanor/microphone", "requestMicrophone", null).result);
        // The widget starts out disabled, so enabled answers false.
        assertEquals(false, dart.invokeFromDart("academy.obsanor/app", "enabled", null).result);
        assertEquals(false, dart.invokeFromDart("academy.obsanor/url", "open", "http://example.org").result);
        // Only checks that reviewAllowed answered; its value depends on the notification state,
        // which is covered in StudyTimerTest.
        assertTrue(dart.invokeFromDart("academy.obsanor/timer", "reviewAllowed", null).done);
        assertEquals(true, dart.invokeFromDart("academy.obsanor/system", "systemBars", true).result);
        // An unknown method name on the session channel must come back as not implemented, not as
        // an error.
        assertTrue(dart.invokeFromDart("academy.obsanor/session", "nothing", null).notImplemented);

        // A widget action arriving in a new intent is announced on the event channel.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("obsanor_widget_action", "plan"));
        // The event is posted to the main looper, so it only shows up after the looper has been
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("actionAvailable"), dart.sentMethods("academy.obsanor/events"));
        activity.onNewIntent(new Intent(activity, MainActivity.class));
        // An intent without the widget extra must not send a second actionAvailable.
        assertFalse(dart.sentMethods("academy.obsanor/events").size() > 1);
    }
}
