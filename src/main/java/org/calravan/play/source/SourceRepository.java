/*
 * Callback pair that reports a SourceLoadResult after a source load succeeds or fails.
 */
package org.calravan.play.source;

public interface SourceRepository {
    interface LoadCallback {
        void onLoaded(SourceLoadResult result);

        void onFailed(SourceLoadResult result);
    }
}
