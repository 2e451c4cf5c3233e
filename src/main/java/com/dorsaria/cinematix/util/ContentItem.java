package com.dorsaria.cinematix.util;

import android.content.Context;
import android.content.Intent;

/**
 * A piece of content to share, given by its type (only text is shared) and the string resource of
 * its text.
 */
public class ContentItem {

    private final int contentResId;

    public ContentItem(int contentType, int contentResId) {
        this.contentResId = contentResId;
    }

    /**
     * A plain-text send intent carrying the resource's text.
     */
    public Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(contentResId));
        return intent;
    }
}
