package com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobsStatistic;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobExecutorService;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobServiceFacade;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Реализация {@link IBackgroundJobExecutorService} в виде {@link ThreadPoolExecutor} со
 * {@link BalancedJobQueue Сбалансированной очередью задач}.
 * <p>
 * Содержит пул потоков в количестве равном числу процессоров системы. При получении новой задачи для выполнения,
 * создает {@link ApplicationFutureTask обертку} над задачей и помещает её в {@link BalancedJobQueue очередь
 * Сбалансированных задач}, из которой потоки получают задачи согласно алгоритму сбалансированности
 * (см. {@link BalancedJobQueue}).
 *
 * @see BalancedJobQueue
 */
@Component("BackgroundJob.BalancedExecutorService")
public final class BalancedExecutorService extends ThreadPoolExecutor implements IBackgroundJobExecutorService
{
    public static final Logger LOG = LoggerFactory.getLogger("Jobs.Background");

    /**
     * Список задач для каждого приложения. Используется для отслеживания и остановки всех задач приложения.
     */
    private final ConcurrentMap<G5ApplicationId, Set<ApplicationFutureTask>> jobsByApp;

    /**
     * Блокировки потоков на приложении {@link G5ApplicationId}
     */
    private final ConcurrentMap<G5ApplicationId, ReentrantLock> appLocks;

    /**
     * Список останавливаемых приложений. Новые фоновые задачи для них не принимаются, пока идёт ожидание завершения
     * уже поставленных задач.
     */
    private final Set<G5ApplicationId> stoppedApps;

    /**
     * Конструктор. Сам определяет количество потоков в пуле, создает очередь, собирает необходимые данные.
     * 
     * @param facade сервис управления фоновыми заданиями
     */
    @Autowired
    public BalancedExecutorService(IBackgroundJobServiceFacade facade)
    {
        // One thread per processor. Core and maximum sizes are equal and the queue reports
        // unlimited capacity, so the pool never grows beyond this size.
        this(Runtime.getRuntime().availableProcessors(), facade.newThreadFactory());
    }

    BalancedExecutorService(int numOfThreads, ThreadFactory threadFactory)
    {
        super(numOfThreads, numOfThreads, 0L, TimeUnit.MILLISECONDS, new BalancedJobQueue(), threadFactory);
        // The maps start empty (capacity 0, load factor 1) and grow only as applications register.
        this.jobsByApp = new ConcurrentHashMap<>(0, 1);
        this.appLocks = new ConcurrentHashMap<>(0, 1);
        this.stoppedApps = ConcurrentHashMap.newKeySet();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        // Every runnable the pool runs is a QueuedTask taken from BalancedJobQueue; the cast relies
        // on this. Its inner task is the ApplicationFutureTask created in submit. Removing the
        // finished job keeps the set limited to jobs that are pending or running, which is what
        // stopApplication waits on.
        BalancedJobQueue.QueuedTask task = (BalancedJobQueue.QueuedTask) r;
        var appJobs = jobsByApp.get(task.getApplicationId());
        if (appJobs != null)
        {
            appJobs.remove(task.getTask());
        }
    }

    /**
     * Получить {@link BalancedJobQueue}
     *
     * @return очередь-приоритет вида {@link BalancedJobQueue}
     */
    public BalancedJobQueue jobQueue()
    {
        return (BalancedJobQueue) super.getQueue();
    }

    /**
     * Удаление из очереди всех отмененных Future задач под блокировкой очереди.
     */
    @Override
    public void purge()
    {
    	// Holds the same monitor as submit, registerApplication and the queue's own methods, so
    	// purge cannot interleave with them. The queue holds QueuedTask wrappers, which
    	// super.purge does not take for Futures, so the cancelled ones are found by their task.
    	synchronized (jobQueue())
    	{
    		jobQueue().removeIf(r -> ((Future<?>) ((BalancedJobQueue.QueuedTask) r).getTask()).isCancelled());
    		super.purge();
    	}
    }

    /**
     * Перегруженный метод добавления новой задачи на исполнение пулу потоков. Задача должна быть
     * {@link ApplicationRunnable}, чтобы получить идентификатор её приложения.
     *
     * @param task исходная задача
     */
    @Override
    @Nonnull
    public Future<?> submit(@Nonnull Runnable task)
    {
        final ApplicationRunnable runnable;
        try
        {
            // Only an ApplicationRunnable can be routed to an application queue. Any other
            // runnable is refused the way ThreadPoolExecutor refuses tasks.
            runnable = ApplicationRunnable.asApplicationRunnable(task);
        }
        catch (IllegalArgumentException e)
        {
            throw new RejectedExecutionException(e);
        }
        return submit(runnable.getApplicationId(), runnable);
    }

    /**
     * Добавить задачу на исполнение
     *
     * @param applicationId идентификатор приложения
     * @param task новая задача
     * @return обертка задачи - Future вида {@link ApplicationFutureTask}
     */
    public Future<Void> submit(G5ApplicationId applicationId, Runnable task)
    {
        Preconditions.checkNotNull(applicationId, "appId");
        Preconditions.checkNotNull(task, "job");
        
        var future = new ApplicationFutureTask(applicationId, task);

        // The registration check, the stop check and the enqueue all happen under the monitor that
        // stopApplication uses to mark an application as stopping. No job can get in once that
        // mark is set.
        synchronized (jobQueue())
        {
            var jobs = jobsByApp.get(applicationId);
            if (jobs == null)
            {
                // No job set means the application was never registered, or cancelApplicationJobs
                // has removed it.
                throw new RejectedExecutionException();
            }
            
            if (stoppedApps.contains(applicationId))
            {
                throw new RejectedExecutionException();
            }

            // The job is added to the set before it is enqueued, so afterExecute always finds it
            // there to remove.
            jobs.add(future);
            jobQueue().tryEnqueue(future);
        }

        // Jobs bypass execute(), so the pool never starts threads on its own. Each call here
        // starts at most one core thread, until the core size is reached.
        prestartCoreThread();
        return future;
    }

    /**
     * Получить статистику BalancedExecutorService для каждого приложения
     *
     * @return список, каждый элемент которого содержит статистику BalancedExecutorService для одного приложения
     * @see BackgroundJobsStatistic
     */
    public Collection<BackgroundJobsStatistic> getStatistic()
    {
        return jobQueue().getStatistic();
    }

    /**
     * Добавить сведения о потоках приложения
     *
     * @param applicationId идентификатор приложения
     * @param threadCount количество потоков приложения
     */
    public void registerApplication(@Nonnull G5ApplicationId applicationId, int threadCount)
    {
        // The per-application lock serializes register and stop for the same application. The
        // queue monitor is held only briefly, so other applications can keep submitting.
        final var appLock = appLocks.computeIfAbsent(applicationId, k -> new ReentrantLock());
        appLock.lock();
        try
        {
        	synchronized (jobQueue())
        	{
	            // Registering again keeps the existing job set and the queue, together with its
	            // original thread limit.
	            jobsByApp.putIfAbsent(applicationId, ConcurrentHashMap.newKeySet());
	            jobQueue().addApplication(applicationId, threadCount);
        	}
        }
        finally
        {
            appLock.unlock();
        }
    }

    /**
     * Остановить приложение: запретить новые задачи и дождаться завершения поставленных
     *
     * @param applicationId идентификатор приложения
     * @return {@code false}, если ожидание было прервано
     */
    public boolean stopApplication(@Nonnull G5ApplicationId applicationId)
    {
        // Waiting on the futures happens outside the queue monitor, so submits and workers of
        // other applications are not blocked while this one drains.
        final var appLock = appLocks.computeIfAbsent(applicationId, k -> new ReentrantLock());
        boolean success = true;
        appLock.lock();
        try
        {
        	synchronized (jobQueue())
        	{
        		stoppedApps.add(applicationId);
        	}
            
            var futures = jobsByApp.get(applicationId);
            if (futures != null)
            {
	            var iterator = futures.iterator();
	            while (iterator.hasNext())
	            {
	                var future = iterator.next();
	
	                try
	                {
	                    // The key set is weakly consistent, so afterExecute can remove entries
	                    // while this loop iterates. A failure or cancellation of one job is
	                    // logged, and the wait moves on to the next job.
	                    future.get();
	                }
	                catch (InterruptedException e)
	                {
	                    Thread.currentThread().interrupt();
	                    success = false;
	                    LOG.debug("action=STOP_APP_INTERRUPTED");
	                    // After an interruption the remaining jobs are not awaited. The queue is
	                    // still removed and the stop mark cleared below.
	                    break;
	                }
	                catch (Exception e)
	                {
	                    LOG.debug("action=STOP_APP_EXCEPTION_IGNORED,exception={}", e.getMessage());
	                }
	            }
            }

            jobQueue().removeApplication(applicationId);
            stoppedApps.remove(applicationId);
        }
        finally
        {
            appLock.unlock();
        }
        
        return success;
    }

    /**
     * Отменить все задачи приложения {@code applicationId}
     *
     * @param applicationId идентификатор приложения
     * @see #stopApplication
     */
    public void cancelApplicationJobs(@Nonnull G5ApplicationId applicationId)
    {
        Set<ApplicationFutureTask> jobs;
        synchronized (jobQueue())
        {
            // The job set and the queue are removed together under the monitor, so submit rejects
            // new jobs from this point on. Cancellation happens outside the lock.
            jobs = jobsByApp.remove(applicationId);
            jobQueue().removeApplication(applicationId);
        }
        
        if (jobs == null)
        {
            return;
        }
        
        // cancel(true) interrupts running jobs. A cancelled FutureTask does nothing if a worker
        // still picks it up.
        jobs.forEach(t -> t.cancel(true));
    }

    @Override
    public BlockingQueue<Runnable> getQueue()
    {
        return jobQueue();
    }

    /**
     * A FutureTask that carries its application id so the queue can route it. Its result is always
     * null.
     */
    private static final class ApplicationFutureTask extends FutureTask<Void> implements ApplicationRunnable
    {
        private final G5ApplicationId applicationId;

        ApplicationFutureTask(G5ApplicationId applicationId, Runnable task)
        {
            super(task, null);
            this.applicationId = applicationId;
        }

        @Override
        public G5ApplicationId getApplicationId()
        {
            return applicationId;
        }
    }
}
