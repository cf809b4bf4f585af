package androidx.base;

import com.blankj.utilcode.util.GsonUtils;

import org.calravan.play.bean.LiveChannelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads channel-list JSON ({"channels":[{name, channels:[{name, stream_urls}]}]}) into its groups.
 */
public class ChannelListReader {
    /** The groups of the last parsed list; empty when it had none. */
    public List<LiveChannelModel.ItemLiveChannelModel> groups = new ArrayList<>();

    public ChannelListReader parse(String json) {
        LiveChannelModel model = GsonUtils.fromJson(json, LiveChannelModel.class);
        if (model != null && model.getChannels() != null) {
            groups = model.getChannels();
        }
        return this;
    }
}
