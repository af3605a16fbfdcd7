package ir.melderel.billingclient.web.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import ir.melderel.billingclient.web.MelderelWebPayment;
import ir.melderel.billingclient.web.helpers.IntentHelper;

import kotlin.Unit;

/**
 * Hosts a custom tab started for result, so either the tab's return or a close request from
 * MelderelWebPayment ends this activity.
 */
public final class CustomTabLauncherActivity extends Activity {

  private static final int REQUEST_CUSTOM_TAB = 1001;
  private static final String EXTRA_URL = "url";

  public static final ir.melderel.billingclient.web.activities.CustomTabLauncherActivity.Companion Companion = new ir.melderel.billingclient.web.activities.CustomTabLauncherActivity.Companion(null);

  // Entry point of the close-custom-tab callback registered in onCreate.
  public static Unit closeCustomTab(ir.melderel.billingclient.web.activities.CustomTabLauncherActivity activity) {
    return finishCustomTab(activity);
  }

  private static final Unit finishCustomTab(ir.melderel.billingclient.web.activities.CustomTabLauncherActivity activity) {
    // The request code must match startActivityForResult below; finishActivity only closes an
    // activity started with that code.
    activity.finishActivity(REQUEST_CUSTOM_TAB);
    return Unit.INSTANCE;
  }

  // The static form of Companion.createIntent, for Kotlin callers.
  public static Intent createIntent(Context context, String url) {
    return Companion.createIntent(context, url);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // resultCode and data are ignored, so every return from the tab counts as a dismissal.
    if (requestCode == REQUEST_CUSTOM_TAB) {
      MelderelWebPayment.INSTANCE.paymentDismissCallback();
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String url = this.getIntent().getStringExtra(EXTRA_URL);
    // Without a url the activity finishes at once and never registers a callback.
    if (url == null) {
      this.finish();
    } else {
      // The callback is registered before launching so a close request can reach the open tab;
      // onDestroy removes it.
      MelderelWebPayment.INSTANCE.registerCloseCustomTabCallback(() -> CustomTabLauncherActivity.closeCustomTab(this));
      IntentHelper helper = IntentHelper.INSTANCE;
      Intent intent = helper.customTabIntent(url);
      this.startActivityForResult(intent, REQUEST_CUSTOM_TAB);
    }
  }

  @Override
  public void onDestroy() {
    MelderelWebPayment.INSTANCE.unregisterCloseCustomTabCallback();
    super.onDestroy();
  }

  public static final class Companion {
    /**
     * The extra key is the one onCreate reads.
     */
    public final Intent createIntent(Context context, String url) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(url, "url");
      Intent baseIntent = new Intent(context, ir.melderel.billingclient.web.activities.CustomTabLauncherActivity.class);
      Intent intent = baseIntent.putExtra(EXTRA_URL, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
      return intent;
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }

    private Companion() {
    }
  }
}
