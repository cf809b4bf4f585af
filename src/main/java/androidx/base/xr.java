package androidx.base;

import com.blankj.utilcode.util.GsonUtils;

import org.calravan.play.bean.LiveChannelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads channel-list JSON ({"channels":[{name, channels:[{name, stream_urls}]}]}) into its groups.
 */
public class xr {
    /** The groups of the last parsed list; empty when it had none. */
    public List<LiveChannelModel.ItemLiveChannelModel> a = new ArrayList<>();

    public xr a(String json) {
        LiveChannelModel model = GsonUtils.fromJson(json, LiveChannelModel.class);
        if (model != null && model.getChannels() != null) {
            a = model.getChannels();
        }
        return this;
    }
}
