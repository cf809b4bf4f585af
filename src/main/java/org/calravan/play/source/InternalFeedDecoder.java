package org.calravan.play.source;

import android.content.Context;

/**
 * The internal feed, injected into the pool under the "InternalFeed" origin. Its source is not
 * part of this tree, so there is nothing to inject.
 */
public final class InternalFeedDecoder {

    private static final InternalFeedDecoder INSTANCE = new InternalFeedDecoder();

    public static InternalFeedDecoder getInstance() {
        return INSTANCE;
    }

    public void injectChannels(Context ctx) {
    }
}
