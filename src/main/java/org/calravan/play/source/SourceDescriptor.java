/*
 * Mutable holder describing one source's URLs, type, support level, route, P2P flag and probe
 * result, defaulting to unsupported and unset values.
 */
package org.calravan.play.source;

public class SourceDescriptor {
    public String originalUrl = "";
    public String resolvedUrl = "";
    public SourceType sourceType = SourceType.UNSUPPORTED;
    public RouteSupportLevel supportLevel = RouteSupportLevel.UNSUPPORTED;
    public String route = "DIRECT_HTTP_UNKNOWN";
    public boolean p2pEnabled = false;
    public String probeResult = "UNSET";
    public String contentType = "";
    public String message = "";
}
