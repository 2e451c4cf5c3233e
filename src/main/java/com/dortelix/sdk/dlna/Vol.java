package com.dortelix.sdk.dlna;

/** What a mute command reports to when the renderer has applied it (a Seek task). */
public interface Vol {
    void onMuteChanged();
}
