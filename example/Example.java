// The example: plays the application server's part for the background job module, with the stand-ins
// from stubs/. Run it as the README says; each argument is APP:DBTYPE:JOBS, or APP:DBTYPE:JOBS:fast for
// an application that is stopped with the fast stop.

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.application.server.rapi.RapiApplicationRegistry;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobFutureFactory;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobServiceFacade;
import com.e1c.g5rt.backgroundjob.standalone.StandaloneBackgroundJobServiceFacade;
import com.e1c.g5rt.server.appengine.context.ContextFactory;
import com.e1c.g5rt.server.appengine.context.RequestsList;
import com.e1c.g5rt.server.appmanager.system.ApplicationSettingsService;
import com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle.BackgroundJobLifecycleProvider;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds a Spring context from the background job module's packages plus a runtime registry, a
 * settings service and a job future factory, then calls the beans' Activate methods. For each
 * argument it saves the application's settings, opens every request list for it, runs the start
 * action, and submits the requested number of jobs. It prints the executor statistics once, then
 * waits for every job's value in submission order. Finally it stops and deletes each application
 * and calls the Deactivate methods before closing the context. The apps and jobs lists stay
 * index-aligned with args, which is why the later loops count up to args.length.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        RapiApplicationRegistry runtime = new RapiApplicationRegistry();
        // Squares the integer parameter; a parameter that is not an Integer makes the cast throw
        // inside the job.
        runtime.define("square", (context, params) -> (Integer) params.value() * (Integer) params.value());
        // Sleeps 200 ms before doubling, which keeps odd-numbered jobs busy long enough that the
        // statistics printed below may show them running or queued.
        runtime.define("slowDouble", (context, params) -> {
            Thread.sleep(200);
            return (Integer) params.value() * 2;
        });
        ApplicationSettingsService settings = new ApplicationSettingsService();

        AnnotationConfigApplicationContext server = new AnnotationConfigApplicationContext();
        server.registerBean(ContextFactory.class);
        // The prebuilt instances are registered through suppliers, so the module's beans get the
        // same objects that main later uses to define functions and save settings.
        server.registerBean(RapiApplicationRegistry.class, () -> runtime);
        server.registerBean(ApplicationSettingsService.class, () -> settings);
        // The factory bean is a constructor reference, so the module builds each job future by
        // calling JobFuture's constructor.
        server.registerBean(IBackgroundJobFutureFactory.class, () -> StandaloneBackgroundJobServiceFacade.JobFuture::new);
        // Every registration has to happen before refresh, and the Activate methods can be called
        // only once refresh has created the beans.
        server.scan("com.e1c.g5rt.server.service.backgroundjob");
        server.refresh();
        // Activate methods are invoked by hand because nothing else in this context calls
        // lifecycle-annotated methods.
        callLifecycle(server, Activate.class);

        IBackgroundJobServiceFacade facade = server.getBean(IBackgroundJobServiceFacade.class);
        BackgroundJobLifecycleProvider provider = server.getBean(BackgroundJobLifecycleProvider.class);
        List<G5ApplicationId> apps = new ArrayList<>();
        List<List<IBackgroundJob>> jobs = new ArrayList<>();
        for (String arg : args) {
            // part[0] is the application name, part[1] a DatabaseType constant name (valueOf
            // throws on an unknown one) and part[2] the job count; an argument with fewer parts
            // throws ArrayIndexOutOfBoundsException.
            String[] part = arg.split(":");
            G5ApplicationId app = new G5ApplicationId(part[0]);
            // Settings are saved as available (the last argument is true), with connection string
            // "db/" plus the name, the UTC zone and English locale; the start action reads them.
            settings.settingsRepository().saveSettings(new ApplicationSettings(app,
                    new DatabaseSettings("db/" + part[0], DatabaseType.valueOf(part[1])), ZoneId.of("UTC"),
                    Locale.ENGLISH, false, true));
            // The request context must be open before jobs are planned; otherwise planning throws
            // IllegalStateException.
            server.getBeansOfType(RequestsList.class).values().forEach(list -> list.open(app));
            // The observer's ok flag is set by checkPreconditions, so perform runs only when the
            // preconditions were met; a failure is printed by the observer.
            Observer observer = new Observer(app + " start");
            provider.start().checkPreconditions(app, observer);
            if (observer.ok) {
                provider.start().perform(app, observer);
            }
            List<IBackgroundJob> appJobs = new ArrayList<>();
            // Jobs are numbered from 1, with even numbers going to square and odd ones to
            // slowDouble, so JOBS=3 gives slowDouble(1)=2, square(2)=4 and slowDouble(3)=6.
            for (int i = 1; i <= Integer.parseInt(part[2]); i++) {
                appJobs.add(facade.executeBackgroundJobAsync(app, i % 2 == 0 ? "square" : "slowDouble", new JobParams(i)));
            }
            apps.add(app);
            jobs.add(appJobs);
        }
        System.out.println("Statistics while the jobs run:");
        // The statistics are read just once, right after submission, so they show a snapshot taken
        // while jobs may still be in flight.
        server.getBean(BalancedExecutorService.class).getStatistic().forEach(System.out::println);

        for (int a = 0; a < args.length; a++) {
            for (int i = 0; i < jobs.get(a).size(); i++) {
                try {
                    // get blocks until the job ends; the printed number i+1 matches the numbering
                    // used at submission.
                    System.out.println(apps.get(a) + " job " + (i + 1) + ": " + jobs.get(a).get(i).get().value());
                } catch (ExecutionException e) {
                    // A job whose function threw shows up here as an ExecutionException, and its
                    // cause is printed instead of a value.
                    System.out.println(apps.get(a) + " job " + (i + 1) + " failed: " + e.getCause());
                }
            }
        }

        for (int a = 0; a < args.length; a++) {
            G5ApplicationId app = apps.get(a);
            // By this point every job has been awaited, so whichever stop the ":fast" suffix picks
            // finds no job still to wait for.
            if (args[a].endsWith(":fast")) {
                provider.stopFast().perform(app, new Observer(app + " fast stop"));
            } else {
                provider.stop().perform(app, new Observer(app + " stop"));
            }
            // Delete always follows the stop action for each application.
            provider.delete().perform(app, new Observer(app + " delete"));
        }
        // Deactivate methods run before close, mirroring the Activate call at startup.
        callLifecycle(server, Deactivate.class);
        server.close();
    }

    /**
     * Calls the beans' methods that carry the annotation, as the server's lifecycle chassis does.
     */
    private static void callLifecycle(AnnotationConfigApplicationContext server, Class<? extends Annotation> annotation)
            throws Exception {
        // Every bean definition is visited, Spring's own infrastructure beans included;
        // getDeclaredMethods checks only methods declared on the bean's runtime class, so
        // inherited annotated methods are not called.
        for (String name : server.getBeanDefinitionNames()) {
            Object bean = server.getBean(name);
            for (Method method : bean.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    System.out.println("@" + annotation.getSimpleName() + " " + name + "." + method.getName());
                    // setAccessible lets non-public lifecycle methods be invoked; invoke passes no
                    // arguments, so annotated methods must take none, and any exception they throw
                    // comes back wrapped in InvocationTargetException and ends main.
                    method.setAccessible(true);
                    method.invoke(bean);
                }
            }
        }
    }

    /**
     * Prints how a lifecycle action, or its preconditions, ended.
     */
    private static final class Observer implements IAppLifecycleActionObserver, IAppLifecycleActionPreconditionsObserver {
        private final String action;
        /**
         * Set by completed or preconditionsMet and cleared by failed; main reads it after
         * checkPreconditions to decide whether to perform.
         */
        private boolean ok;

        Observer(String action) {
            this.action = action;
        }

        @Override
        public void completed() {
            ok = true;
            System.out.println(action + ": completed");
        }

        @Override
        public void failed(LifecycleActionException exception) {
            // preconditionsFailed delegates here, so a precondition failure also prints as
            // "failed" and leaves ok false.
            ok = false;
            System.out.println(action + " failed: " + exception.getMessage());
        }

        @Override
        public void preconditionsMet() {
            // Prints nothing, so only the completion of the following perform appears in the
            // output.
            ok = true;
        }

        @Override
        public void preconditionsFailed(LifecycleActionException exception) {
            failed(exception);
        }
    }
}
