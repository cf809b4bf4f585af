/*
 * Holds the app configuration, loaded through JsonConfigRepository when an instance is
 * constructed.
 */
package org.calravan.play.source;

import org.calravan.play.config.AppConfig;
import org.calravan.play.config.JsonConfigRepository;

public class SourceLoader {
    private final AppConfig appConfig;

    public SourceLoader() {
        this.appConfig = JsonConfigRepository.get().load();
    }

}
