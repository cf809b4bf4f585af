package org.calravan.play.source.cctvofficial;

/**
 * Produces a key string from a guid and a long timestamp.
 */
public interface CctvCKeyEngine {
    String computeKey(String guid, long timestamp);
}
