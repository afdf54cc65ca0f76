/*
 * Immutable description of one dictionary: the asset path that lookups open and match against
 * search URIs, its display name, and whether showing its translations needs a purchase.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
    private final String url;
    private final String name;
    private final boolean requiresPurchase;

    public DictionaryInfo(String url, String name, boolean requiresPurchase) {
        this.url = url;
        this.name = name;
        this.requiresPurchase = requiresPurchase;
    }

    public String getUrl() {
        return this.url;
    }

    public String getName() {
        return this.name;
    }

    public boolean requiresPurchase() {
        return this.requiresPurchase;
    }
}
