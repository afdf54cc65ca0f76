/*
 * Single activity that shows either a one-line lookup result or a tap-to-translate settings
 * screen, chosen by the intent action. A dictionary-search intent names the dictionary by its URI
 * path and the word by the word query parameter. A platform search intent tries the dictionaries
 * in list order, and any other action builds the settings screen. Lookups go through the
 * DictionaryManager singleton, which keeps one dictionary open at a time. Settings changes are
 * written to this app's preferences and to the shared settings file, then announced through
 * TTTReceiver.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenlerel.msdict.core.url.query.UrlQueryBuilder;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Kept so onCheckedChanged can tell the dictionary-app group from the prompt-type group.
     */
    private RadioGroup packageGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        DictionaryInfo[] dicts = DictionaryManager.getInstance(this).getDictionaries();

        if ("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH".equals(intent.getAction())) {
            Uri data = intent.getData();
            // Scans from the end for the dictionary whose url equals the URI path, leaving idx at
            // -1 when none matches; for es-en.txt?word=Gracias the path es-en.txt selects the
            // Spanish-English entry.
            int idx = dicts.length - 1;
            while ((idx >= 0) && (!dicts[idx].getUrl().equals(data.getPath()))) {
                idx--;
            }

            showLookup(idx, data.getQueryParameter(UrlQueryBuilder.PARAM_WORD));
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String word = intent.getStringExtra(SearchManager.QUERY);
            int idx = 0;
            // Stops at the first dictionary that has the word; each try may close one dictionary
            // and open another, and idx reaching dicts.length means none had it, which becomes -1
            // below.
            while ((idx < dicts.length) && (lookup(idx, word) == null)) {
                idx++;
            }

            showLookup(idx < dicts.length ? idx : -1, word);
        } else {
            showSettings();
        }
    }

    /**
     * Reopens only when a different dictionary is current, so repeated lookups in one dictionary
     * reuse the loaded map; returns null when the word is absent.
     */
    private String lookup(int idx, String word) {
        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        if (!dictManager.getDictionaries()[idx].getUrl().equals(dictManager.getCurrentUrl())) {
            dictManager.close();
            dictManager.open(idx);
        }

        return dictManager.getTranslation(word);
    }

    private void showLookup(int idx, String word) {
        String text;

        // -1 means no dictionary was matched or found, so the message names only the word.
        if (idx < 0) {
            text = getString(R.string.lookup_not_found, word);
        } else {
            DictionaryInfo dict = DictionaryManager.getInstance(this).getDictionaries()[idx];
            // The lookup runs before the purchase check, but a paid dictionary's text stays hidden
            // until purchased; e.g. Gracias in Spanish-English gives the purchase message without
            // a purchase and "Spanish-English: Gracias - thank you" with one.
            String translation = lookup(idx, word);

            if (dict.requiresPurchase() && !MSDictApp.isPurchased(this)) {
                text = getString(R.string.lookup_needs_purchase, dict.getName());
            } else if (translation == null) {
                text = getString(R.string.lookup_not_in_dict, word, dict.getName());
            } else {
                text = dict.getName() + ": " + word + " - " + translation;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The help line is added only when the intent asks for it and it was never shown; the flag
        // is stored at once, so a second identical intent shows no help.
        if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false)
                && !prefs.getBoolean("lookup_help_shown", false)) {
            prefs.edit().putBoolean("lookup_help_shown", true).apply();
            text += "\n" + getString(R.string.lookup_help);
        }

        TextView textView = new TextView(this);
        textView.setText(text);
        setContentView(textView);
    }

    /**
     * load re-reads the shared file and preferences, since init does nothing when the instance
     * already exists.
     */
    private void showSettings() {
        TapToTranslateSettings.init(this);
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        settings.load(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        CheckBox enabledBox = new CheckBox(this);
        enabledBox.setText(R.string.settings_ttt_enabled);
        enabledBox.setChecked(settings.isEnabled());
        enabledBox.setOnCheckedChangeListener(this);
        layout.addView(enabledBox);

        this.packageGroup = addChoices(layout, R.string.settings_ttt_dict_app);
        for (ResolveInfo info : TTTReceiver.queryReceivers(this)) {
            // Each app with a tap-to-translate receiver becomes a choice, labeled with its app
            // label and tagged with its package name.
            addChoice(this.packageGroup, info.loadLabel(getPackageManager()), info.activityInfo.packageName,
                    settings.getDictPackage());
        }

        RadioGroup promptGroup = addChoices(layout, R.string.settings_ttt_prompt);
        for (int prompt : new int[]{R.string.settings_ttt_prompt_icon, R.string.settings_ttt_prompt_notification,
                R.string.settings_ttt_prompt_immediate}) {
            // The stored prompt value is the localized label itself, so the saved prompt type is
            // compared with these strings when a choice is checked.
            addChoice(promptGroup, getString(prompt), getString(prompt), settings.getPromptType());
        }

        // Listeners are attached only after the initial setChecked calls, so building the screen
        // saves and broadcasts nothing.
        this.packageGroup.setOnCheckedChangeListener(this);
        promptGroup.setOnCheckedChangeListener(this);
        setContentView(layout);
    }

    private RadioGroup addChoices(LinearLayout layout, int title) {
        TextView titleView = new TextView(this);
        titleView.setText(title);
        layout.addView(titleView);

        RadioGroup group = new RadioGroup(this);
        layout.addView(group);
        return group;
    }

    private void addChoice(RadioGroup group, CharSequence label, String value, String selected) {
        RadioButton button = new RadioButton(this);
        button.setText(label);
        button.setTag(value);
        group.addView(button);
        // Checked only when the value equals the saved one; if no value matches, the group starts
        // with nothing checked.
        button.setChecked(value.equals(selected));
    }

    /**
     * Writes the value to this app's preferences and, through save, to the shared file, which also
     * reloads the singleton's fields.
     */
    private void saveSetting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply();
        TapToTranslateSettings.getInstance().save(this, key, value);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The checkbox is the only CompoundButton with this listener, so any change is the on/off
        // switch, stored in both places like the radio choices.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ttt_translate_switch", checked).apply();
        TapToTranslateSettings.getInstance().save(this, "ttt_translate_switch", String.valueOf(checked));
        TTTReceiver.notifyEnabled(this, checked);
        TTTReceiver.refreshSettings(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag holds the package name or prompt label that addChoice set.
        String value = (String) group.findViewById(checkedId).getTag();

        if (group == this.packageGroup) {
            saveSetting("ttt_dict_package", value);
            TTTReceiver.notifySelectedPackage(this, value);
        } else {
            saveSetting("ttt_prompt_type", value);
            TTTReceiver.notifyPromptType(this, value);
        }

        // Called for either group once the new value has been saved and announced.
        TTTReceiver.refreshSettings(this);
    }
}
