/*
 * Holds one process-wide copy of the tap-to-translate switch, selected dictionary package and
 * prompt type. Values are read from a properties file on external storage, with this app's default
 * preferences as fallback. init creates and loads the singleton once, and callers call load to
 * refresh it. save rewrites one key in the file and reloads, but it writes only the file, so
 * preferences change only if callers update them too.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenlerel.msdict.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The tap-to-translate settings that all the family's dictionary apps on a device share, kept in one
 * file in the shared storage; what the file lacks comes from this app's own preferences.
 */
public class TapToTranslateSettings {
    private static TapToTranslateSettings instance;

    private boolean enabled;
    private String dictPackage;
    private String promptType;

    /**
     * Loads only on first creation; later calls leave the fields as they were.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TapToTranslateSettings();
            instance.load(context);
        }
    }

    public static TapToTranslateSettings getInstance() {
        // Null until init has run.
        return instance;
    }

    private static File getFile() {
        return new File(Environment.getExternalStorageDirectory(), "msdict/ttt_settings.properties");
    }

    private static Properties readFile() {
        Properties props = new Properties();

        try (InputStream in = new FileInputStream(getFile())) {
            // Any IOException, a missing file included, leaves the properties empty, so every
            // value falls back to preferences.
            props.load(in);
        } catch (IOException e) {
            // no shared settings yet
        }

        return props;
    }

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Properties props = readFile();

        // Each value comes from the file, else the preference, else a default: switch true,
        // package this app, prompt the icon label; e.g. with only ttt_dict_package in preferences,
        // the package is that value and the switch is true.
        this.enabled = Boolean.parseBoolean(props.getProperty("ttt_translate_switch",
                String.valueOf(prefs.getBoolean("ttt_translate_switch", true))));
        this.dictPackage = props.getProperty("ttt_dict_package",
                prefs.getString("ttt_dict_package", context.getPackageName()));
        this.promptType = props.getProperty("ttt_prompt_type", prefs.getString("ttt_prompt_type",
                context.getString(R.string.settings_ttt_prompt_icon)));
    }

    public void save(Context context, String key, String value) {
        // Starts from the file's current contents so other keys survive the rewrite.
        Properties props = readFile();
        props.setProperty(key, value);

        File file = getFile();
        // The msdict directory is created if absent; its result is not checked, and a failed write
        // is only logged.
        file.getParentFile().mkdirs();

        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            Log.w("TapToTranslateSettings", "cannot write " + file, e);
        }

        // Reloads so the getters reflect the file, falling back to preferences for any key the
        // file lacks.
        load(context);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getDictPackage() {
        return this.dictPackage;
    }

    public String getPromptType() {
        return this.promptType;
    }
}
