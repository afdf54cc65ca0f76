/*
 * Robolectric tests for tap-to-translate, covering the app start, the clipboard service with its
 * popup and notification prompts, the settings screen, the broadcast exchange with other family
 * apps and the lookup screen. Each service test begins with the start that the app queued on
 * launch, taken by startedService. It then drives the service by putting clips on the clipboard
 * and idling the main looper. Helpers find the popup among the window manager's views, read the
 * text a lookup screen shows, and install a fake family app with a query receiver.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenlerel.monetization.Billing;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    /**
     * Package of a fake second family app, installed where a test needs one.
     */
    private static final String OTHER = "com.fenlerel.msdict.other";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Billing.setPurchasedForTest(false);
        System.clearProperty("ttt_service_restart_on_kill");
    }


    @Test
    public void startRunsServiceAndAsksFamilyForSettings() {
        // Consumes the start queued at launch, which the defaults (switch on, own package
        // selected) make refreshTapToTranslate request.
        startedService();

        // With another app that has a query receiver and no initialized flag, a fresh onCreate
        // broadcasts a query to it naming this app as the asker.
        installFamilyApp(OTHER);
        ((MSDictApp) app).onCreate();
        Intent query = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.fenlerel.msdict.intent.action.ttt.query", query.getAction());
        assertEquals(OTHER, query.getStringExtra("package-target"));
        assertEquals(app.getPackageName(), query.getStringExtra("package-query"));

        shadowOf(app).clearBroadcastIntents();
        // Once settings are initialized no query is sent, and with the switch off onCreate stops
        // the service instead of starting it.
        prefs.edit().putBoolean("ttt_settings_initialized", true).putBoolean("ttt_translate_switch", false).commit();
        ((MSDictApp) app).onCreate();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void popupShowsUsableDictionaryAndTapOpensItsLookup() {
        startedService();
        // The service reacts to the copied word with a popup naming the dictionary to open.
        copy(ClipData.newPlainText("text", "hello"));

        View popup = popup();
        // Only English-Spanish is offered; the secondary line is hidden, which text() reports as
        // null.
        assertEquals("English-Spanish", text(popup, R.id.primaryText));
        assertNull(text(popup, R.id.secondaryText));
        popup.findViewById(R.id.popupButton).performClick();
        // Tapping the popup removes it and starts a dictionary search; the expected screen
        // includes the help line, which MainActivity adds only when the intent carries the help
        // extra and help was never shown.
        assertNull(popup());
        assertEquals("English-Spanish: hello - hola\n" + app.getString(R.string.lookup_help),
                openedScreen("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH"));
    }

    @Test
    public void popupHidesAfterFiveSecondsOrOnTouchOutside() throws Exception {
        startedService();
        copy(ClipData.newPlainText("text", "hello"));
        // 4.9 s after the copy the popup is still up; 0.2 s more, 5.1 s in total, passes the
        // five-second limit and removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(popup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(popup());

        // Waits out the one-second copy guard so the same word is handled again; an ACTION_OUTSIDE
        // touch then dismisses the new popup.
        Thread.sleep(1000);
        copy(ClipData.newPlainText("text", "hello"));
        popup().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertNull(popup());
    }

    @Test
    public void wordInNoDictionaryOpensSearchThatSaysSo() {
        startedService();
        // xyzzy is in no dictionary, so the tap opens a platform search whose forward scan ends at
        // -1 and shows the not-found message.
        copy(ClipData.newPlainText("text", "xyzzy"));
        popup().findViewById(R.id.popupButton).performClick();
        assertTrue(openedScreen(Intent.ACTION_SEARCH).startsWith("No dictionary has xyzzy"));
    }

    @Test
    public void switchButtonPutsOtherDictionaryFirst() {
        // With the purchase, the paid Spanish-English dictionary is offered too, as the secondary
        // line for pan.
        Billing.setPurchasedForTest(true);
        startedService();
        copy(ClipData.newPlainText("text", "pan"));
        View popup = popup();
        assertEquals("Spanish-English", text(popup, R.id.secondaryText));

        // Switching saves es-en.txt as the last opened dictionary and, once the looper passes 600
        // ms, swaps the two lines; the tap then opens Spanish-English.
        popup.findViewById(R.id.switchButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("es-en.txt", prefs.getString("LastOpenDict", null));
        popup = popup();
        assertEquals("Spanish-English", text(popup, R.id.primaryText));
        assertEquals("English-Spanish", text(popup, R.id.secondaryText));
        popup.findViewById(R.id.popupButton).performClick();
        assertTrue(openedScreen("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH").startsWith("Spanish-English: pan - bread"));
    }

    @Test
    public void settingsButtonOpensSettings() {
        startedService();
        copy(ClipData.newPlainText("text", "hello"));
        // The settings button starts the settings action and closes the popup; MainActivity shows
        // settings for any action that is not a search.
        popup().findViewById(R.id.settingsButton).performClick();
        assertEquals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(popup());
    }

    @Test
    public void notificationPromptPostsTextThatOpensLookup() throws Exception {
        // The prompt type is set in preferences before the service is created; with it, the copy
        // posts a notification titled with the word and shows no popup.
        prefs.edit().putString("ttt_prompt_type", "Notification").commit();
        startedService();
        copy(ClipData.newPlainText("text", "hello"));

        assertNull(popup());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the notification's intent starts a platform search for the word.
        notification.contentIntent.send();
        assertTrue(openedScreen(Intent.ACTION_SEARCH).startsWith("English-Spanish: hello - hola"));
    }

    @Test
    public void immediatePromptOpensLookupAtOnce() {
        // With the Immediate prompt, a copy opens the dictionary search directly, without popup or
        // notification.
        prefs.edit().putString("ttt_prompt_type", "Immediate").commit();
        startedService();
        copy(ClipData.newPlainText("text", "hello"));
        assertNull(popup());
        assertTrue(openedScreen("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH").startsWith("English-Spanish: hello - hola"));
    }

    @Test
    public void serviceGuards() throws Exception {
        ServiceController<TTTService> service = startedService();
        // Whitespace-only text shows nothing, and hello copied right after falls within the
        // one-second guard and is ignored too.
        copy(ClipData.newPlainText("text", "  "));
        assertNull(popup());
        copy(ClipData.newPlainText("text", "hello"));
        assertNull("a copy within a second is ignored", popup());

        Thread.sleep(1000);
        // An HTML clip is still looked up by its text.
        copy(ClipData.newHtmlText("html", "hello", "<b>hello</b>"));
        popup().findViewById(R.id.popupButton).performClick();
        assertTrue(openedScreen("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH").contains("hello - hola"));

        Thread.sleep(1000);
        // Selecting another app in the shared file makes the service stop itself on the next copy
        // instead of prompting.
        TapToTranslateSettings.getInstance().save(app, "ttt_dict_package", OTHER);
        copy(ClipData.newPlainText("text", "hello"));
        assertNull(popup());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Thread.sleep(1000);
        // The own package is restored before destroy, so the last check fails only because the
        // destroyed service stopped listening.
        TapToTranslateSettings.getInstance().save(app, "ttt_dict_package", app.getPackageName());
        service.destroy();
        copy(ClipData.newPlainText("text", "hello"));
        assertNull("a destroyed service no longer listens", popup());
    }

    @Test
    public void restartAlarmFollowsRemoteConfig() {
        ServiceController<TTTService> service = startedService();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Without the system property, removing the task schedules no restart alarm.
        service.get().onTaskRemoved(null);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // With the property set to true, onTaskRemoved schedules an alarm whose pending intent
        // targets TTTService.
        System.setProperty("ttt_service_restart_on_kill", "true");
        service.get().onTaskRemoved(null);
        assertEquals(TTTService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }


    @Test
    public void settingsScreenSavesTellsAndApplies() {
        // The fake app's label, Other dictionary, becomes a choice on the settings screen.
        installFamilyApp(OTHER);
        View screen = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")).setup().get().getWindow().getDecorView();
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        // Clears the start from launch so the checks below see only starts caused by taps.
        shadowOf(app).clearStartedServices();

        // Picking Notification writes preferences and the shared settings, broadcasts
        // ttt-prompt-type and starts the service again.
        tap(screen, "Notification");
        assertEquals("Notification", prefs.getString("ttt_prompt_type", null));
        assertEquals("Notification", settings.getPromptType());
        assertEquals("Notification", lastBroadcast().getStringExtra("ttt-prompt-type"));
        assertNotNull(shadowOf(app).getNextStartedService());

        // Unchecking the switch stores false in both places, broadcasts ttt-enabled false and
        // stops the service.
        tap(screen, "Tap to translate");
        assertFalse(prefs.getBoolean("ttt_translate_switch", true));
        assertFalse(settings.isEnabled());
        assertFalse(lastBroadcast().getBooleanExtra("ttt-enabled", true));
        assertNotNull(shadowOf(app).getNextStoppedService());

        // The switch is turned back on, then choosing the other app stops the service because this
        // app is no longer the selected one.
        tap(screen, "Tap to translate");
        tap(screen, "Other dictionary");
        assertEquals(OTHER, prefs.getString("ttt_dict_package", null));
        assertEquals(OTHER, settings.getDictPackage());
        assertEquals(OTHER, lastBroadcast().getStringExtra("ttt-package-selected"));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void receiverAnswersQueryForThisApp() {
        // Sets the preferences that the answer should carry.
        prefs.edit().putString("ttt_prompt_type", "Immediate").putBoolean("ttt_translate_switch", false).commit();
        // A query addressed to this app from OTHER is answered by a response to OTHER carrying
        // this app's switch and prompt type.
        app.sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.ttt.query")
                .putExtra("package-target", app.getPackageName()).putExtra("package-query", OTHER));
        shadowOf(Looper.getMainLooper()).idle();

        Intent response = lastBroadcast();
        assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
        assertEquals(OTHER, response.getStringExtra("package-query"));
        assertFalse(response.getBooleanExtra("ttt-enabled", true));
        assertEquals("Immediate", response.getStringExtra("ttt-prompt-type"));
    }

    @Test
    public void receiverTakesResponseToItsQuery() {
        shadowOf(app).clearStartedServices();
        Intent response = new Intent("com.fenlerel.msdict.intent.action.ttt.response")
                .putExtra("package-query", app.getPackageName()).putExtra("ttt-prompt-type", "Notification");
        // A response naming this app as asker is applied: its package and prompt go into
        // preferences, the initialized flag is set, and the service stops because OTHER is
        // selected.
        app.sendBroadcast(new Intent(response).putExtra("ttt-package-selected", OTHER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER, prefs.getString("ttt_dict_package", null));
        assertEquals("Notification", prefs.getString("ttt_prompt_type", null));
        assertTrue(prefs.getBoolean("ttt_settings_initialized", false));
        assertNotNull(shadowOf(app).getNextStoppedService());

        // The same response without a selected package makes this app the dictionary app, so the
        // service starts.
        app.sendBroadcast(response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), prefs.getString("ttt_dict_package", null));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void receiverFollowsSharedSettingsAfterNotifyFromAnotherApp() {
        // Another app's change arrives as a shared-file write followed by a notify broadcast
        // naming the notifier.
        TapToTranslateSettings.getInstance().save(app, "ttt_prompt_type", "Immediate");
        TapToTranslateSettings.getInstance().save(app, "ttt_dict_package", OTHER);
        app.sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.ttt.notify").putExtra("package-notifier", OTHER));
        // After 1.5 s of looper time the file's values are in preferences and the service is
        // stopped, since OTHER is now selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals("Immediate", prefs.getString("ttt_prompt_type", null));
        assertEquals(OTHER, prefs.getString("ttt_dict_package", null));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void lookupShowsPaidDictionaryOnlyOncePurchased() {
        // The URI path es-en.txt picks Spanish-English and the word parameter gives Gracias;
        // MainActivity does not read mode.
        Intent search = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse("es-en.txt?word=Gracias&mode=2"), app, MainActivity.class);
        // Without a purchase, only the purchase message shows.
        assertEquals("Spanish-English needs a purchase", screen(search));

        Billing.setPurchasedForTest(true);
        // With it, Gracias is found although the key is lowercase, since getTranslation lowercases
        // the query; hello is reported as absent.
        assertEquals("Spanish-English: Gracias - thank you", screen(search));
        assertEquals("hello is not in Spanish-English", screen(search.setData(Uri.parse("es-en.txt?word=hello"))));
    }

    @Test
    public void lookupHelpShowsOnce() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hello")
                .putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        // The help extra adds the help line on the first lookup only; the second screen shows just
        // the result because the shown flag is now stored.
        assertEquals("English-Spanish: hello - hola\n" + app.getString(R.string.lookup_help), screen(search));
        assertEquals("English-Spanish: hello - hola", screen(search));
    }

    /** The service that the app asked for at its start, run as the platform runs it. */
    private ServiceController<TTTService> startedService() {
        // Fails unless the queued start is for TTTService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TTTService.class.getName(), started.getComponent().getClassName());
        // create then startCommand mirrors how the platform brings up a started service.
        return Robolectric.buildService(TTTService.class, started).create().startCommand(0, 1);
    }

    private void copy(ClipData clip) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        // Idling lets posted clipboard callbacks run before the test looks for a prompt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View popup() {
        // Returns the first window-manager view holding the popup button, or null when none is
        // showing.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(R.id.popupButton) != null) {
                return window;
            }
        }
        return null;
    }

    private String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // A hidden TextView reads as null, so tests can assert that a line is not shown.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
    }

    /** Opens the screen that the app started last and returns what it shows. */
    private String openedScreen(String action) {
        // Takes the next started activity from the queue and checks its action before building the
        // screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return screen(intent);
    }

    private String screen(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        // A lookup screen's only content is the TextView set by showLookup, so the first child
        // carries its text.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Most recent broadcast sent by the app.
        return intents.get(intents.size() - 1);
    }

    private void tap(View screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches contained text case-insensitively, so a label that contains
        // the given text also matches; the first match is clicked.
        screen.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private void installFamilyApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This label is what the settings screen lists for the app.
        info.applicationInfo.nonLocalizedLabel = "Other dictionary";
        shadowOf(app.getPackageManager()).installPackage(info);
        // A receiver for the query action under the fake package lets the app find it as a family
        // app.
        ComponentName receiver = new ComponentName(packageName, "com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("com.fenlerel.msdict.intent.action.ttt.query"));
    }
}
