/*
 * Mutable pair of ints holding a last channel group index and a last live channel index. The
 * public fields and the getters and setters read and write the same values with no range checks,
 * so negative values are kept as given.
 */
package org.calravan.play.bean;

public class ChannelIndexModel {
    public int lastChannelGroupIndex;
    public int lastLiveChannelIndex;

    public ChannelIndexModel(int lastChannelGroupIndex, int lastLiveChannelIndex) {
        this.lastChannelGroupIndex = lastChannelGroupIndex;
        this.lastLiveChannelIndex = lastLiveChannelIndex;
    }

    public int getLastChannelGroupIndex() {
        return this.lastChannelGroupIndex;
    }

    public int getLastLiveChannelIndex() {
        return this.lastLiveChannelIndex;
    }

    public void setLastChannelGroupIndex(int lastChannelGroupIndex) {
        this.lastChannelGroupIndex = lastChannelGroupIndex;
    }

    public void setLastLiveChannelIndex(int lastLiveChannelIndex) {
        this.lastLiveChannelIndex = lastLiveChannelIndex;
    }
}
