package com.fenlerel.monetization;

import android.content.Context;

/**
 * Stand-in for the maker's billing library, with no store behind it: it answers unpaid.
 * Only a test's own call to setPurchasedForTest makes it answer paid.
 */
public class Billing {
    private static boolean purchasedForTest;

    public static boolean isPurchased(Context context) {
        return purchasedForTest;
    }

    public static void setPurchasedForTest(boolean purchased) {
        purchasedForTest = purchased;
    }
}
