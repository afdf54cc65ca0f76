/*
 * Robolectric test that drives the app by hand and prints what a user would see. It launches the
 * main activity's settings screen, optionally picks a prompt type, then runs the TTTService start
 * that the app queued. Next it copies each given text to the clipboard, follows whichever prompt
 * appears, popup or notification, and prints the screen that opens. click and dump walk the view
 * tree depth first.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.taptotranslate.TTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start under Robolectric, its host here: it plays the platform and the user.
 * mvn -q test -Dtest=StartApp -Dprompt=Icon -Dcopy=hello,xyzzy
 * (prompt: a prompt type to pick on the settings screen first; copy: the texts to copy, one by one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The launcher intent has no search action, so MainActivity shows the settings screen.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        String prompt = System.getProperty("prompt");
        if (prompt != null) {
            // Picking a prompt saves it and refreshes settings through the radio group's listener
            // before the service is started below.
            click(main.getWindow().getDecorView(), prompt);
        }
        print("Screen", main.findViewById(android.R.id.content));

        // Drains the queue of started services and keeps the latest start request.
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        if (started == null) {
            System.out.println("TTTService is not running");
            return;
        }
        // Creates the service and delivers one start command, as the platform would after
        // startService.
        Robolectric.buildService(TTTService.class, started).create().startCommand(0, 1);
        System.out.println("TTTService is running");

        String copy = System.getProperty("copy", "");
        // An empty or absent copy property gives no texts; otherwise the value is split on commas,
        // so a single text cannot contain one.
        for (String text : copy.isEmpty() ? new String[0] : copy.split(",")) {
            Thread.sleep(1000); // the service ignores a copy within a second of the last
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", text));
            // Idling the main looper lets clipboard callbacks and posted work run before the
            // windows are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("\nCopied \"" + text + "\"");

            View popup = null;
            // The popup is any window containing the popup button; the last such window wins.
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
                popup = window.findViewById(R.id.popupButton) != null ? window : popup;
            }
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            if (popup != null) {
                print("Popup", popup);
                System.out.println("Tap the popup");
                popup.findViewById(R.id.popupButton).performClick();
            } else if (notifications.getActiveNotifications().length > 0) {
                Notification notification = notifications.getActiveNotifications()[0].getNotification();
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                System.out.println("Tap the notification");
                notification.contentIntent.send();
                // Cleared so the next copy does not find this notification again.
                notifications.cancelAll();
            }
            // Whatever activity the prompt started is built and its content printed; nothing here
            // means the copy opened no screen.
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (opened == null) {
                System.out.println("Nothing shows");
            } else {
                print("Screen", Robolectric.buildActivity(MainActivity.class, opened).setup().get()
                        .findViewById(android.R.id.content));
            }
        }
    }

    /**
     * Depth-first search that clicks the first CompoundButton whose text equals the given text
     * exactly, returning whether a click happened so the search stops there.
     */
    private static boolean click(View view, String text) {
        if ((view instanceof CompoundButton) && text.equals(((CompoundButton) view).getText().toString())) {
            System.out.println("Pick \"" + text + "\"");
            return view.performClick();
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void print(String title, View view) {
        System.out.println(title + ":");
        dump(view);
    }

    private static void dump(View view) {
        // Hidden views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before TextView because it is a TextView subclass; buttons
        // print as [x] or [ ] followed by their text.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println("  [" + (button.isChecked() ? "x" : " ") + "] " + button.getText());
        } else if (view instanceof TextView) {
            // Continuation lines are indented to stay under the title.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        } else if (view instanceof ImageButton) {
            // Image buttons have no text, so their content description identifies them.
            System.out.println("  (" + view.getContentDescription() + ")");
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            dump(((ViewGroup) view).getChildAt(i));
        }
    }
}
