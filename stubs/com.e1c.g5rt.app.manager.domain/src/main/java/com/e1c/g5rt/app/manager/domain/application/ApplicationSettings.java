// Stand-in for the application server's application settings: a plain value.
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.time.ZoneId;
import java.util.Locale;

public record ApplicationSettings(G5ApplicationId applicationId, DatabaseSettings database, ZoneId timeZone,
        Locale defaultLocale, boolean isDevelopmentMode, boolean isExternalAvailable) {
}
