/*
 * Builds the dictionary list once at construction and keeps at most one dictionary's word map in
 * memory, replaced by open and dropped by close. getCurrentUrl lets callers skip reopening the
 * same dictionary, and getTranslation needs a prior open.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's dictionaries: assets/dictionaries.txt lists them (url, name, free or purchase),
 * and each url is an asset of "word\ttranslation" lines.
 */
public class DictionaryManager {
    private static DictionaryManager instance;

    private final Context context;
    private final DictionaryInfo[] dictionaries;
    private String currentUrl;
    /**
     * Null while no dictionary is open; keys are lowercased words.
     */
    private Map<String, String> entries;

    private DictionaryManager(Context context) {
        this.context = context;

        List<DictionaryInfo> dicts = new ArrayList<>();
        for (String[] fields : readLines("dictionaries.txt")) {
            // Only the exact marker purchase makes a dictionary paid; a line with fewer than three
            // tab-separated fields throws ArrayIndexOutOfBoundsException.
            dicts.add(new DictionaryInfo(fields[0], fields[1], "purchase".equals(fields[2])));
        }
        this.dictionaries = dicts.toArray(new DictionaryInfo[0]);
    }

    public static synchronized DictionaryManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to the calling
            // activity.
            instance = new DictionaryManager(context.getApplicationContext());
        }

        return instance;
    }

    private List<String[]> readLines(String asset) {
        List<String[]> lines = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                this.context.getAssets().open(asset), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only empty lines are skipped, so a line of spaces still yields a one-field
                // entry.
                if (!line.isEmpty()) {
                    lines.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            // Read failures become unchecked, so a missing asset fails construction or open
            // instead of giving an empty list.
            throw new IllegalStateException("cannot read dictionary asset " + asset, e);
        }

        return lines;
    }

    public DictionaryInfo[] getDictionaries() {
        return this.dictionaries;
    }

    public void open(int idx) {
        Map<String, String> words = new HashMap<>();
        for (String[] fields : readLines(this.dictionaries[idx].getUrl())) {
            // Keys are lowercased with Locale.ROOT to match getTranslation; when two lines give
            // the same word in different case, the later line wins.
            words.put(fields[0].toLowerCase(Locale.ROOT), fields[1]);
        }

        this.entries = words;
        this.currentUrl = this.dictionaries[idx].getUrl();
    }

    public void close() {
        this.entries = null;
        this.currentUrl = null;
    }

    public boolean isOpen() {
        return this.entries != null;
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * Trims and lowercases the query the same way, so "  Gracias " finds the key gracias; throws
     * NullPointerException when no dictionary is open.
     */
    public String getTranslation(String word) {
        return this.entries.get(word.trim().toLowerCase(Locale.ROOT));
    }

    public boolean containsWord(String word) {
        return getTranslation(word) != null;
    }
}
