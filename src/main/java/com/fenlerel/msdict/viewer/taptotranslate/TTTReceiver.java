/*
 * Keeps tap-to-translate settings in step across packages that handle the same three broadcast
 * actions: query, response and notify. A package sends a query naming a target package. The target
 * answers with a response holding its enabled switch, selected dictionary package and prompt type,
 * addressed back to the querying package, which stores them and starts or stops its own
 * tap-to-translate. Notify broadcasts carry one changed setting from the notifier, and every other
 * package reloads TapToTranslateSettings and copies any differing values into its own preferences.
 * All state is shared through the default SharedPreferences keys ttt_dict_package,
 * ttt_translate_switch and ttt_prompt_type.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.List;
import java.util.Random;

public class TTTReceiver extends BroadcastReceiver {
    /**
     * Lists every broadcast receiver on the device, in any package, that declares the query
     * action, which is the set of packages taking part in this exchange.
     */
    public static List<ResolveInfo> queryReceivers(Context context) {
        Intent pkgQueryIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
        return context.getPackageManager().queryBroadcastReceivers(pkgQueryIntent, 0);
    }

    private void handleQuery(final Context context, final Intent intent) {
        // package-target is the package asked for its settings, package-query is the asking package
        String packageNameTarget = intent.getStringExtra("package-target");
        String packageNameQuery = intent.getStringExtra("package-query");

        // Answers only when this package is the one being asked; queries aimed at other packages
        // are ignored.
        if (packageNameTarget.equals(context.getPackageName())) {
            // send-back information to package-query
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String cachedTTTPackageSelect = prefs.getString("ttt_dict_package",
                    null);
            // An unset switch reads as enabled, and an unset prompt type falls back to the icon
            // prompt string.
            boolean tttEnabled = prefs.getBoolean("ttt_translate_switch", true);
            String promptType = prefs.getString(
                    "ttt_prompt_type",
                    context.getString(R.string.settings_ttt_prompt_icon));

            Intent pkgResponseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            pkgResponseIntent.putExtra("ttt-enabled", tttEnabled);
            pkgResponseIntent.putExtra("ttt-package-selected", cachedTTTPackageSelect);
            pkgResponseIntent.putExtra("ttt-prompt-type", promptType);
            // The querying package name is echoed back, so each receiver of the response can tell
            // whether the reply is meant for it.
            pkgResponseIntent.putExtra("package-query", packageNameQuery);

            context.sendBroadcast(pkgResponseIntent);
        }
    }

    public static void notifySelectedPackage(Context context,
                                             String dictPackageSelected) {
        // Each notify carries exactly one setting plus the notifier's package name; handleNotify
        // ignores notifies from its own package.
        Intent pkgNotifyIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");

        // package-info
        pkgNotifyIntent.putExtra("package-notifier", context.getPackageName());

        // extra information
        pkgNotifyIntent.putExtra("ttt-package-selected", dictPackageSelected);

        context.sendBroadcast(pkgNotifyIntent);
    }

    public static void notifyEnabled(Context context, boolean enabled) {
        Intent pkgNotifyIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");

        // package-info
        pkgNotifyIntent.putExtra("package-notifier", context.getPackageName());

        // extra information
        pkgNotifyIntent.putExtra("ttt-enabled", enabled);

        context.sendBroadcast(pkgNotifyIntent);
    }

    public static void refreshSettings(Context context) {
        // Settings are initialised before the app refreshes tap-to-translate, so the refresh sees
        // current values.
        TapToTranslateSettings.init(context);

        MSDictApp.refreshTapToTranslate(context);
    }

    private void handleResponse(Context context, Intent intent) {
        String pkgNameQuery = intent.getStringExtra("package-query");

        // Responses addressed to another querying package are dropped.
        if (context.getPackageName().equals(pkgNameQuery)) {
            String dictPackageSelected = intent
                    .getStringExtra("ttt-package-selected");
            String currentPackage = context.getPackageName();

            // A null or empty selection becomes this package, so a reply without a selection makes
            // this package the active dictionary and starts its service below.
            if (TextUtils.isEmpty(dictPackageSelected)) {
                dictPackageSelected = currentPackage;
            }

            // A response without the ttt-enabled extra counts as enabled.
            boolean tttSwitchState = intent.getBooleanExtra("ttt-enabled", true);
            String promptType = intent.getStringExtra("ttt-prompt-type");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // prepare shared preferences
            prefsEditor.putString("ttt_dict_package", dictPackageSelected);
            prefsEditor.putBoolean("ttt_translate_switch", tttSwitchState);
            prefsEditor.putString("ttt_prompt_type", promptType);
            // Marks the settings as received from another package.
            prefsEditor.putBoolean("ttt_settings_initialized", true);

            // commit writes synchronously, so the values are stored before tap-to-translate is
            // started or stopped.
            prefsEditor.commit();

            // Only the selected package runs tap-to-translate; each other package stops its own.
            if (currentPackage.equals(dictPackageSelected)) {
                MSDictApp.startTapToTranslate(context);
            } else {
                MSDictApp.stopTapToTranslate(context);
            }
        }
    }

    public static void notifyPromptType(Context context, String promptType) {
        Intent pkgNotifyIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");

        // package-info
        pkgNotifyIntent.putExtra("package-notifier", context.getPackageName());

        // extra information
        pkgNotifyIntent.putExtra("ttt-prompt-type", promptType);

        context.sendBroadcast(pkgNotifyIntent);
    }

    private void handleNotify(final Context context, Intent intent) {
        final String pkgNameNotifier = intent.getStringExtra("package-notifier");

        if (!context.getPackageName().equals(pkgNameNotifier)) {
            // package-notifier is not this package, need to update SharedPreferences
            Random random = new Random();
            // The delay is from 0 to 1499 ms.
            int delay = random.nextInt(1500);
            Handler handler = new Handler();
            // goAsync keeps the broadcast open after onReceive returns, until
            // pendingResult.finish() runs at the end of the delayed task.
            final PendingResult pendingResult = goAsync();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor preferenceEditor = prefs.edit();

                    boolean tttSwitchStateLocal = prefs.getBoolean("ttt_translate_switch", true);
                    String cachedTTTPackageSelectLocal = prefs.getString("ttt_dict_package",
                            null);
                    String promptTypeLocal = prefs.getString(
                            "ttt_prompt_type",
                            null);

                    TapToTranslateSettings.init(context);

                    // Loads the values from the settings store; these are the target values that
                    // the local preferences are compared against.
                    TapToTranslateSettings.getInstance().load(context);

                    boolean tttSwitchStateTarget = TapToTranslateSettings.getInstance().isEnabled();
                    String cachedTTTPackageSelectTarget = TapToTranslateSettings.getInstance().getDictPackage();
                    String promptTypeTarget = TapToTranslateSettings.getInstance().getPromptType();

                    if (tttSwitchStateTarget != tttSwitchStateLocal) {
                        preferenceEditor.putBoolean("ttt_translate_switch",
                                tttSwitchStateTarget);
                    }

                    // If the local package value is null, equals returns false, so the target
                    // value is written.
                    if (!cachedTTTPackageSelectTarget.equals(cachedTTTPackageSelectLocal)) {
                        preferenceEditor.putString("ttt_dict_package",
                                cachedTTTPackageSelectTarget);
                    }

                    if (!promptTypeTarget.equals(promptTypeLocal)) {
                        preferenceEditor.putString("ttt_prompt_type",
                                promptTypeTarget);
                    }

                    // Only keys whose values differ were put into the editor; apply writes them
                    // asynchronously before tap-to-translate is refreshed.
                    preferenceEditor.apply();

                    MSDictApp.refreshTapToTranslate(context);
                    pendingResult.finish();
                }
            }, delay);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // Actions other than these three are ignored.
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
            handleQuery(context, intent);
        } else if (action
                .equals("com.fenlerel.msdict.intent.action.ttt.response")) {
            handleResponse(context, intent);
        } else if (action
                .equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
            handleNotify(context, intent);
        }
    }
}
