/*
 * Maps each channel-control broadcast action onto the matching static LiveService helper, passing
 * the id, number or name extra through unchanged; unknown actions are ignored.
 */
package org.calravan.play.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.calravan.play.server.LiveService;

public class LiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent ) {
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)){
            return;
        }
        try {
            if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_PRE")){
                LiveService.prevChannel(context);
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_NEXT")){
                LiveService.nextChannel(context);
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_ID")){
                LiveService.playChannelById(context, intent.getStringExtra("channel_id"));
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_NUM")){
                LiveService.playChannelByNumber(context, intent.getStringExtra("channel_num"));
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_NAME")){
                // Names arrive here without the percent-decoding that LiveService.onStartCommand
                // applies.
                LiveService.playChannelByName(context, intent.getStringExtra("channel_name"));
            }else if(action.equals("org.zennovik.tv.action.EXIT_APP")){
                LiveService.exitApp();
            }
        } catch (Exception e){
            // Exceptions from the helpers are printed and swallowed, so the broadcast still
            // completes.
            e.printStackTrace();
        }
    }
}
