package ir.melderel.billingclient.web.helpers;

import customtabs.TabIntentBuilder;

import runtime.ContractChecks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import customtabsintent.TabIntent;

public final class IntentHelper {
   public static final IntentHelper INSTANCE = new IntentHelper();

   private IntentHelper() {
   }

   public final String callbackIntentUri(String applicationId) {
      ContractChecks.checkParameterNotNull(applicationId, "applicationId");
      return "billing-sdk://" + applicationId + "/payment-callback";
   }

   /**
    * CustomTabLauncherActivity launches this intent for result, so no flag is added and the
    * builder's options go unused. The intent is pinned to one browser package; if that package is
    * absent, starting it throws ActivityNotFoundException.
    */
   public final Intent customTabIntent(String url) {
      ContractChecks.checkParameterNotNull(url, "url");
      TabIntent tabIntent = (new TabIntentBuilder()).build();
      Object intentObject = tabIntent.intent;
      Intent intent = (Intent)intentObject;
      intent.setData(Uri.parse(url));
      ((Intent)intentObject).setPackage("com.android.chrome");
      return (Intent)intentObject;
   }

   public final Intent externalBrowserIntent(Context context, String url) {
      ContractChecks.checkParameterNotNull(context, "context");
      ContractChecks.checkParameterNotNull(url, "url");
      Intent intent = (new Intent("android.intent.action.VIEW", Uri.parse(url))).addFlags(268435456);
      ContractChecks.checkValueNotNull(intent, "addFlags(...)");
      return intent;
   }

   /**
    * Unlike customTabIntent, this starts the tab directly from any context, adds the launch flag
    * and passes the builder's options.
    */
   public final void openCustomTab(Context context, String url) {
      ContractChecks.checkParameterNotNull(context, "context");
      ContractChecks.checkParameterNotNull(url, "url");
      TabIntentBuilder builder = new TabIntentBuilder();
      TabIntent tabIntent = builder.build();
      Object intentObject = tabIntent.intent;
      Intent intent = (Intent)intentObject;
      ((Intent)intentObject).addFlags(268435456);
      intent.setData(Uri.parse(url));
      context.startActivity(intent, (Bundle)tabIntent.options);
   }

   public final void openExternalBrowser(Context context, String url) {
      ContractChecks.checkParameterNotNull(context, "context");
      ContractChecks.checkParameterNotNull(url, "url");
      Intent intent = (new Intent("android.intent.action.VIEW", Uri.parse(url))).addFlags(268435456);
      ContractChecks.checkValueNotNull(intent, "addFlags(...)");
      context.startActivity(intent);
   }
}
