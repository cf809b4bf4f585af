/*
 * Tags where a load came from; SourceParser copies it into SourceLoadResult unchanged.
 */
package org.calravan.play.source;

/**
 * 节目源来源：本地或远程。
 */
public enum SourceMode {
    LOCAL,
    REMOTE
}
