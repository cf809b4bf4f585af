/*
 * Stream formats and schemes a source URL can be classed as.
 */
package org.calravan.play.source;

public enum SourceType {
    HLS_M3U8,
    DASH_MPD,
    MP4,
    FLV_HTTP,
    TS_HTTP,
    RTMP,
    RTSP,
    RTP_UDP_STYLE,
    RTP_HTTP_STYLE,
    HTTP_UNKNOWN_STREAM,
    CUSTOM_SCHEME,
    UNSUPPORTED
}
