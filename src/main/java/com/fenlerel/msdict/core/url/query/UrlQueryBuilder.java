package com.fenlerel.msdict.core.url.query;

import android.net.Uri;

/**
 * Builds the query part of a dictionary search URI: word=&lt;word, URL-encoded&gt;&amp;mode=&lt;search mode&gt;.
 */
public class UrlQueryBuilder {
    public static final String PARAM_WORD = "word";

    private String word;
    private byte searchMode;

    public void setWord(String word) {
        this.word = word;
    }

    public void setSearchMode(byte searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public String toString() {
        return PARAM_WORD + "=" + Uri.encode(this.word) + "&mode=" + this.searchMode;
    }
}
