/*
 * Builds the single background job facade bean. A standalone facade does all the job work, and an
 * anonymous wrapper forwards every job call to it. The wrapper also keeps application settings in
 * a map held by this configuration. The job methods and the settings methods share no state;
 * settings reach jobs only when the lifecycle manager reads them through getSettings.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobExecutorService;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobFutureFactory;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobServiceFacade;
import com.e1c.g5rt.backgroundjob.standalone.StandaloneBackgroundJobServiceFacade;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("BackgroundJob.BackgroundJobConfiguration")
class BackgroundJobConfiguration {

  /**
   * Keyed by application id. ConcurrentHashMap lets putSettings, removeSettings and getSettings
   * run from different threads without extra locking. It rejects null keys and values with
   * NullPointerException.
   */
  private final ConcurrentHashMap<G5ApplicationId, ApplicationSettings> settingsByApplication = new ConcurrentHashMap<>();

  /**
   * Spring passes in the future factory. The standalone facade created here is held only by the
   * returned wrapper, so every job call goes through that wrapper.
   */
  @Bean("BackgroundJob.BackgroundJobServiceFacade")
  ApplicationSettingsFacade createServiceFacade(IBackgroundJobFutureFactory iBackgroundJobFutureFactory) {
    IBackgroundJobServiceFacade facade = new StandaloneBackgroundJobServiceFacade(iBackgroundJobFutureFactory);
    // Each job method below only forwards its arguments to the standalone facade and returns its
    // result unchanged, so any handling of null or failing input is left to that facade.
    return new ApplicationSettingsFacade() {
      @Override
      public void start(BackgroundJobPlanner planner, IBackgroundJobExecutorService executorService) {
        facade.start(planner, executorService);
      }

      @Override
      public void enableStartNewJobs(G5ApplicationId applicationId) {
        facade.enableStartNewJobs(applicationId);
      }

      @Override
      public void disableStartNewJobs(G5ApplicationId applicationId) {
        facade.disableStartNewJobs(applicationId);
      }

      @Override
      public ThreadFactory newThreadFactory() {
        return facade.newThreadFactory();
      }

      @Override
      public IBackgroundJob executeBackgroundJobAsync(G5ApplicationId applicationId, String entryFunction,
          JobParams params) {
        return facade.executeBackgroundJobAsync(applicationId, entryFunction, params);
      }

      @Override
      public IBackgroundJobFuture executeBackgroundJobAsync(BackgroundJobId backgroundJobId, String entryFunction,
          JobParams params, Callable<OperationContextId> operationContextIdCallable,
          IBackgroundJobFuture.ICompleteCallback completeCallback, boolean ensureStarted) {
        return facade.executeBackgroundJobAsync(backgroundJobId, entryFunction, params, operationContextIdCallable,
            completeCallback, ensureStarted);
      }

      @Override
      @Nullable
      public IBackgroundJobFuture cancelBackgroundJob(BackgroundJobId backgroundJobId) {
        return facade.cancelBackgroundJob(backgroundJobId);
      }

      @Override
      public void putSettings(G5ApplicationId applicationId, ApplicationSettings settings) {
        // A later put for the same id replaces the earlier settings.
        settingsByApplication.put(applicationId, settings);
      }

      @Override
      public void removeSettings(G5ApplicationId applicationId) {
        // Removing an id that has no settings does nothing.
        settingsByApplication.remove(applicationId);
      }

      @Override
      public ApplicationSettings getSettings(G5ApplicationId applicationId) {
        // Missing settings are an error, not an empty result: a job whose application settings
        // were never put, or were removed, fails with IllegalStateException when its execution
        // context is built.
        ApplicationSettings settings = settingsByApplication.get(applicationId);
        if (settings != null) {
          return settings;
        } else {
          throw new IllegalStateException("Cannot find application " + applicationId + " settings");
        }
      }
    };
  }

}
