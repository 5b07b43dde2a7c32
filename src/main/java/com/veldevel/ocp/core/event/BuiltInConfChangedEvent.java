package com.veldevel.ocp.core.event;

import com.veldevel.ocp.storage.object.model.CreateBucketRequest;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a bucket of file type "builtin" is created; the source is the create request.
 */
public class BuiltInConfChangedEvent extends ApplicationEvent {

    public BuiltInConfChangedEvent(CreateBucketRequest request) {
        super(request);
    }

}
