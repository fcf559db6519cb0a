package com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

public final class BalancedExecutorLimits
{
    static final int FILE_DB_THREADS = 4;

    private BalancedExecutorLimits()
    {
    }

    /**
     * @param appSettings базовые настройки приложения
     * @return лимит числа потоков для приложения
     */
    public static int threadsFor(ApplicationSettings appSettings)
    {
        return threadsFor(appSettings.database().databaseType());
    }

    /**
     * @param databaseType тип БД приложения
     * @return лимит числа потоков для приложения
     */
    static int threadsFor(DatabaseType databaseType)
    {
        // File and SQLite applications may run at most 4 jobs at once. Other database types are
        // limited only by the pool size, since Integer.MAX_VALUE permits never run out.
        if (DatabaseType.FILE.equals(databaseType) || DatabaseType.SQLITE.equals(databaseType))
        {
            return FILE_DB_THREADS;
        }
        return Integer.MAX_VALUE;
    }
}
