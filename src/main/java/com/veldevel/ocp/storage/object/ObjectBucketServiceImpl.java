/*
 * Bucket service that passes each request to the bucket operator and adds two rules. Creating a
 * bucket whose file type is "builtin" publishes a configuration-changed event. Updates are refused
 * unless the configured bucket type is "oss".
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.event.BuiltInConfChangedEvent;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;
import com.veldevel.ocp.storage.object.operator.ObjectBucketOperator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObjectBucketServiceImpl implements ObjectBucketService {

    @Autowired
    private ObjectBucketOperator objectBucketOperator;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Backend name injected once at startup; it defaults to LOCAL, under which updateBucket always
     * throws.
     */
    @Value("${ocp.file.file-server.bucket.type:LOCAL}")
    private String bucketType;

    @Override
    public ObjectStorageBucket createBucket(CreateBucketRequest request) {
        ObjectStorageBucket bucket = objectBucketOperator.createBucket(request);
        // Matches "builtin" in any letter case; the event is published only after the operator
        // returns, so a creation that throws sends none.
        if (StringUtils.isNotEmpty(request.getFileType())
                && "builtin".equalsIgnoreCase(request.getFileType())) {
            eventPublisher.publishEvent(new BuiltInConfChangedEvent(request));
        }
        return bucket;
    }

    @Override
    public ObjectStorageBucket updateBucket(CreateBucketRequest request) {
        // The check ignores case, so "OSS" and "oss" both allow the update; any other value raises
        // a RuntimeException before the operator is reached.
        if (!"oss".equalsIgnoreCase(bucketType)) {
            throw new RuntimeException("Illegal request");
        }
        return objectBucketOperator.updateBucket(request);
    }

    @Override
    public ObjectStorageBucket getBucket(String name, String type) {
        // The operator takes type before name, the reverse of this method's parameters; an absent
        // bucket becomes an IllegalArgumentException with FILE_BUCKET_NOT_FOUND carrying the name.
        return objectBucketOperator.getBucketByTypeAndName(type, name)
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class, ErrorCodes.FILE_BUCKET_NOT_FOUND, name));
    }

    @Override
    public Page<ObjectStorageBucket> listBucket(Pageable pageable) {
        return objectBucketOperator.listBucket(pageable);
    }

    @Override
    public void deleteBucket(String name) {
        objectBucketOperator.deleteBucketByName(name);
    }

}
