package org.calravan.play.config;

/**
 * One entry of AppConfig.staticPeerNodes, as the config JSON gives it.
 */
public class StaticPeerNodeConfig {
}
