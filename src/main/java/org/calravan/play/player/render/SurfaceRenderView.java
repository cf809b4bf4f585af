/*
 * Displays video through a SurfaceView. The view's SurfaceHolder is handed to the attached
 * VideoPlayer whenever a valid surface exists, and withdrawn when the surface is destroyed. Video
 * size, scale type and rotation go into a MeasureHelper, which decides the measured size on the
 * next layout pass. attachToPlayer and the holder callbacks together cover both orders of events,
 * whether the player or the surface comes first.
 */
package org.calravan.play.player.render;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.base.IRenderView;
import androidx.base.MeasureHelper;
import androidx.base.VideoPlayer;

public class SurfaceRenderView extends SurfaceView implements IRenderView, SurfaceHolder.Callback {
    public VideoPlayer player;
    public MeasureHelper measureHelper = new MeasureHelper();

    public SurfaceRenderView(Context context) {
        super(context);
        // Registering the callback in every constructor makes surface creation, change and
        // destruction reach this view, and RGBA_8888 requests a 32-bit surface format.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void attachToPlayer(@NonNull VideoPlayer player) {
        this.player = player;
        final SurfaceHolder holder = getHolder();
        // surfaceCreated fires once per surface, so a surface that already exists when a player is
        // attached must be bound here, or the player would get no display until the surface
        // changed.
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            this.player.setDisplay(holder);
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored, so the MeasureHelper keeps the last usable
        // dimensions.
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.videoWidth = videoWidth;
            measureHelper.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void release() {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // doMeasure returns the width at index 0 and the height at index 1.
        int[] size = measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void setScaleType(int scaleType) {
        measureHelper.scaleType = scaleType;
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        measureHelper.videoRotation = degree;
        setRotation(degree);
    }

    @Override
    public float getRenderFps() {
        return -1;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (player != null)
            player.setDisplay(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null)
            player.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Clearing the display stops the player from drawing to a surface that is going away.
        if (player != null)
            player.setDisplay(null);
    }
}
