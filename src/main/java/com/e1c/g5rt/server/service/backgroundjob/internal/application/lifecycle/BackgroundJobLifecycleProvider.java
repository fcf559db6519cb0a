/*
 * Supplies the start, stop, fast-stop and delete actions that the application lifecycle runs for
 * the background job service component. Start checks that the application's settings exist and are
 * externally available. It then registers the application with the balanced executor, stores the
 * settings and allows new jobs. Stop blocks new jobs, waits for the executor's jobs and then for
 * the application context. Fast stop blocks new jobs, cancels the executor's futures, then cancels
 * the context's requests through the registry. The executor rejects submissions for applications
 * that are not registered, so start must run before jobs can be submitted.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.e1c.g5rt.appengine.application.server.rapi.RapiApplicationRegistry;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;
import com.e1c.g5rt.server.appmanager.system.ApplicationSettingsService;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;
import com.e1c.g5rt.server.service.backgroundjob.internal.ApplicationSettingsFacade;
import com.e1c.g5rt.server.service.backgroundjob.internal.BackgroundJobRequestsList;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorLimits;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(BackgroundJobLifecycleProvider.BEAN_NAME)
public class BackgroundJobLifecycleProvider implements IAppLifecycleActionProvider
{
	static final String BEAN_NAME = "backgroundActionProvider";

	/**
	 * Gives the per-application context whose entries the stop actions wait on or cancel; a null
	 * result is treated as nothing to do.
	 */
	@Autowired
	private BackgroundJobRequestsList contextProvider;
	@Autowired
	private RapiApplicationRegistry rapiRegistry;
	@Autowired
	private ApplicationSettingsFacade backgroundJobs;
	@Autowired
	private BalancedExecutorService balancedExecutor;
	@Autowired
	private ApplicationSettingsService settingsService;

	@Override
	@Nonnull
	public IStartAction start()
	{
		return new IStartAction()
		{
			@Override
			@Nonnull
			public LifecycleComponent getComponent()
			{
				return LifecycleComponent.BACKGROUND_SERVICE;
			}

			@Override
			public void checkPreconditions(G5ApplicationId appId, IAppLifecycleActionPreconditionsObserver observer)
			{
				// perform repeats these same checks itself, so it does not depend on
				// checkPreconditions having run first.
				@Nonnull
				Optional<ApplicationSettings> appSettingsOptional = settingsService.settingsRepository().findSettings(appId);

				if (appSettingsOptional.isEmpty())
				{
					observer.preconditionsFailed(
							new LifecycleActionException(() -> "Cannot find application " + appId + " settings"));
					return;
				}
				
				// Settings that exist but are not externally available fail in the same way as
				// missing ones.
				if (!appSettingsOptional.get().isExternalAvailable())
				{
					observer.preconditionsFailed(
							new LifecycleActionException(() -> "Cannot use unavailable settings for application " + appId));
					return;
				}
				
				observer.preconditionsMet();
			}

			@Override
			public void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer)
			{
				LifecycleLogs.LOG.debug("Enabling background job service for application '{}'.", appId);

				@Nonnull
				Optional<ApplicationSettings> appSettingsOptional = settingsService.settingsRepository().findSettings(appId);

				if (appSettingsOptional.isEmpty())
				{
					observer.failed(new LifecycleActionException(() -> "Cannot find application " + appId + " settings"));
					return;
				}
				
				if (!appSettingsOptional.get().isExternalAvailable())
				{
					observer.failed(new LifecycleActionException(() -> "Cannot use unavailable settings for application " + appId));
					return;
				}

				var appSettings = appSettingsOptional.get();
				// FILE and SQLITE databases get 4 permits, and any other type gets
				// Integer.MAX_VALUE, so only the pool size bounds it. Registration comes before
				// enableStartNewJobs so the job set and queue exist before any submission.
				// registerApplication uses putIfAbsent, so a repeated start keeps the existing
				// queue and its first limit.
				balancedExecutor.registerApplication(appId, BalancedExecutorLimits.threadsFor(appSettings));
				backgroundJobs.putSettings(appId, appSettings);
				backgroundJobs.enableStartNewJobs(appId);
				
				LifecycleLogs.LOG.debug("Background job service for application '{}' was enabled.", appId);
				observer.completed();
			}
		};
	}

	@Override
	@Nonnull
	public IStopAction stop()
	{
		return new IStopAction()
		{
			@Override
			@Nonnull
			public LifecycleComponent getComponent()
			{
				return LifecycleComponent.BACKGROUND_SERVICE;
			}

			@Override
			public void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer)
			{
				LifecycleLogs.LOG.debug("Disabling background job service for application '{}'.", appId);
				// During stopApplication the executor also rejects new submissions for this
				// application, so no job slips in while it waits.
				backgroundJobs.disableStartNewJobs(appId);
				
				// stopApplication returns false only when its wait was interrupted. In that case
				// the stop fails, as an interrupted wait on the context does below.
				if (!balancedExecutor.stopApplication(appId))
				{
					observer.failed(
					        new LifecycleActionException(() -> "Failed to await the application " + appId + " jobs."));
					return;
				}

				// The context is awaited only after all executor futures have finished. A null
				// context means there is nothing more to wait for, and the stop completes.
				ApplicationContext context = contextProvider.getContext(appId);
				try
				{
				    if (context != null)
				    {
				        context.awaitStop();
				    }
				    observer.completed();
				}
				catch (InterruptedException e)
				{
				    // The interrupt flag is restored so callers further up still see the
				    // interruption.
				    Thread.currentThread().interrupt();
				    observer.failed(
				            new LifecycleActionException(() -> "Failed to await the application " + appId + " stop.", e));
				}
				// This line is logged after both success and failure.
				LifecycleLogs.LOG.debug("Background job service for application '{}' was disabled.", appId);
			}
		};
	}

	@Override
	@Nonnull
	public IStopFastAction stopFast()
	{
		return new IStopFastAction()
		{
			@Override
			@Nonnull
			public LifecycleComponent getComponent()
			{
				return LifecycleComponent.BACKGROUND_SERVICE;
			}

			@Override
			public void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer)
			{
				LifecycleLogs.LOG.debug("Fast disabling background job service for application '{}'.", appId);

				// Disabling service from starting new jobs
				backgroundJobs.disableStartNewJobs(appId);

				// Cancel running and not running jobs
				// The executor's queued and running futures are cancelled first, so that no thread
				// freed by a cancelled request takes a queued job of this application.
				balancedExecutor.cancelApplicationJobs(appId);
				// cancelApplicationJobs removes the application's job set and queue. A later
				// submission is rejected until start registers the application again.
				final ApplicationContext context = contextProvider.getContext(appId);
				// A missing context means there are no requests to cancel through the registry.
				if (context != null)
				{
					for (ApplicationContext.ApplicationContextEntry entry : context.getEntries())
					{
						// Each context entry's request is cancelled individually through the
						// registry.
						rapiRegistry.cancelRequest(appId, entry.getRequest());
					}
				}
				// Completes without waiting for the cancelled jobs or requests to finish.
				observer.completed();

				LifecycleLogs.LOG.debug("Background job service for application '{}' was fast disabled.", appId);
			}
		};
	}

	@Override
	@Nonnull
	public IDeleteAction delete()
	{
		return new IDeleteAction()
		{
			@Override
			public void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer)
			{
				// Only the stored settings are removed; the executor registration and the context
				// are left as they are.
				backgroundJobs.removeSettings(appId);
				observer.completed();
			}
		};
	}
}
