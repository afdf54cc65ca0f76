/*
 * Application class that, on every start, switches the tap-to-translate service on or off from the
 * shared settings. Until settings are marked initialized, it also broadcasts a settings query to
 * the first other app found with a matching receiver. refreshTapToTranslate decides the service
 * state, and the start and stop helpers just wrap startService and stopService for TTTService.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.fenlerel.monetization.Billing;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class MSDictApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        refreshTapToTranslate(this);

        // The flag stays false until a response sets it, so the query is sent again on each start
        // until then.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ttt_settings_initialized", false)) {
            // ask another app of the family for its tap-to-translate settings (TTTReceiver.handleResponse)
            for (ResolveInfo info : TTTReceiver.queryReceivers(this)) {
                String packageName = info.activityInfo.packageName;

                if (!packageName.equals(getPackageName())) {
                    Intent pkgQueryIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
                    pkgQueryIntent.putExtra("package-target", packageName);
                    pkgQueryIntent.putExtra("package-query", getPackageName());
                    sendBroadcast(pkgQueryIntent);
                    // Only the first package other than this one is asked, because the receiver
                    // list may also hold this app.
                    break;
                }
            }
        }
    }

    public static void startTapToTranslate(Context context) {
        context.startService(new Intent(context, TTTService.class));
    }

    public static void stopTapToTranslate(Context context) {
        context.stopService(new Intent(context, TTTService.class));
    }

    public static void refreshTapToTranslate(Context context) {
        TapToTranslateSettings.init(context);
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        // init loads only when it creates the instance, so load runs again to pick up changes made
        // since.
        settings.load(context);

        // Runs the service only when the switch is on and this app is the chosen dictionary app;
        // with the defaults (switch true, own package) it starts.
        if (settings.isEnabled() && context.getPackageName().equals(settings.getDictPackage())) {
            startTapToTranslate(context);
        } else {
            stopTapToTranslate(context);
        }
    }

    public static boolean isPurchased(Context context) {
        return Billing.isPurchased(context);
    }
}
