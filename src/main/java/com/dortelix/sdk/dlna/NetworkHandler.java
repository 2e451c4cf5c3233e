package com.dortelix.sdk.dlna;

/** What a control point asks createHandler for: reacts to the network coming and going. */
public interface NetworkHandler {
    void onNetworkChanged(boolean connected);
}
