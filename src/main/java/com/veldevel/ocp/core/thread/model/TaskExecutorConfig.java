/*
 * Immutable settings read by ThreadPoolManager.newTaskExecutor; int fields left unset in the
 * builder are zero.
 */
package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TaskExecutorConfig {

    private final String name;
    private final int corePoolSize;
    private final int maxPoolSize;
    private final int queueCapacity;
    private final int keepAliveSeconds;

}
