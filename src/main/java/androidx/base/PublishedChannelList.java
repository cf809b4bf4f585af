package androidx.base;

/**
 * The channel list last published by the loader (JSON, as ChannelListService builds it); the live
 * screen reads it.
 */
public class PublishedChannelList {
    public static volatile String json;
}
