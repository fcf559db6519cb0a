/*
 * Adds a per-application settings store to the background job service facade, so one bean both
 * runs jobs and supplies the settings that each job's execution context is built from.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobServiceFacade;

public interface ApplicationSettingsFacade extends IBackgroundJobServiceFacade {
  void putSettings(G5ApplicationId applicationId, ApplicationSettings settings);

  void removeSettings(G5ApplicationId applicationId);

  ApplicationSettings getSettings(G5ApplicationId applicationId);
}
