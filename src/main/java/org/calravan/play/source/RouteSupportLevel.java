/*
 * Enumerates six route support levels, from full P2P to unsupported.
 */
package org.calravan.play.source;

public enum RouteSupportLevel {
    FULL_P2P,
    PARTIAL_P2P,
    DIRECT_ONLY,
    EXPERIMENTAL,
    PROBE_DEPENDENT,
    UNSUPPORTED
}
