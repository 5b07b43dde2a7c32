/*
 * Creates, updates, reads, pages through and deletes buckets; create and update share
 * CreateBucketRequest, and getBucket looks one up by name and type.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ObjectBucketService {

    ObjectStorageBucket createBucket(CreateBucketRequest request);

    ObjectStorageBucket updateBucket(CreateBucketRequest request);

    ObjectStorageBucket getBucket(String name, String type);

    Page<ObjectStorageBucket> listBucket(Pageable pageable);

    void deleteBucket(String name);

}
