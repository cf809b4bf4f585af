package org.calravan.play.server;

import android.content.Intent;

import androidx.base.uq;

import com.iflytek.xiri.video.channel.ChannelItem;

import org.calravan.play.ui.activity.SplashActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The Xiri voice service: each command does what the matching LiveService helper does.
 */
public class XiriVoiceService extends AppService {

    /**
     * Uploads the published channel list (uq.b), numbered from 1 in list order across groups.
     */
    @Override
    public void handleInit() {
        ArrayList<ChannelItem> list = new ArrayList<>();
        try {
            String json = uq.b;
            if (json != null) {
                JSONArray groups = new JSONObject(json).optJSONArray("channels");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    JSONArray channels = groups.getJSONObject(i).optJSONArray("channels");
                    for (int j = 0; channels != null && j < channels.length(); j++) {
                        String name = channels.getJSONObject(j).optString("name");
                        list.add(new ChannelItem(name, String.valueOf(list.size() + 1), 0));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadChannels(getApplicationContext(), list);
    }

    @Override
    public void changeChannelByName(String channelName) {
        LiveService.playChannelByName(getApplicationContext(), channelName);
    }

    @Override
    public void changeChannelByNumber(int number) {
        LiveService.playChannelByNumber(getApplicationContext(), String.valueOf(number));
    }

    @Override
    public void nextChannel() {
        LiveService.nextChannel(getApplicationContext());
    }

    @Override
    public void prevChannel() {
        LiveService.prevChannel(getApplicationContext());
    }

    /** Starts the app. */
    @Override
    public void openLive() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
