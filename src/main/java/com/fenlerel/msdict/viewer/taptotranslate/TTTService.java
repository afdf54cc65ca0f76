/*
 * Watches the primary clipboard and, when tap-to-translate is enabled and this package is the
 * selected dictionary package, reads the copied text into clipText and prompts according to the
 * stored prompt type. The prompt is a floating overlay popup, a notification, or an immediate
 * lookup. The popup shows the first two dictionaries, lets the user swap the preferred one (stored
 * as LastOpenDict), and searches on tap. searchClipText opens the dictionary that contains the
 * word, preferring the selected one, or falls back to a plain MainActivity search. One Handler
 * runs the hide and retry runnables, and hidePopup cancels both.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.core.url.query.UrlQueryBuilder;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;

public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener,
        View.OnTouchListener {
    /**
     * The view currently added to the window manager, or the last one added; hidePopup and onTouch
     * act on it.
     */
    private View popupView;
    private WindowManager windowManager;
    private Handler handler;
    private Runnable hideRunnable;
    private Runnable retryRunnable;
    private DictionaryInfo selectedDict;
    /**
     * Index, 0 or 1, of the dictionary shown as primary in the popup.
     */
    private int selectedIndex;
    private RelativeLayout contentLayout;
    private ImageButton popupButton;
    private ImageView iconView;
    private ImageButton switchButton;
    private ImageButton settingsButton;
    private FrameLayout rootLayout;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView hintText;
    /**
     * Latest trimmed clipboard text, set in onPrimaryClipChanged and read later by clicks,
     * notifications and the background check.
     */
    private String clipText;
    private ClipboardCheckTask clipboardTask;
    /**
     * Original text positions, captured on the first swap while savedSecondaryX is still 0, and
     * restored after each swap animation.
     */
    private float savedPrimaryX;
    private float savedPrimaryY;
    private float savedSecondaryX;
    private float savedSecondaryY;
    /**
     * Time of the last accepted clipboard change in milliseconds, or -1 before the first one.
     */
    private long lastClipTime;

    private void setPopupView(View view) {
        this.popupView = view;
    }

    private void showPopup(View view, WindowManager.LayoutParams params,
                           final String text, boolean retry) {
        try {
            // addView can throw when the overlay window cannot be added.
            this.windowManager.addView(view, params);

            setPopupView(view);
            this.popupView.setOnClickListener(this);
        } catch (Exception e) {
            // retry once shortly after if the window could not be added
            if (retry) {
                if (this.handler == null) {
                    this.handler = new Handler();
                }

                if (this.retryRunnable != null) {
                    this.handler.removeCallbacks(this.retryRunnable);
                }

                // Any earlier pending retry is replaced, and the retry passes retry=false, so a
                // failure leads to at most one further attempt 100 ms later.
                this.retryRunnable = new PopupRetryTask(view, params, text);
                this.handler.postDelayed(this.retryRunnable, 100L);
            }

        }
    }

    private void launchSearch(String dictUrl) {
        UrlQueryBuilder builder = new UrlQueryBuilder();
        builder.setWord(this.clipText);

        builder.setSearchMode((byte) 2);

        String searchUrlString = dictUrl + "?" + builder.toString();

        Intent searchIntent = new Intent(
                "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse(searchUrlString),
                this,
                MainActivity.class);
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        searchIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        startActivity(searchIntent);
    }

    /**
     * Opens dictionary idx in the shared DictionaryManager when it is not already the current one,
     * and leaves it open afterwards. Returns false if the dictionary could not be opened.
     */
    private boolean lookupInDict(int idx) {
        boolean result = false;
        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        if (!dictManager.getDictionaries()[idx].getUrl().equals(
                dictManager.getCurrentUrl())) {
            dictManager.close();
            dictManager.open(idx);
        }

        if (dictManager.isOpen()) {
            result = dictManager.containsWord(clipText);
        }

        return result;
    }

    /**
     * A dictionary that requires purchase is usable only once the app is purchased; any other
     * dictionary is always usable.
     */
    private boolean isDictUsable(DictionaryInfo dictInfo) {
        boolean usable = false;

        if (dictInfo.requiresPurchase()) {
            if (MSDictApp.isPurchased(this)) {
                usable = true;
            }
        } else {
            usable = true;
        }

        return usable;
    }

    private void animateSwap() {
        if (this.savedSecondaryX == 0.0F) {
            this.savedPrimaryX = this.primaryText.getX();
            this.savedPrimaryY = this.primaryText.getY();
            this.savedSecondaryX = this.secondaryText.getX();
            this.savedSecondaryY = this.secondaryText.getY();
        }

        // The two texts slide to each other's horizontal screen position over 500 ms. When the
        // animation ends, the views return to their saved positions and updatePopupContent
        // rewrites the names from LastOpenDict, so the names look swapped.
        int[] primaryTextLocation = {0, 0};
        int[] secondaryTextLocation = {0, 0};

        this.primaryText.getLocationOnScreen(primaryTextLocation);
        this.secondaryText.getLocationOnScreen(secondaryTextLocation);

        int primaryTextX = primaryTextLocation[0];
        int secondaryTextX = secondaryTextLocation[0];

        ObjectAnimator primaryObj = ObjectAnimator.ofFloat(this.primaryText,
                "x", secondaryTextX);
        ObjectAnimator secondaryObj = ObjectAnimator.ofFloat(
                this.secondaryText, "x", primaryTextX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(primaryObj).with(secondaryObj);
        animatorSet.setDuration(500L);

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                primaryText.setX(savedPrimaryX);
                primaryText.setY(savedPrimaryY);
                secondaryText.setX(savedSecondaryX);
                secondaryText.setY(savedSecondaryY);

                if (popupView.isShown()) {
                    updatePopupContent();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        // From Android O a notification must name a channel, so channel "ttt" is created, which is
        // a no-op if it already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("ttt", getString(R.string.settings_ttt_enabled),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "ttt");
        } else {
            builder = new Notification.Builder(this);
        }

        // Tapping the notification opens MainActivity's search for the text. Notification id 1 and
        // request code 0 with FLAG_UPDATE_CURRENT mean each new clip replaces the previous
        // notification and its query.
        builder.setSmallIcon(R.drawable.ic_ttt)
                .setContentTitle(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, createSearchIntent(text),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(1, builder.build());
    }

    /**
     * Resets the single hide timer: for example, scheduleHide(5000) followed two seconds later by
     * scheduleHide(10000) hides the popup 10 s after the second call, not 3 s later.
     */
    private void scheduleHide(int delay) {
        if (this.handler == null) {
            this.handler = new Handler();
        }

        if (this.hideRunnable == null) {
            this.hideRunnable = new Runnable() {
                public void run() {
                    hidePopup();
                }
            };
        }

        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.postDelayed(this.hideRunnable, delay);
    }

    private View inflatePopupView() {
        // Inflated without a parent; the view becomes the root of its own overlay window through
        // addView.
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.clipboard_circle, null);

        this.rootLayout = (FrameLayout) view;
        this.contentLayout = view.findViewById(R.id.contentLayout);
        this.iconView = view.findViewById(R.id.iconView);
        this.popupButton = view.findViewById(R.id.popupButton);
        this.switchButton = view.findViewById(R.id.switchButton);
        this.settingsButton = view.findViewById(R.id.settingsButton);
        this.primaryText = view.findViewById(R.id.primaryText);
        this.secondaryText = view.findViewById(R.id.secondaryText);
        this.hintText = view.findViewById(R.id.hintText);

        // Every part of the popup routes clicks to onClick, which decides by view identity.
        for (View child : new View[]{this.rootLayout, this.contentLayout, this.iconView, this.popupButton,
                this.switchButton, this.settingsButton, this.primaryText, this.secondaryText, this.hintText}) {
            child.setOnClickListener(this);
        }

        // With FLAG_WATCH_OUTSIDE_TOUCH, a touch outside the window also reaches onTouch as an
        // outside event, which closes the popup.
        view.setOnTouchListener(this);
        updatePopupContent();

        return view;
    }

    private void showPopupIcon(String text) {
        // Removes any popup already shown, so at most one overlay is up at a time.
        hidePopup();

        if (this.windowManager == null) {
            this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        WindowManager.LayoutParams params = createPopupParams();

        showPopup(inflatePopupView(), params, text, true);
        // The popup hides itself after 5 s unless a click resets the timer.
        scheduleHide(5000);
    }

    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams createPopupParams() {
        // Full-width, content-high overlay pinned to the top-left. FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        if (isMultiPane()) {
            // On multi-pane layouts the popup is narrowed to 400 dp.
            params.width = (int) DisplayUtils.dpToPx(400.0F);
        }

        return params;
    }

    private void dispatchPrompt(String text) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        final String promptIcon = getString(R.string.settings_ttt_prompt_icon);
        final String promptWidget = getString(R.string.settings_ttt_prompt_widget);
        final String promptNotification = getString(R.string.settings_ttt_prompt_notification);
        final String promptImmediate = getString(R.string.settings_ttt_prompt_immediate);

        TapToTranslateSettings.init(this);
        String currentPromptType = TapToTranslateSettings.getInstance().getPromptType();

        // The stored prompt type is matched against the localized option strings. A type matching
        // none of the three branches produces no prompt.
        if (currentPromptType.equals(promptIcon)) {
            Analytics.logEvent(this, "TTT_Show_Popup_Icon");

            showPopupIcon(text);
        } else if (currentPromptType.equals(promptNotification)) {
            Analytics.logEvent(this, "TTT_Show_Notification");

            showNotification(text);
        } else if (currentPromptType.equals(promptImmediate)) {
            Analytics.logEvent(this, "TTT_Show_Immediate");

            searchClipText();
        }
    }

    private String readClipboardText() {
        String clipText = null;

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Returns null when there is no clip, when its first MIME type is neither HTML nor plain
        // text, or when the text is null or empty.
        if (!clipboardManager.hasPrimaryClip()) {
            return null;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        String mimeType = clipData.getDescription().getMimeType(0);

        // HTML clips are converted to plain text, and only the first item is read.
        if (mimeType.equals("text/html")) {
            clipText = Html.fromHtml(clipData.getItemAt(0).getHtmlText()).toString();

            if (!TextUtils.isEmpty(clipText)) {
                clipText = clipText.trim();
            } else {
                clipText = null;
            }
        } else if (clipData.getDescription().hasMimeType("text/plain")) {
            CharSequence chars = clipData.getItemAt(0).getText();

            if (chars != null) {
                clipText = chars.toString();

                if (!TextUtils.isEmpty(clipText)) {
                    clipText = clipText.trim();
                } else {
                    clipText = null;
                }
            } else {
                clipText = null;
            }
        }

        return clipText;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    private void hidePopup() {
        // A view that is not showing is left alone; removeView errors are printed and swallowed,
        // so hiding twice is harmless.
        if ((this.popupView != null) && (this.popupView.isShown())) {
            try {
                this.windowManager.removeView(this.popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also cancels any pending hide or retry, so a popup removed here cannot be re-added by a
        // late retry.
        if (this.handler != null) {
            if (this.hideRunnable != null) {
                try {
                    this.handler.removeCallbacks(this.hideRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.retryRunnable != null) {
                try {
                    this.handler.removeCallbacks(this.retryRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updatePopupContent() {
        DictionaryInfo[] dicts = DictionaryManager.getInstance(this)
                .getDictionaries();

        // Assumes at least one dictionary exists.
        String primaryName = dicts[0].getName();

        // One dictionary, or two where the second is unusable, shows a single name with no switch
        // button; selectedDict is then left unchanged.
        if ((dicts.length == 1)
                || ((dicts.length == 2) && (!isDictUsable(dicts[1])))) {
            this.primaryText.setText(primaryName);

            this.switchButton.setVisibility(View.GONE);
            this.secondaryText.setVisibility(View.GONE);
        } else {
            this.switchButton.setVisibility(View.VISIBLE);
            this.secondaryText.setVisibility(View.VISIBLE);

            String secondaryName = dicts[1].getName();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String lastOpenDict = prefs.getString(
                    "LastOpenDict", null);

            // If LastOpenDict is set and is not the first dictionary, the second one becomes
            // primary. For example, LastOpenDict equal to dicts[1]'s URL gives primary = dicts[1]
            // name and selectedIndex 1.
            if ((!TextUtils.isEmpty(lastOpenDict))
                    && (!lastOpenDict.equals(dicts[0].getUrl()))) {
                this.primaryText.setText(secondaryName);
                this.secondaryText.setText(primaryName);
                this.selectedIndex = 1;
            } else {
                this.primaryText.setText(primaryName);
                this.secondaryText.setText(secondaryName);
                this.selectedIndex = 0;
            }

            this.selectedDict = dicts[this.selectedIndex];
        }
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(
                R.bool.multi_pane_layout);
    }

    private void searchClipText() {
        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        String dictUrlSelected;

        // Without a popup selection, the first dictionary is the default.
        if (this.selectedDict != null) {
            dictUrlSelected = this.selectedDict.getUrl();
        } else {
            dictUrlSelected = dictManager.getDictionaries()[0].getUrl();
        }

        // Both lookups run on the shared DictionaryManager, so the last dictionary looked up stays
        // open afterwards.
        if (dictManager.getDictionaries().length == 1) {
            if (lookupInDict(0)) {
                launchSearch(dictUrlSelected);
            } else {
                openMainActivitySearch();
            }
        } else {
            // has two dictionaries
            boolean dictSwapped = !dictManager.getDictionaries()[0].getUrl().equals(
                    dictUrlSelected);
            // Keeps the selected dictionary if it has the word; otherwise uses whichever one does,
            // checking dictionary 0 first. For example, with dictionary 1 selected and the word
            // only in dictionary 0, dictSwapped is true, match1 is false and match0 is true, so
            // dictionary 0's URL is used. With no match anywhere, a plain search opens instead.
            boolean match0 = lookupInDict(0);
            boolean match1 = lookupInDict(1);
            boolean skipMatch = false;

            if ((!dictSwapped) && (match0)) {
                skipMatch = true;
            } else if ((dictSwapped) && (match1)) {
                skipMatch = true;
            }

            if (skipMatch) {
                // the selected dictionary has the word, keep it
            } else if (match0) {
                dictUrlSelected = dictManager.getDictionaries()[0].getUrl();
            } else if (match1) {
                dictUrlSelected = dictManager.getDictionaries()[1].getUrl();
            } else {
                dictUrlSelected = null;
            }

            if (dictUrlSelected != null) {
                launchSearch(dictUrlSelected);
            } else {
                openMainActivitySearch();
            }
        }
    }

    private Intent createSearchIntent(String text) {
        Intent searchIntent = new Intent(this, MainActivity.class);
        searchIntent.setAction("android.intent.action.SEARCH");
        searchIntent.putExtra(SearchManager.QUERY, text);
        searchIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);

        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return searchIntent;
    }

    private void openMainActivitySearch() {
        startActivity(createSearchIntent(this.clipText));
    }

    /**
     * Below Android N this does nothing. From N on, the popup is removed and re-added, and
     * showPopupIcon sets the hide timer to 5 s, replacing a 10 s timer set just before by onClick.
     */
    private void restartPopup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hidePopup();

            showPopupIcon(this.clipText);
        }
    }

    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the importance of this app's own process; foreground and
        // visible both count as in use.
        ActivityManager.getMyMemoryState(myProcess);

        return (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                || (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    @Override
    public void onCreate() {
        this.lastClipTime = -1L;
        ClipboardManager clipManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The listener stays registered until onDestroy removes it.
        clipManager.addPrimaryClipChangedListener(this);
    }

    @Override
    public void onDestroy() {
        try {
            if ((this.handler != null) && (this.hideRunnable != null)) {
                this.handler.removeCallbacks(this.hideRunnable);
            }
        } catch (Exception e) {
        }

        if ((this.clipboardTask != null) && (!this.clipboardTask.isCancelled())) {
            this.clipboardTask.cancel(true);
        }

        hidePopup();
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged() {
        // ignore clip changes that follow the previous one within a second
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (this.lastClipTime != -1L) {
                long now = System.currentTimeMillis();
                long diff = now - this.lastClipTime;
                if (diff < 1000L) {
                    return;
                }

                this.lastClipTime = now;
            } else {
                this.lastClipTime = System.currentTimeMillis();
            }
        }

        // Settings are reloaded on every change, so a switch-off or selection of another package
        // stops this service at the next clipboard change.
        TapToTranslateSettings.init(this);
        TapToTranslateSettings.getInstance().load(this);

        boolean tttSwitchState = TapToTranslateSettings.getInstance().isEnabled();
        String cachedTTTPackageSelect = TapToTranslateSettings.getInstance().getDictPackage();

        if ((!tttSwitchState) || (!getPackageName().equals(cachedTTTPackageSelect))) {
            // ttt switch is off, or current dictionary package is not this
            // package, stop service and return
            stopSelf();
            return;
        }

        Analytics.logEvent(this, "TTT_Clipboard_Changed");
        this.clipText = readClipboardText();

        if (!TextUtils.isEmpty(this.clipText)) {
            // From N on the prompt always shows. On Lollipop to M it shows only when this app is
            // not foreground or visible. Below Lollipop a background task checks running processes
            // first, and any earlier check still running is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dispatchPrompt(this.clipText);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!isAppInForeground()) {
                    dispatchPrompt(this.clipText);
                }
            } else {
                if ((this.clipboardTask != null)
                        && (!this.clipboardTask.isCancelled())) {
                    this.clipboardTask.cancel(true);
                }

                this.clipboardTask = new ClipboardCheckTask();
                this.clipboardTask.execute(this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service by itself after killing it; onTaskRemoved can
        // schedule a restart instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean restartEnabled = mFirebaseRemoteConfig.getBoolean("ttt_service_restart_on_kill");

        // When the remote config flag is on, a one-shot alarm restarts this service 1 s after its
        // task is swiped away.
        if (restartEnabled) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());

            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,  PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }

        super.onTaskRemoved(rootIntent);
    }

    public boolean onTouch(View view, MotionEvent event) {
        hidePopup();

        // Returning false leaves the event unconsumed; the listener is detached since that view
        // has just been removed.
        this.popupView.setOnTouchListener(null);

        return false;
    }

    public void onClick(View view) {
        if ((view == this.popupButton) || (view == this.popupView)) {
            Analytics.logEvent(this, "TTT_Popup_Click");

            searchClipText();

            hidePopup();
        } else if (view == this.switchButton) {
            // Selects the other of the two dictionaries.
            int idx = this.selectedIndex == 1 ? 0 : 1;
            DictionaryInfo selectedDict = DictionaryManager.getInstance(this).getDictionaries()[idx];

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            SharedPreferences.Editor e = prefs.edit();
            e.putString("LastOpenDict", selectedDict.getUrl());
            // The choice is stored before animateSwap, whose end handler calls updatePopupContent,
            // which reads LastOpenDict to order the names.
            e.commit();

            this.selectedDict = selectedDict;

            animateSwap();
            scheduleHide(10000);

            restartPopup();
        } else if (view == this.settingsButton) {
            Intent settingsIntent = new Intent(this, MainActivity.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.setAction("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS");
            startActivity(settingsIntent);

            hidePopup();
        } else if ((view == this.contentLayout) || (view == this.rootLayout)
                || (view == this.iconView) || (view == this.primaryText)
                || (view == this.secondaryText) || (view == this.hintText)) {
            // Any tap on the popup body keeps it open for another 10 s instead of searching.
            scheduleHide(10000);

            restartPopup();
        }
    }

    /**
     * Used below Lollipop: reports whether any foreground process whose name starts with the app
     * package prefix is running, and prompts only when none is.
     */
    private class ClipboardCheckTask extends AsyncTask<Context, Void, Boolean> {
        private boolean hasAppProcessRunning(Context context) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                    .getRunningAppProcesses();

            // getRunningAppProcesses may return null, which counts as no matching process.
            if (procInfos != null) {
                final String packagePrefix = context
                        .getString(R.string.app_package_prefix);

                for (ActivityManager.RunningAppProcessInfo runningInfo : procInfos) {
                    if ((runningInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            && (runningInfo.processName
                            .startsWith(packagePrefix))) {
                        return true;
                    }
                }
            }

            return false;
        }

        protected Boolean checkInBackground(Context... contexts) {
            Context context = contexts[0];
            context = context.getApplicationContext();

            return hasAppProcessRunning(context);
        }

        protected void handleResult(Boolean running) {
            super.onPostExecute(running);

            // clipText is read when the check finishes, so a newer clip replaces the one that
            // started the task.
            if ((!running)
                    && (!TextUtils.isEmpty(TTTService.this.clipText))) {
                TTTService.this.dispatchPrompt(TTTService.this.clipText);
            }
        }

        @Override
        protected Boolean doInBackground(Context[] contexts) {
            return checkInBackground(contexts);
        }

        @Override
        protected void onPostExecute(Boolean running) {
            handleResult(running);
        }
    }

    /**
     * Carries the arguments of a failed showPopup for one delayed retry; run passes retry=false,
     * so it never schedules another.
     */
    private class PopupRetryTask implements Runnable {
        private View view;
        private WindowManager.LayoutParams params;
        private String text;

        private PopupRetryTask(View view, WindowManager.LayoutParams params, String text) {
            this.view = view;
            this.params = params;
            this.text = text;
        }

        public void run() {
            TTTService.this.showPopup(this.view, this.params, this.text,
                    false);
        }
    }
}
