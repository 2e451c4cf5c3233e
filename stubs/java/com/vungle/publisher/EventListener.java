/* Stand-in for the Vungle publisher SDK (served by no registry): only what the app calls. */
package com.vungle.publisher;

public interface EventListener {

    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdUnavailable(String reason);

    void onAdStart();

    void onAdEnd(boolean wasCallToActionClicked);

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
