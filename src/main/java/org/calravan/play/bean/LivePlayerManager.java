/*
 * Tracks which player settings apply to each live channel as small JSON objects with the keys
 * "pl", "ijk", "pr" and "sc". init builds defaultPlayerConfig from app-wide Hawk values and
 * applies it. currentPlayerConfig then follows whatever is applied to the VideoView. The change
 * methods edit currentPlayerConfig in place and store it in Hawk under the channel key, or delete
 * that key when the result matches the default. getLiveChannelPlayer restores a channel's saved
 * settings, and the two getters turn the current config back into a scale and a type index.
 */
package org.calravan.play.bean;

import androidx.annotation.NonNull;
import androidx.base.SourcePolicy;

import com.orhanobut.hawk.Hawk;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.player.VideoView;

public class LivePlayerManager {
    /**
     * Holds the config now applied to the player. It is null until init runs, and the change
     * methods mutate this same object.
     */
    public JSONObject currentPlayerConfig;
    /**
     * Filled by init. A per-channel config equal to this is not kept in Hawk.
     */
    public JSONObject defaultPlayerConfig = new JSONObject();

    /**
     * Requires currentPlayerConfig to be set first; with it still null, put throws
     * NullPointerException.
     */
    public void changeLivePlayerScale(@NonNull VideoView videoView, int scaleType, String channelKey) {
        videoView.setScreenScaleType(scaleType);
        JSONObject playerConfig = this.currentPlayerConfig;
        try {
            playerConfig.put("sc", scaleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Configs are compared by their JSON text. A match with the default removes the channel's
        // entry, so the channel falls back to the default; otherwise the config is stored under
        // channelKey.
        if (playerConfig.toString().equals(this.defaultPlayerConfig.toString())) {
            Hawk.delete(channelKey);
        } else {
            Hawk.put(channelKey, playerConfig);
        }
        this.currentPlayerConfig = playerConfig;
    }

    /**
     * Maps a type index onto "pl" and "ijk": 0 gives pl 0 with "软解码" and resets pr to 1, 1 gives
     * pl 1 with "硬解码", 2 gives pl 1 with "软解码", and 3 gives pl 2 with "软解码". getLivePlayerType
     * reverses this mapping.
     */
    public void changeLivePlayerType(VideoView videoView, int playerType, String channelKey) {
        JSONObject playerConfig = this.currentPlayerConfig;
        if (playerType == 0) {
            try {
                playerConfig.put("pl", 0);
                playerConfig.put("ijk", "软解码");
                playerConfig.put("pr", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (playerType == 1) {
            try {
                playerConfig.put("pl", 1);
                playerConfig.put("ijk", "硬解码");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (playerType == 2) {
            try {
                playerConfig.put("pl", 1);
                playerConfig.put("ijk", "软解码");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (playerType == 3) {
            try {
                playerConfig.put("pl", 2);
                playerConfig.put("ijk", "软解码");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A playerType outside 0 to 3 leaves the config unchanged, but it is still reapplied and
        // saved.
        SourcePolicy.applyPlayerConfig(videoView, playerConfig);
        if (playerConfig.toString().equals(this.defaultPlayerConfig.toString())) {
            Hawk.delete(channelKey);
        } else {
            Hawk.put(channelKey, playerConfig);
        }
        this.currentPlayerConfig = playerConfig;
    }

    public void getDefaultLiveChannelPlayer(VideoView videoView) {
        SourcePolicy.applyPlayerConfig(videoView, this.defaultPlayerConfig);
        try {
            // Reparsing the text makes a separate object, so later in-place edits through the
            // change methods never alter defaultPlayerConfig.
            this.currentPlayerConfig = new JSONObject(this.defaultPlayerConfig.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getLiveChannelPlayer(VideoView videoView, String channelKey) {
        // The first call builds the defaults and applies them before any saved config is looked
        // at.
        if (this.currentPlayerConfig == null) {
            init(videoView);
        }
        JSONObject savedConfig = Hawk.get(channelKey, null);
        if (savedConfig != null) {
            try {
                // pr is forced to 1 before comparing, since every config built in this class
                // carries pr 1. A saved value that differs only in pr therefore does not count as
                // a change.
                savedConfig.put("pr", 1);
            } catch (Throwable ignored) {
            }
        }
        if (savedConfig == null) {
            getDefaultLiveChannelPlayer(videoView);
            return;
        }
        // Identical configs skip all work. If a JSON read fails, currentPlayerConfig is still
        // replaced with the saved config.
        if (!savedConfig.toString().equals(this.currentPlayerConfig.toString())) {
            try {
                // Same player and decoder: only the scale needs to change
                if (savedConfig.getInt("pl") == this.currentPlayerConfig.getInt("pl") && savedConfig.getInt("pr") == this.currentPlayerConfig.getInt("pr") && savedConfig.getString("ijk").equals(this.currentPlayerConfig.getString("ijk"))) {
                    videoView.setScreenScaleType(savedConfig.getInt("sc"));
                } else {
                    SourcePolicy.applyPlayerConfig(videoView, savedConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.currentPlayerConfig = savedConfig;
        }
    }

    public int getLivePlayerScale() {
        try {
            // Returns 0 when "sc" is missing or unreadable.
            return this.currentPlayerConfig.getInt("sc");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Example: pl 0 gives 0, pl 1 with "硬解码" gives 1, pl 1 with any other codec gives 2, pl 2
     * gives 3, and any other pl or a read error gives 0.
     */
    public int getLivePlayerType() {
        try {
            int playType = this.currentPlayerConfig.getInt("pl");
            String codec = this.currentPlayerConfig.getString("ijk");
            if (playType == 0) {
                return 0;
            }
            if (playType != 1) {
                return playType != 2 ? 0 : 3;
            }
            return codec.equals("硬解码") ? 1 : 2;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void init(VideoView videoView) {
        try {
            // Defaults come from Hawk: "play_type" or 0, "ijk_codec" or "软解码", and "play_scale" or
            // SCREEN_SCALE_MATCH_PARENT. Calling init again overwrites these keys in the same
            // object.
            this.defaultPlayerConfig.put("pl", Hawk.get("play_type", 0));
            this.defaultPlayerConfig.put("ijk", Hawk.get("ijk_codec", "软解码"));
            this.defaultPlayerConfig.put("pr", 1);
            this.defaultPlayerConfig.put("sc", Hawk.get("play_scale", VideoView.SCREEN_SCALE_MATCH_PARENT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getDefaultLiveChannelPlayer(videoView);
    }
}
