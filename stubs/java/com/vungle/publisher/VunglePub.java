/* Stand-in for the Vungle publisher SDK (served by no registry): only what the app calls. playAd
 * runs an ad's start, a complete view and its end through the listeners at once, and counts it. */
package com.vungle.publisher;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /** How many ads were asked for since the process started. */
    public volatile int adsPlayed;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId) {
        return true;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void removeEventListeners(EventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }

    public synchronized void playAd() {
        adsPlayed++;
        for (EventListener listener : listeners) {
            listener.onAdStart();
            listener.onVideoView(true, 15000, 15000);
            listener.onAdEnd(false);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
