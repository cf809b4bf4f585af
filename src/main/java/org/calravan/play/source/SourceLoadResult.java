/*
 * Mutable holder for one source load: the raw JSON, its origin and path, the outcome, counts and
 * the parsed model.
 */
package org.calravan.play.source;

import org.calravan.play.bean.LiveChannelModel;

public class SourceLoadResult {
    public String json;
    public String resolvedPath;
    public SourceMode sourceMode;
    public boolean success;
    public String message;
    public int groupCount;
    public int channelCount;
    public LiveChannelModel liveChannelModel;
}
