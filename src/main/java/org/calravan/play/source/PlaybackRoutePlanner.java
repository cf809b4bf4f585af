/*
 * Classifies a playback URL and picks how it should be played, returning the result in a
 * SourceDescriptor. planRoute loads the app config, strips stacked player hook prefixes, and
 * classifies the URL first by scheme and then, for http(s), by host and URL patterns. Only an
 * http(s) URL that matches no pattern triggers a network probe. A switch then maps the final
 * source type to a support level, route, P2P flag and message, gated by the config's p2pEnabled.
 * RTP/UDP results are also written to UdpTrace.
 */
package org.calravan.play.source;

import android.net.Uri;
import android.text.TextUtils;

import androidx.base.UdpTrace;

import org.calravan.play.config.AppConfig;
import org.calravan.play.config.JsonConfigRepository;

public class PlaybackRoutePlanner {
  private static PlaybackRoutePlanner instance;
  private final SourceResolver resolver = new SourceResolver();

  /**
   * Lazily creates the shared planner. The second null check inside the lock stops two threads
   * that both saw null from each creating an instance.
   */
  public static PlaybackRoutePlanner getInstance() {
    if (instance == null) {
      synchronized (PlaybackRoutePlanner.class) {
        if (instance == null) {
          instance = new PlaybackRoutePlanner();
        }
      }
    }
    return instance;
  }

  public SourceDescriptor planRoute(String url) {
    AppConfig cfg = JsonConfigRepository.get().load();
    SourceDescriptor descriptor = new SourceDescriptor();
    // A null url becomes "", so originalUrl and resolvedUrl start as "" rather than null.
    String safeUrl = url == null ? "" : url;
    descriptor.originalUrl = safeUrl;
    descriptor.resolvedUrl = safeUrl;
    // The URL without player hook prefixes; the probe below fetches this one.
    String stripped = safeUrl;

    // TextUtils.isEmpty covers both null and "", so either gives UNSUPPORTED with EMPTY_URL and
    // skips all parsing and probing.
    if (TextUtils.isEmpty(url)) {
      descriptor.sourceType = SourceType.UNSUPPORTED;
      descriptor.message = "EMPTY_URL";
    } else {
      // Strip player hook prefixes (possibly stacked) before parsing the real URL.
      boolean prefixRemoved;
      do {
        String lowerStripped = stripped.toLowerCase();
        prefixRemoved = true;
        if (lowerStripped.startsWith("ijktcphook:")) {
          stripped = stripped.substring(11);
        } else if (lowerStripped.startsWith("ijklivehook:")) {
          stripped = stripped.substring(12);
        } else if (lowerStripped.startsWith("ijkioandroidio:")) {
          stripped = stripped.substring(15);
        } else if (lowerStripped.startsWith("androidio:")) {
          stripped = stripped.substring(10);
        } else {
          prefixRemoved = false;
        }
      } while (prefixRemoved);

      // lower keeps host and query for the contains checks, while path excludes the query, so
      // "x.m3u8?a=1" matches both ways.
      String lower = stripped.toLowerCase();
      Uri uri = Uri.parse(stripped);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
      String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();

      // Scheme decides first. Anything that is not http or https and not listed here becomes
      // CUSTOM_SCHEME, including a URL with no scheme: "h/live.m3u8" gives scheme "" and so
      // CUSTOM_SCHEME.
      if ("rtsp".equals(scheme)) {
        descriptor.sourceType = SourceType.RTSP;
        descriptor.probeResult = "SCHEME_RTSP";
      } else if ("rtmp".equals(scheme) || "rtmps".equals(scheme) || "rtmpt".equals(scheme)
          || "rtmpte".equals(scheme) || "rtmpts".equals(scheme) || "rtmpe".equals(scheme)) {
        descriptor.sourceType = SourceType.RTMP;
        descriptor.probeResult = "SCHEME_RTMP";
      } else if ("rtp".equals(scheme) || "udp".equals(scheme)) {
        descriptor.sourceType = SourceType.RTP_UDP_STYLE;
        descriptor.probeResult = "SCHEME_RTP_UDP";
      } else if (!"http".equals(scheme) && !"https".equals(scheme)) {
        descriptor.sourceType = SourceType.CUSTOM_SCHEME;
        descriptor.probeResult = "CUSTOM_SCHEME";
      } else {
        // An IPv4 host in 224.0.0.0-239.255.255.255 is a multicast group (HTTP-wrapped RTP/UDP).
        boolean multicastHost = false;
        String host = uri.getHost();
        if (!TextUtils.isEmpty(host) && host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
          try {
            int firstOctet = Integer.parseInt(host.substring(0, host.indexOf('.')));
            multicastHost = firstOctet >= 224 && firstOctet <= 239;
          } catch (Throwable e) {
            multicastHost = false;
          }
        }
        if (lower.contains("/rtp/") || lower.contains("/udp/") || multicastHost) {
          descriptor.sourceType = SourceType.RTP_HTTP_STYLE;
          descriptor.probeResult = "HTTP_RTP_STYLE";
        } else if (path.endsWith(".m3u8") || lower.contains(".m3u8?") || lower.contains("format=m3u8")
            || lower.contains("play.m3u8")) {
          descriptor.sourceType = SourceType.HLS_M3U8;
          descriptor.probeResult = "URL_HLS";
        } else if (path.endsWith(".mpd") || lower.contains(".mpd?")) {
          descriptor.sourceType = SourceType.DASH_MPD;
          descriptor.probeResult = "URL_DASH";
        } else if (path.endsWith(".mp4") || lower.contains(".mp4?")) {
          descriptor.sourceType = SourceType.MP4;
          descriptor.probeResult = "URL_MP4";
        } else if (path.endsWith(".flv") || lower.contains(".flv?")) {
          descriptor.sourceType = SourceType.FLV_HTTP;
          descriptor.probeResult = "URL_FLV";
        } else if (path.endsWith(".ts") || lower.contains(".ts?")) {
          descriptor.sourceType = SourceType.TS_HTTP;
          descriptor.probeResult = "URL_TS";
        } else {
          descriptor.sourceType = SourceType.HTTP_UNKNOWN_STREAM;
          descriptor.probeResult = "URL_UNKNOWN_HTTP";
        }
      }
    }

    // The probe runs only when no pattern matched, and it fetches the prefix-stripped URL. Its
    // timeout is min(peerTimeoutMs + 600, 2500), so 1000 gives 1600 and 3000 is capped at 2500.
    if (descriptor.sourceType == SourceType.HTTP_UNKNOWN_STREAM) {
      StreamProbe probe = new StreamProbe(Math.min(cfg.peerTimeoutMs + 600, 2500));
      StreamProbe.ProbeResult result = probe.probe(stripped);
      // probeResult, contentType and resolvedUrl always take the probe's values, so resolvedUrl
      // may differ from originalUrl. The type changes only when the probe recognised something.
      descriptor.probeResult = result.message;
      descriptor.contentType = result.contentType;
      descriptor.resolvedUrl = result.finalUrl;
      if (result.sourceType != SourceType.HTTP_UNKNOWN_STREAM) {
        descriptor.sourceType = result.sourceType;
      }
    }

    // HLS is always proxied locally with FULL_P2P whatever the flag. FLV and TS also stay on a
    // local proxy when P2P is off, falling back to the generic LOCAL_PROXY_STREAM route.
    boolean p2pReady = cfg.p2pEnabled;
    switch (descriptor.sourceType) {
      case HLS_M3U8:
        descriptor.supportLevel = RouteSupportLevel.FULL_P2P;
        descriptor.route = "LOCAL_PROXY_HLS";
        descriptor.p2pEnabled = p2pReady;
        break;
      case DASH_MPD:
        descriptor.supportLevel = RouteSupportLevel.EXPERIMENTAL;
        descriptor.route = p2pReady ? "LOCAL_PROXY_DASH" : "DIRECT_DASH";
        descriptor.p2pEnabled = p2pReady;
        break;
      case MP4:
        descriptor.supportLevel = RouteSupportLevel.PARTIAL_P2P;
        descriptor.route = p2pReady ? "LOCAL_PROXY_FILE" : "DIRECT_FILE";
        descriptor.p2pEnabled = p2pReady;
        break;
      case FLV_HTTP:
        descriptor.supportLevel = RouteSupportLevel.EXPERIMENTAL;
        descriptor.route = p2pReady ? "LOCAL_PROXY_FLV" : "LOCAL_PROXY_STREAM";
        descriptor.p2pEnabled = p2pReady;
        break;
      case TS_HTTP:
        descriptor.supportLevel = RouteSupportLevel.EXPERIMENTAL;
        descriptor.route = p2pReady ? "LOCAL_PROXY_TS" : "LOCAL_PROXY_STREAM";
        descriptor.p2pEnabled = p2pReady;
        break;
      case RTMP:
        descriptor.supportLevel = RouteSupportLevel.PARTIAL_P2P;
        descriptor.route = p2pReady ? "LOCAL_PROXY_RTMP" : "DIRECT_RTMP";
        descriptor.p2pEnabled = p2pReady;
        descriptor.message = p2pReady ? "LOCAL_PROXY_RTMP" : "DIRECT_RTMP";
        break;
      case RTSP:
        descriptor.supportLevel = RouteSupportLevel.DIRECT_ONLY;
        descriptor.route = "DIRECT_RTSP";
        descriptor.p2pEnabled = false;
        descriptor.message = "P2P_NOT_ENABLED_YET";
        break;
      case RTP_UDP_STYLE:
        descriptor.supportLevel = RouteSupportLevel.EXPERIMENTAL;
        descriptor.route = p2pReady ? "LOCAL_PROXY_UDP" : "DIRECT_UDP";
        descriptor.p2pEnabled = p2pReady;
        descriptor.message = p2pReady ? "LOCAL_PROXY_UDP" : "DIRECT_UDP";
        break;
      case RTP_HTTP_STYLE:
        descriptor.supportLevel = RouteSupportLevel.EXPERIMENTAL;
        descriptor.route = "EXPERIMENTAL_RTP";
        descriptor.p2pEnabled = false;
        descriptor.message = "EXPERIMENTAL_RTP";
        break;
      // Reached only when the probe also left the type unresolved.
      case HTTP_UNKNOWN_STREAM:
        descriptor.supportLevel = RouteSupportLevel.PROBE_DEPENDENT;
        descriptor.route = "DIRECT_HTTP_UNKNOWN";
        descriptor.p2pEnabled = false;
        descriptor.message = "HTTP_UNKNOWN_STREAM_UNRESOLVED";
        break;
      case CUSTOM_SCHEME:
        descriptor.supportLevel = RouteSupportLevel.UNSUPPORTED;
        descriptor.route = "CUSTOM_SCHEME_PARSE_ONLY";
        descriptor.p2pEnabled = false;
        descriptor.message = "CUSTOM_SCHEME_PARSE_ONLY";
        break;
      // An empty URL lands here, and default also catches any type without its own case.
      case UNSUPPORTED:
      default:
        descriptor.supportLevel = RouteSupportLevel.UNSUPPORTED;
        descriptor.route = "DIRECT_HTTP_UNKNOWN";
        descriptor.p2pEnabled = false;
        // An empty URL keeps its EMPTY_URL reason.
        if (descriptor.message.isEmpty()) descriptor.message = "UNSUPPORTED_SOURCE";
        break;
    }
    // Logs every UDP-style resolution so it can be followed in the UDP trace.
    if (descriptor.sourceType == SourceType.RTP_UDP_STYLE || "LOCAL_PROXY_UDP".equals(descriptor.route)) {
      UdpTrace.log("SOURCE_RESOLVED url=" + descriptor.originalUrl
          + " sourceType=" + descriptor.sourceType.name()
          + " supportLevel=" + descriptor.supportLevel.name()
          + " route=" + descriptor.route);
    }
    return descriptor;
  }
}
