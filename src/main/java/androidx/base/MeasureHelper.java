package androidx.base;

import android.view.View;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Measures a render view for the video's size, rotation and the VideoView scale type
 * (VideoView.SCREEN_SCALE_*).
 */
public class MeasureHelper {
    public int videoWidth;
    public int videoHeight;
    public int scaleType;
    public int videoRotation;

    /**
     * Returns {width, height}. A rotation of 90 or 270 swaps the two specs; until the video size is
     * known the view takes the whole space.
     */
    public int[] doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoRotation == 90 || videoRotation == 270) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth == 0 || videoHeight == 0) {
            return new int[]{width, height};
        }
        switch (scaleType) {
            case VideoView.SCREEN_SCALE_16_9:
                if (height > width / 16 * 9) {
                    height = width / 16 * 9;
                } else {
                    width = height / 9 * 16;
                }
                break;
            case VideoView.SCREEN_SCALE_4_3:
                if (height > width / 4 * 3) {
                    height = width / 4 * 3;
                } else {
                    width = height / 3 * 4;
                }
                break;
            case VideoView.SCREEN_SCALE_MATCH_PARENT:
                break;
            case VideoView.SCREEN_SCALE_ORIGINAL:
                width = videoWidth;
                height = videoHeight;
                break;
            case VideoView.SCREEN_SCALE_CENTER_CROP:
                // Fills the space, keeping the aspect: the side that overflows is cut by the parent.
                if (videoWidth * height > width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else {
                    height = width * videoHeight / videoWidth;
                }
                break;
            case VideoView.SCREEN_SCALE_DEFAULT:
            default:
                // Fits inside the space, keeping the aspect.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
                break;
        }
        return new int[]{width, height};
    }
}
