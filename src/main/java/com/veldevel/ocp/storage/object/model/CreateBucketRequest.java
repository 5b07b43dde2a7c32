package com.veldevel.ocp.storage.object.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The bucket's fields, plus the file type: "builtin" publishes BuiltInConfChangedEvent.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateBucketRequest extends ObjectStorageBucket {

    private String fileType;

}
