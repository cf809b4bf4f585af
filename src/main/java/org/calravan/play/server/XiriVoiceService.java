package org.calravan.play.server;

import android.content.Intent;

import com.iflytek.xiri.video.channel.ChannelItem;

import org.calravan.play.bean.LiveChannelModel;
import org.calravan.play.ui.activity.LivePlayActivity;
import org.calravan.play.ui.activity.SplashActivity;

import java.util.ArrayList;

/**
 * The Xiri voice service: each command does what the matching LiveService helper does.
 */
public class XiriVoiceService extends AppService {

    /**
     * Uploads the channel list the live screen reads, numbered from 1 in list order across groups, as
     * it numbers them (channels with streams only).
     */
    @Override
    public void handleInit() {
        ArrayList<ChannelItem> list = new ArrayList<>();
        for (LiveChannelModel.ItemLiveChannelModel.ChannelItem channel : LivePlayActivity.channelsWithStreams(LivePlayActivity.channelListJson())) {
            list.add(new ChannelItem(channel.getName(), String.valueOf(list.size() + 1), 0));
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
