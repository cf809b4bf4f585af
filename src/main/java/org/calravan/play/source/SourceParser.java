/*
 * Turns raw channel-list JSON into a SourceLoadResult. Mode, path, raw text and the caller's
 * message are set before any check, so they survive failure. Empty input, a null model or
 * top-level list, and any exception during parsing or counting each give success false, with a
 * reason appended to the caller's message through joinMessage. Otherwise the counts are filled in
 * and success is true.
 */
package org.calravan.play.source;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;

import org.calravan.play.bean.LiveChannelModel;

public class SourceParser {
    public static SourceLoadResult parseResult(String rawJson, SourceMode sourceMode, String resolvedPath, String message) {
        SourceLoadResult result = new SourceLoadResult();
        result.sourceMode = sourceMode;
        result.resolvedPath = resolvedPath;
        result.message = message;
        result.json = rawJson;
        if (TextUtils.isEmpty(rawJson)) {
            result.success = false;
            result.message = joinMessage(message, "节目源内容为空");
            return result;
        }
        try {
            LiveChannelModel channelModel = GsonUtils.fromJson(rawJson, LiveChannelModel.class);
            // The model is stored before validation, so a failed structure check still exposes
            // whatever Gson produced.
            result.liveChannelModel = channelModel;
            if (channelModel == null || channelModel.getChannels() == null) {
                result.success = false;
                result.message = joinMessage(message, "节目源 JSON 结构无效");
                return result;
            }
            // groupCount counts top-level groups, and channelCount sums their nested lists,
            // skipping null ones. Both are set only after the loop, so a failure leaves them 0.
            int channelCount = 0;
            for (LiveChannelModel.ItemLiveChannelModel itemLiveChannelModel : channelModel.getChannels()) {
                if (itemLiveChannelModel.getChannels() != null) {
                    channelCount += itemLiveChannelModel.getChannels().size();
                }
            }
            result.groupCount = channelModel.getChannels().size();
            result.channelCount = channelCount;
            result.success = true;
            return result;
        } catch (Throwable t) {
            result.success = false;
            result.message = joinMessage(message, "JSON 解析失败: " + t.getMessage());
            return result;
        }
    }

    /**
     * Example: joinMessage("load", "empty") gives "load | empty"; a null or empty prefix returns
     * the suffix alone.
     */
    public static String joinMessage(String prefix, String suffix) {
        if (TextUtils.isEmpty(prefix)) {
            return suffix;
        }
        return prefix + " | " + suffix;
    }
}
