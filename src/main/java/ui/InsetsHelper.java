package ui;

import android.view.WindowInsetsController;

/** API 30 system-bar behaviour around hiding and showing the bars. */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    /** Hidden bars come back briefly on a swipe from the edge. */
    public static void beforeHide(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Shown bars return to the default behaviour. */
    public static void afterShow(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    }
}
