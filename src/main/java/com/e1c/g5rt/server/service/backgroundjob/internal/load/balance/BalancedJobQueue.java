package com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobsStatistic;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * Сбалансированная приоритетная FIFO-очередь.
 * <p>
 * Является реализацией {@link BlockingQueue}. Задачи в очереди представлены обертками {@link QueuedTask} над
 * {@link ApplicationRunnable}.
 * <p>
 * Состоит из множества подочередей - {@link #applicationQueues Очереди задач по приложениям}. Реализация каждой из них
 * -- очередь, упорядоченная по времени добавления задачи (FIFO).
 * <p>
 * Также есть очередь, {@link #readyQueue содержащая свободные очереди} - очереди задач приложений, готовых к исполнению
 * задач, но еще пока не занятые потоками. То есть в таких подочередях есть свободные к выполнению задачи.
 * <p>
 * Метод извлечения очередной задачи при параллельном выполнении задач: {@link #takeRunnable()},
 * {@link #pollRunnable()} или {@link #pollRunnableWithTimeout(long, TimeUnit)}.
 *  <p>
 *  Сначала выбирается случайная непустая очередь приложения со свободным разрешением, затем - очередь из
 *  {@link #readyQueue}, если она там имеется. Метод {@link #takeRunnable()} будет ждать, пока в {@link #readyQueue}
 *  появится хотя бы одна очередь.
 *  <p>
 *  Далее из полученной очереди приложения берется задача, соответствующая FIFO порядку.
 *  <p>
 *  Перед добавлением новой задачи в подочередь {@link #applicationQueues определенного приложения}, метод
 *  {@link #tryEnqueue(Runnable)} производит обертывание самого Runnable-объекта в обертку {@link QueuedTask}.
 *  <p>
 *  Метод {@link #remainingCapacity()} всегда возвращает {@link Integer#MAX_VALUE}.
 *
 * @see BalancedExecutorService
 */
public final class BalancedJobQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable>
{
    /**
     * A sentinel with zero permits and no jobs. It is never registered. remove falls back to it
     * for unknown applications and therefore returns false.
     */
    private static final ApplicationJobQueue NO_QUEUE = new ApplicationJobQueue(0);

    private final LinkedBlockingQueue<ApplicationJobQueue> readyQueue;
    private final ConcurrentMap<G5ApplicationId, ApplicationJobQueue> applicationQueues;

    BalancedJobQueue()
    {
        // The ready queue holds each application queue at most once. A waiting take wakes as soon
        // as one is offered.
        this.readyQueue = new LinkedBlockingQueue<>();
        this.applicationQueues = new ConcurrentHashMap<>(0, 1);
    }

    /**
     * Присоединить новую FIFO подочередь для заданного приложения
     *
     * @param applicationId идентификатор приложения
     * @param threadCount количество потоков приложения
     */
    void addApplication(G5ApplicationId applicationId, int threadCount)
    {
    	// This is the same monitor BalancedExecutorService takes through jobQueue(), so
    	// registration is atomic with submit.
    	synchronized (this)
    	{
	        // An existing queue is kept together with its permits, even when the thread count
	        // differs.
	        applicationQueues.putIfAbsent(applicationId, new ApplicationJobQueue(threadCount));
    	}
    }

    /**
     * Удалить подочередь для заданного приложения
     *
     * @param applicationId идентификатор приложения
     */
    void removeApplication(G5ApplicationId applicationId)
    {
    	synchronized (this)
    	{
	        // Tasks still in the removed queue are not cancelled here. The queue leaves readyQueue
	        // too, so no thread takes them before they are cancelled.
	        readyQueue.remove(applicationQueues.remove(applicationId));
    	}
    }

    //region Collection & SerialQueue methods
    /**
     * Получить итератор по всем задачам из всех очередей.
     *
     * @return итератор
     */
    @Nonnull
    @Override
    public Iterator<Runnable> iterator()
    {
    	synchronized (this)
    	{
	        return applicationQueues.values().stream()
	                .map(jobQueue -> jobQueue.iterator())
	                .reduce(Iterators.<Runnable>cycle(), Iterators::concat);
    	}
    }

    @Override
    public int size()
    {
    	int result = 0;
    	synchronized (this)
    	{
	        for (ApplicationJobQueue jobQueue : applicationQueues.values())
			{
	            result += jobQueue.size();
			}
    	}
        return result;
    }

    /**
     * Удалить задачу из очереди приложения, указанного в задаче.
     *
     * @param obj удаляемый объект
     * @return true, если удаление произошло
     */
    @Override
    public boolean remove(Object obj)
    {
        if (!(obj instanceof ApplicationRunnable))
        {
            return false;
        }

        final ApplicationRunnable runnable = (ApplicationRunnable) obj;
        return applicationQueues.getOrDefault(runnable.getApplicationId(), NO_QUEUE).remove(runnable);
    }

    @Override
    public int drainTo(@Nonnull Collection<? super Runnable> collection)
    {
        return drainTo(collection, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(@Nonnull Collection<? super Runnable> collection, int maxElements)
    {
        if (maxElements <= 0)
        {
            return 0;
        }

        int counter = 0;
        synchronized (this)
        {
	        // The total drained is capped at min(maxElements, size()), and each application queue
	        // gets whatever budget remains. For example, with maxElements 5, size 8 and a first
	        // queue of 3 tasks, 3 are drained from it and the next queue gets a budget of 2.
	        // Drained tasks take no permits.
	        int maxElementsPerApp = Math.min(maxElements, size());
	        for (ApplicationJobQueue jobQueue : applicationQueues.values())
			{
	            counter += jobQueue.drainTo(collection, maxElementsPerApp - counter);
			}
        }
        return counter;
    }
    //endregion

    //region Задача. Добавление в очередь приложения и подготовка к исполнению
    /**
     * Добавить новую задачу в очередь её приложения.
     *
     * @return {@code true}, если задача попала в очередь
     * @see #tryEnqueue(Runnable)
     */
    @Override
    public boolean offer(@Nonnull Runnable runnable)
    {
        // All the offer and put variants go through tryEnqueue. The queue is unbounded, so they
        // never wait, and any timeout is ignored.
        return tryEnqueue(runnable);
    }

    @Override
    public boolean offer(Runnable runnable, long timeout, @Nonnull TimeUnit unit)
    {
        return offerWithTimeout(runnable, timeout, unit);
    }

    @Override
    public void put(@Nonnull Runnable runnable)
    {
        enqueue(runnable);
    }

    /**
     * Добавить новую задачу в очередь приложения, которая указана в задаче.
     *
     * @param runnable задача, передаваемая в очередь
     */
    public void enqueue(@Nonnull Runnable runnable)
    {
        tryEnqueue(runnable);
    }

    public boolean offerWithTimeout(Runnable runnable, long timeout, @Nonnull TimeUnit unit)
    {
        return tryEnqueue(runnable);
    }

    /**
     * Добавить новую задачу в очередь приложения, которая указана в задаче.
     *
     * @param runnable
     *            задача, передаваемая в очередь
     */
    public boolean tryEnqueue(@Nonnull Runnable runnable)
    {
        synchronized (this)
        {
	        // Throws IllegalArgumentException for an unregistered application. submit avoids this
	        // by checking registration under the same monitor.
	        var appQueue = queueFor(runnable);
	        // wrapTask stamps the enqueue time, which defines FIFO order within the application.
	        // requeue then advertises the queue if it still has permits, which wakes a waiting
	        // take.
	        if (appQueue.offer(wrapTask(runnable, appQueue)))
	        {
	            // Addition to queue is always successful
	            requeue(appQueue);
	            return true;
	        }
	        else
	        {
	        	return false;
	        }
        }
    }
    //endregion

    //region Получение задачи на исполнение
    /**
     * Получить следующую задачу из очереди. If no tasks are present, the method will wait indefinitely until any task
     * appears.
     *
     * @return обертка следующей задачи
     * @throws InterruptedException
     */
    @Nonnull
    @Override
    public Runnable take() throws InterruptedException
    {
        return takeRunnable();
    }

    @Override
    @Nullable
    public Runnable poll(long timeout, @Nonnull TimeUnit unit) throws InterruptedException
    {
        return pollRunnableWithTimeout(timeout, unit);
    }

    /**
     * Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
     *
     * @return the head of this queue
     * @throws InterruptedException
     *             if interrupted while waiting
     */
    @Nonnull
    public Runnable takeRunnable() throws InterruptedException
    {
        // First tries a random eligible application under the monitor, and blocks on readyQueue
        // only if none is found.
        Runnable result = tryPollReady();
        if (result != null)
        {
            return result;
        }

        while (true)
        {
            ApplicationJobQueue appQueue = readyQueue.take();
            // A queue whose permits are all taken is dropped, and the loop waits for the next one.
            // When a running task finishes, QueuedTask.run offers its queue again if jobs remain.
            if (!appQueue.permits.tryAcquire())
            {
                continue;
            }
            // If another consumer emptied the queue first, pollFrom returns the permit and the
            // loop waits again.
            result = pollFrom(appQueue);
            if (result != null)
            {
                return result;
            }
        }
    }

    /**
     * @see BlockingQueue#poll()
     */
    @Override
    public Runnable poll()
    {
        return pollRunnable();
    }

    /**
     * @see BlockingQueue#poll()
     */
    public Runnable pollRunnable()
    {
        try
        {
            // With a zero timeout, remaining is never positive, so this makes one attempt and
            // never blocks.
            return pollRunnableWithTimeout(0, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Not even thrown from timed poll
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * @see BlockingQueue#poll(long, java.util.concurrent.TimeUnit)
     */
    @Nullable
    public Runnable pollRunnableWithTimeout(long timeout, @Nonnull TimeUnit unit) throws InterruptedException
    {
        final long start = System.nanoTime();

        Runnable runnable = tryPollReady();
        if (runnable != null)
        {
            return runnable;
        }

        // The deadline runs from start, so time spent in tryPollReady counts against the timeout.
        // For example, with a 100 ms timeout and 5 ms spent there, the first wait lasts at most 95
        // ms.
        long remaining = unit.toNanos(timeout) - (System.nanoTime() - start);
        while (remaining > 0)
        {
            ApplicationJobQueue freeQueue = readyQueue.poll(remaining, TimeUnit.NANOSECONDS);
            // A ready queue that cannot grant a permit is discarded, and the loop continues with
            // the time left.
            if (freeQueue != null && freeQueue.permits.tryAcquire())
            {
                runnable = pollFrom(freeQueue);
                if (runnable != null)
                {
                    return runnable;
                }
            }

            remaining = unit.toNanos(timeout) - (System.nanoTime() - start);
        }
        return null;
    }

    @Nullable
    private Runnable tryPollReady()
    {
    	synchronized (this)
    	{
	        // Пытаемся взять самостоятельно подходящую (по балансу) очередь
	        final ApplicationJobQueue appJobQueue = selectApplicationQueue();
	        if (appJobQueue != NO_QUEUE)
	        {
	            final Runnable res = pollFrom(appJobQueue);
	            if (res != null)
	            {
	                return res;
	            }
	        }
    	}

    	// Иначе берем очередь, готовую к исполнению
        ApplicationJobQueue freeQueue = readyQueue.poll();
        // readyQueue is polled outside the monitor; the permit rules are the same as in the loop
        // above.
        if ((freeQueue != null) && freeQueue.permits.tryAcquire())
        {
            return pollFrom(freeQueue);
        }
        return null;
    }
    //endregion

    /**
     * @see BlockingQueue#remainingCapacity()
     */
    @Override
    public int remainingCapacity()
    {
        return Integer.MAX_VALUE;
    }

    /**
     *
     * @throws UnsupportedOperationException
     */
    @Nullable
    @Override
    public Runnable peek()
    {
        return peekRunnable();
    }

    /**
     *
     * @throws UnsupportedOperationException
     */
    public Runnable peekRunnable()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Получить следующую задачу из очереди приложения. Если очередь пуста, возвращает взятое разрешение.
     *
     * @param applicationQueue очередь приложения
     * @return задача из очереди. NULL когда очередь пуста.
     */
    @Nullable
    private Runnable pollFrom(@Nonnull ApplicationJobQueue applicationQueue)
    {
        // Every permit taken before this call is either carried by the returned task until its run
        // ends, or released here when nothing was polled, including when poll throws.
        Runnable result = null;
        try
        {
            result = applicationQueue.poll();
            return result;
        }
        finally
        {
            if (result == null)
            {
                applicationQueue.permits.release();
            }
            // The queue was taken out of readyQueue, so it is offered again while it still has
            // jobs: for the next thread, or for a job added while this thread held the permit.
            synchronized (this)
            {
                if (applicationQueues.containsValue(applicationQueue) && !applicationQueue.isEmpty())
                {
                    requeue(applicationQueue);
                }
            }
        }
    }

    /**
     * Выбрать в случайном порядке непустую очередь приложения, для которой удалось взять разрешение.
     *
     * @return очередь приложения или {@link #NO_QUEUE}, если такой нет
     */
    @Nonnull
    @GuardedBy("this")
    private ApplicationJobQueue selectApplicationQueue()
    {
        // Applications with empty queues are skipped. The candidates are shuffled so that map
        // order favors no one, and the first one that grants a permit wins. An application at its
        // limit is passed over even when it has a long queue; for example, a file database with 4
        // jobs running.
        List<G5ApplicationId> candidates = new ArrayList<>();
        for (Map.Entry<G5ApplicationId, ApplicationJobQueue> entry : applicationQueues.entrySet())
        {
            if (!entry.getValue().jobs.isEmpty())
            {
                candidates.add(entry.getKey());
            }
        }
        Collections.shuffle(candidates);
        for (G5ApplicationId appId : candidates)
        {
            ApplicationJobQueue queue = applicationQueues.get(appId);
            if (queue != null && queue.permits.tryAcquire())
            {
                return queue;
            }
        }
        return NO_QUEUE;
    }

    /**
     * Если у заданной очереди есть свободные разрешения, помещает ее во внутреннюю
     * очередь с "готовыми" приложениями {@link #readyQueue}.
     */
    @GuardedBy("this")
    private void requeue(ApplicationJobQueue appQueue)
    {
        // A queue at its limit is not offered here. It is offered again from QueuedTask.run once
        // one of its tasks releases a permit.
        if (appQueue.permits.availablePermits() > 0)
        {
            // Очередь попадает в readyQueue не более одного раза
            if (!readyQueue.contains(appQueue))
            {
                readyQueue.offer(appQueue);
            }
        }
    }

    /**
     * Получить обертку над исходной задачей -- объект, который помещается в очередь.
     *
     * @param job исходная задача
     * @return обертка исходной задачи вида {@link QueuedTask}
     */
    private QueuedTask wrapTask(Runnable job, ApplicationJobQueue appQueue)
    {
        // A task that is already wrapped keeps its original enqueue time and queue reference.
        if (job instanceof QueuedTask)
        {
            return (QueuedTask) job;
        }
        return new QueuedTask(appQueue, job);
    }

    @Nonnull
    @GuardedBy("this")
    private ApplicationJobQueue queueFor(Runnable job)
    {
        // Throws IllegalArgumentException for a plain Runnable. QueuedTask and
        // ApplicationFutureTask both implement ApplicationRunnable.
        final G5ApplicationId applicationId = ApplicationRunnable.applicationIdOf(job);
        final ApplicationJobQueue queue = applicationQueues.get(applicationId);
        if (queue == null)
        {
            throw new IllegalArgumentException("Service is not enabled to start jobs for application: " + applicationId);
        }

        return queue;
    }

    /**
     * Вывод статистики очереди. Включает в себя список очередей приложений.
     *
     * @return текущее состояние очереди
     */
    @Override
    public String toString()
    {
        return applicationQueues.entrySet().stream()
                .map(e -> String.format("%s->%s", e.getKey(), e.getValue()))
                .collect(Collectors.joining("\n"));
    }

    public Collection<BackgroundJobsStatistic> getStatistic()
    {
    	synchronized (this)
    	{
	        ArrayList<BackgroundJobsStatistic> result = new ArrayList<>(applicationQueues.size());
	        for (Map.Entry<G5ApplicationId, ApplicationJobQueue> entry : applicationQueues.entrySet())
	        {
	            ApplicationJobQueue q = entry.getValue();
	            G5ApplicationId appId = entry.getKey();
	            // The counters are atomics read one at a time, so a task in flight can make them
	            // disagree slightly. The thread figure is the number of distinct thread names that
	            // have ever run a job of this application.
	            result.add(new BackgroundJobsStatistic(
	                            appId,
	                            q.completedCount.get(),
	                            q.size(),
	                            q.runningCount.get(),
	                            q.threadCounts.size(),
	                            q.permits.availablePermits()));
	        }
	        return result;
    	}
    }

    /**
     * Очередь задач одного приложения. Является оберткой над {@link PriorityBlockingQueue}.
     *
     */
    private static class ApplicationJobQueue extends ForwardingBlockingQueue<Runnable>
    {
        /**
         * The number of this application's tasks that may run at once. A permit is taken before
         * polling and released when the task's run ends.
         */
        private final Semaphore permits;

        /**
         * Ordered by QueuedTask.compareTo, that is by enqueue time, which gives FIFO. The queue is
         * unbounded, so offer always succeeds.
         */
        private final PriorityBlockingQueue<Runnable> jobs;

        private final AtomicInteger runningCount = new AtomicInteger(0);
        /**
         * Keyed by thread name. Entries are never removed, so the map grows with the number of
         * distinct names.
         */
        private final Map<String, AtomicInteger> threadCounts = new ConcurrentHashMap<>();
        private final AtomicLong completedCount = new AtomicLong(0);

        ApplicationJobQueue(int numThreads)
        {
            this.permits = new Semaphore(numThreads);
            this.jobs = new PriorityBlockingQueue<>();
        }

        @Override
        protected BlockingQueue<Runnable> delegate()
        {
            return jobs;
        }

        /**
         * Вывод статистики очереди. В статистике перечисляются все потоки, которые когда-то брались для выполнения задач из этой
         * очереди и как много задач исполнилось на каждом потоке.
         *
         * @return текущее состояние очереди
         */
        @Override
        public String toString()
        {
            return "{" +
                    "permits=" + permits.availablePermits() +
                    ", queue=" + jobs.size() +
                    ", runningCounter=" + runningCount.get() +
                    ", completedCounter=" + completedCount.get() +
                    ", threads=" + threadCounts.entrySet().stream()
                    .map(e -> e.getKey() + ":" + e.getValue().get())
                    .collect(Collectors.joining(",")) +
                    '}';
        }
    }

    /**
     * Обертка реальной задачи для добавления ее в очередь. Представляет собой Runnable/Comparable-задачу, которая
     * содержит как исходное задание, так и ссылку на подочередь-исполнителя {@code appQueue}.
     * <p>
     * Задачи сравниваются по времени добавления в очередь (см. {@link #compareEnqueuedAt(QueuedTask)}).
     * <p>
     * Исходная задача доступна через {@link #getTask()}.
     *
     * @see BalancedJobQueue#requeue(ApplicationJobQueue)
     */
    final class QueuedTask implements ApplicationRunnable, Comparable<QueuedTask>
    {
        private final ApplicationJobQueue appQueue;
        private final ApplicationRunnable task;
        /**
         * From System.nanoTime, so it is only comparable within one JVM. Tasks with equal stamps
         * compare as equal, and their relative order is unspecified.
         */
        private final long enqueuedAt;

        private QueuedTask(ApplicationJobQueue appQueue, Runnable task)
        {
            this.appQueue = appQueue;
            this.task = ApplicationRunnable.asApplicationRunnable(task);
            this.enqueuedAt = System.nanoTime();
        }

        @Override
        public G5ApplicationId getApplicationId()
        {
            return task.getApplicationId();
        }

        public ApplicationRunnable getTask()
        {
            return task;
        }

        @Override
        public void run()
        {
            try
            {
                appQueue.runningCount.incrementAndGet();
                appQueue.threadCounts.computeIfAbsent(Thread.currentThread().getName(), k -> new AtomicInteger(0))
                        .incrementAndGet();
                task.run();
            }
            finally
            {
                // The finally block also runs when the task throws. The permit is released before
                // the requeue, so the requeue can offer this queue to a waiting consumer. Removed
                // applications and empty queues are not offered again.
                appQueue.permits.release();
                synchronized (BalancedJobQueue.this)
                {
	                if (applicationQueues.containsKey(task.getApplicationId()) && !appQueue.isEmpty())
	                {
	                    requeue(appQueue);
	                }
                }

                // Failed runs are counted as completed too.
                appQueue.completedCount.incrementAndGet();
                appQueue.runningCount.decrementAndGet();
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            final QueuedTask that = (QueuedTask) o;
            // The enqueue time is part of equality, so two wrappers of the same task enqueued at
            // different times are distinct entries.
            return appQueue.equals(that.appQueue) && task.equals(that.task) && enqueuedAt == that.enqueuedAt;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(appQueue, task, enqueuedAt);
        }

        public int compareEnqueuedAt(@Nonnull QueuedTask o)
        {
            return Long.compare(enqueuedAt, o.enqueuedAt);
        }

        @Override
        public int compareTo(@Nonnull QueuedTask o)
        {
            return compareEnqueuedAt(o);
        }
    }
}
