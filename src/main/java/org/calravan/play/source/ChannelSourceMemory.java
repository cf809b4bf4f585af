/*
 * Looks up the last source remembered for a channel from Hawk storage, stored as the source and a
 * millisecond timestamp separated by a newline. A record older than 12 hours counts as absent.
 */
package org.calravan.play.source;

import com.orhanobut.hawk.Hawk;

/**
 * 频道源记忆：按频道名保存上次使用的源及记录时间。
 */
public final class ChannelSourceMemory {

    private static final String KEY_PREFIX = "ch_last_src_";
    private static final String SEP = "\n";
    private static final long TTL_MS = 12L * 60L * 60L * 1000L; // 记忆有效期 12h

    /** 取记忆的源；无记录、格式不对或超过 12h 返回 null。 */
    public static String getLastSource(String channelName) {
        if (channelName.isEmpty()) return null;
        try {
            String data = Hawk.get(KEY_PREFIX + channelName, null);
            if (data == null) return null;
            // The split uses the last newline, so a source that itself contains newlines still
            // parses. A separator at index 0, meaning an empty source, returns null.
            int idx = data.lastIndexOf(SEP);
            if (idx <= 0) return null;
            long ts = Long.parseLong(data.substring(idx + SEP.length()));
            if (System.currentTimeMillis() - ts > TTL_MS) return null;
            return data.substring(0, idx);
        } catch (Throwable ignored) {
            return null;
        }
    }

}
