package com.veldevel.ocp.core.property;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Reads properties from the environment on every call, so a changed value is seen at once.
 */
@Component
@RequiredArgsConstructor
public class PropertyManager {

    private final Environment environment;

    public String getBucketType() {
        return environment.getProperty("ocp.file.file-server.bucket.type", "LOCAL");
    }

    /**
     * The comma-separated file names that may be uploaded by callers.
     */
    public List<String> getUploadFileNameWhitelist() {
        return Arrays.stream(environment.getProperty("ocp.file.upload.file-name-whitelist", "").split(","))
                .map(String::trim).filter(name -> !name.isEmpty()).toList();
    }

}
