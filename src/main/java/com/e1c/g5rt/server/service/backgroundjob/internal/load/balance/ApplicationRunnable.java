package com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * A Runnable that knows its application. The executor and the queue route every task by this id.
 */
interface ApplicationRunnable extends Runnable
{
    /**
     * Идентификатор приложения, которое выполняет задачу
     *
     * @return идентификатор приложения
     */
    G5ApplicationId getApplicationId();

    /**
     * Получить {@link ApplicationRunnable} для {@link Runnable}
     *
     * @param runnable исходный Runnable
     * @return полученный ApplicationRunnable
     * @throws IllegalArgumentException передан исходный Runnable, а не его обертка
     */
    static ApplicationRunnable asApplicationRunnable(Runnable runnable)
    {
        // Only a direct instanceof check is done. A plain Runnable that merely holds an
        // ApplicationRunnable is rejected.
        if (runnable instanceof ApplicationRunnable)
        {
            return (ApplicationRunnable) runnable;
        }

        throw new IllegalArgumentException("Runnable should be instance of ApplicationRunnable");
    }

    /**
     * Получить идентификатор приложения
     *
     * @param runnable исходная runnable задача
     * @return идентификатор приложения
     */
    static G5ApplicationId applicationIdOf(Runnable runnable)
    {
        return asApplicationRunnable(runnable).getApplicationId();
    }

    /**
     * Создать обертку задачи
     *
     * @param applicationId идентификатор приложения
     * @param runnable задача
     * @return обертка, сохраняющая задачу
     */
    static ApplicationRunnable wrap(G5ApplicationId applicationId, Runnable runnable)
    {
        // run is delegated unchanged. Equality is identity, so two wraps of the same runnable
        // count as different tasks.
        return new ApplicationRunnable()
        {
            @Override
            public G5ApplicationId getApplicationId()
            {
                return applicationId;
            }

            @Override
            public void run()
            {
                runnable.run();
            }
        };
    }
}
