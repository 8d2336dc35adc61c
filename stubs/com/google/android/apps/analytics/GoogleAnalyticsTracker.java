// Stand-in for the Google Analytics v1 mobile SDK (com.google.android.apps.analytics):
// the tracker. Records and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public final class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void stopSession() {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setCustomVar(int index, String name, String value, int scope) {
    }

    public void setCustomVar(int index, String name, String value) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String pageUrl) {
    }

    public void addTransaction(Transaction transaction) {
    }

    public void addItem(Item item) {
    }

    public void trackTransactions() {
    }

    /** Nothing is ever queued, so no dispatch starts: false. */
    public boolean dispatch() {
        return false;
    }
}
