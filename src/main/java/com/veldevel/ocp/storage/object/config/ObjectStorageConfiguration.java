/*
 * Defines two separately named upload thread pools, one for AWS and one for OSS, each built by
 * passing a TaskExecutorConfig to ThreadPoolManager.newTaskExecutor. Pool sizes and queue capacity
 * come from properties and fall back to 5 core threads, 10 maximum threads and 1024 queued tasks.
 * Keep-alive is fixed at 30 seconds for both pools.
 */
package com.veldevel.ocp.storage.object.config;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@Slf4j
public class ObjectStorageConfiguration {

    /**
     * Each size has a default after the colon, so an unset property still gives a usable value,
     * for example 5 core threads here.
     */
    @Value("${ocp.object.storage.aws.uploader.core-pool-size:5}")
    private int awsUploaderCorePoolSize;

    @Value("${ocp.object.storage.aws.uploader.max-pool-size:10}")
    private int awsUploaderMaxPoolSize;

    @Value("${ocp.object.storage.aws.uploader.queue-capacity:1024}")
    private int awsUploaderQueueCapacity;

    @Value("${ocp.object.storage.oss.uploader.core-pool-size:5}")
    private int ossUploaderCorePoolSize;

    @Value("${ocp.object.storage.oss.uploader.max-pool-size:10}")
    private int ossUploaderMaxPoolSize;

    @Value("${ocp.object.storage.oss.uploader.queue-capacity:1024}")
    private int ossUploaderQueueCapacity;

    /**
     * Callers select this pool by the bean name "storageAwsUploader". The name
     * "storage-aws-uploader" goes into the config together with the sizes.
     */
    @Bean(name = "storageAwsUploader")
    public ThreadPoolTaskExecutor storageAwsUploader(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
            .name("storage-aws-uploader")
            .corePoolSize(awsUploaderCorePoolSize)
            .maxPoolSize(awsUploaderMaxPoolSize)
            .queueCapacity(awsUploaderQueueCapacity)
            .keepAliveSeconds(30)
            .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    /**
     * Built the same way as the AWS pool but from the oss properties, so the two pools have
     * separate threads and separate queues (1024 slots each by default).
     */
    @Bean(name = "storageOssUploader")
    public ThreadPoolTaskExecutor storageOssUploader(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
            .name("storage-oss-uploader")
            .corePoolSize(ossUploaderCorePoolSize)
            .maxPoolSize(ossUploaderMaxPoolSize)
            .queueCapacity(ossUploaderQueueCapacity)
            .keepAliveSeconds(30)
            .build();
        return threadPoolManager.newTaskExecutor(config);
    }

}
