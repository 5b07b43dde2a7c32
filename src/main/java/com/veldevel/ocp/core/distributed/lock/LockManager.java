package com.veldevel.ocp.core.distributed.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.springframework.integration.jdbc.lock.DefaultLockRepository;
import org.springframework.integration.jdbc.lock.JdbcLockRegistry;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Locks held in the metadb (table INT_LOCK), so they exclude holders on every node. A lock whose
 * holder has not released it within its time to live may be taken by another holder.
 */
@Component
@RequiredArgsConstructor
public class LockManager {

    private final DataSource dataSource;
    private final PlatformTransactionManager transactionManager;
    private final Map<Integer, JdbcLockRegistry> registries = new ConcurrentHashMap<>();

    public Lock obtain(String key, int timeToLiveSeconds) {
        return registries.computeIfAbsent(timeToLiveSeconds, this::newRegistry).obtain(key);
    }

    private JdbcLockRegistry newRegistry(int timeToLiveSeconds) {
        DefaultLockRepository repository = new DefaultLockRepository(dataSource);
        repository.setTimeToLive((int) TimeUnit.SECONDS.toMillis(timeToLiveSeconds));
        repository.setTransactionManager(transactionManager);
        repository.afterPropertiesSet();
        repository.afterSingletonsInstantiated();
        return new JdbcLockRegistry(repository);
    }

}
