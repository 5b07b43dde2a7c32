/*
 * Builds started Spring thread pools from a TaskExecutorConfig.
 */
package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ThreadPoolManager {

    /**
     * An initialised pool whose threads are named after the config.
     */
    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // A config named "uploader" gives threads named uploader-1, uploader-2 and so on.
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        // Creates the underlying executor so the pool accepts tasks at once; nothing here shuts it
        // down, so that is left to the caller.
        executor.initialize();
        return executor;
    }

}
