// Stand-in for the application server's settings service: a repository of settings that the host fills.
package com.e1c.g5rt.server.appmanager.system;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationSettingsService {
    private final SettingsRepository repository = new SettingsRepository();

    public SettingsRepository settingsRepository() {
        return repository;
    }

    public static final class SettingsRepository {
        private final Map<G5ApplicationId, ApplicationSettings> settings = new ConcurrentHashMap<>();

        public Optional<ApplicationSettings> findSettings(G5ApplicationId applicationId) {
            return Optional.ofNullable(settings.get(applicationId));
        }

        /**
         * Saves the application's settings, replacing earlier ones.
         */
        public void saveSettings(ApplicationSettings applicationSettings) {
            settings.put(applicationSettings.applicationId(), applicationSettings);
        }
    }
}
