/*
 * Builds the payment callback URI and the intents that open a URL in a custom tab or an external
 * browser. customTabIntent and externalBrowserIntent only return an intent for the caller to
 * start. openCustomTab and openExternalBrowser start it at once from the given context.
 */
package ir.melderel.billingclient.web.helpers;

import androidx.browser.customtabs.CustomTabsIntent;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;


public final class IntentHelper {
   public static final IntentHelper INSTANCE = new IntentHelper();

   private IntentHelper() {
   }

   public final String callbackIntentUri(String applicationId) {
      Intrinsics.checkNotNullParameter(applicationId, "applicationId");
      return "billing-sdk://" + applicationId + "/payment-callback";
   }

   public final Intent customTabIntent(String url) {
      Intrinsics.checkNotNullParameter(url, "url");
      CustomTabsIntent tabIntent = (new CustomTabsIntent.Builder()).build();
      Intent intent = tabIntent.intent;
      intent.setData(Uri.parse(url));
      // Setting the package limits resolution to Chrome; no NEW_TASK flag is added, so the caller
      // decides how to start the intent.
      intent.setPackage("com.android.chrome");
      return intent;
   }

   public final Intent externalBrowserIntent(Context context, String url) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(url, "url");
      Intent intent = (new Intent("android.intent.action.VIEW", Uri.parse(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
      return intent;
   }

   public final void openCustomTab(Context context, String url) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(url, "url");
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      CustomTabsIntent tabIntent = builder.build();
      Intent intent = tabIntent.intent;
      // NEW_TASK lets a non-activity context start the tab; the builder's start animation bundle
      // is passed along with it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(url));
      context.startActivity(intent, tabIntent.startAnimationBundle);
   }

   public final void openExternalBrowser(Context context, String url) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(url, "url");
      Intent intent = (new Intent("android.intent.action.VIEW", Uri.parse(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
      context.startActivity(intent);
   }
}
