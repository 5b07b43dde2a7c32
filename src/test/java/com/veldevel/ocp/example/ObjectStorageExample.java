/*
 * Boots the whole application from the com.veldevel.ocp packages and runs one store-and-read pass
 * through the bucket and object services, closing the context when main returns.
 * LocalObjectStorageTest also uses this class to configure its Spring context.
 */
package com.veldevel.ocp.example;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.storage.object.ObjectBucketService;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;
import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The host's part: starts the module, signs user 1 in, stores the file named on the command line
 * through objectStorageServiceProxy and reads it back. The bucket (default "example") is created
 * in the configured type if absent, from the properties example.bucket.* (name, endpoint, region,
 * access-key-id, access-key-secret).
 */
@SpringBootApplication(scanBasePackages = "com.veldevel.ocp")
public class ObjectStorageExample {

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context and stops its beans after the output is printed or
        // when any step throws.
        try (ConfigurableApplicationContext context = SpringApplication.run(ObjectStorageExample.class, args)) {
            // Principal "1" with no credentials or authorities; it is set before any proxy call,
            // since the proxy refuses callers without an authentication.
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken("1", null, List.of()));
            // The configured type goes through BucketType.fromValue and back through getValue, so
            // the string used below is the enum's own value.
            String type = BucketType.fromValue(context.getBean(PropertyManager.class).getBucketType()).getValue();
            // Binder maps the example.bucket.* properties, relaxed names such as access-key-id
            // included, onto the request; with none set, an empty request is used and every field
            // but name and type stays null.
            CreateBucketRequest bucket = Binder.get(context.getEnvironment())
                    .bind("example.bucket", CreateBucketRequest.class).orElseGet(CreateBucketRequest::new);
            bucket.setName(bucket.getName() == null ? "example" : bucket.getName());
            bucket.setType(type);
            ObjectBucketService bucketService = context.getBean(ObjectBucketService.class);
            // getBucket reports a missing bucket with the project's IllegalArgumentException, not
            // java.lang's, so only that case leads to creating it.
            try {
                bucketService.getBucket(bucket.getName(), type);
            } catch (IllegalArgumentException notFound) {
                bucketService.createBucket(bucket);
            }

            // Looked up by bean name, so calls go through objectStorageServiceProxy specifically.
            ObjectStorageService storage = context.getBean("objectStorageServiceProxy", ObjectStorageService.class);
            // The first non-option argument names the file; with no such argument, get(0) throws
            // IndexOutOfBoundsException before anything is stored.
            File file = new File(context.getBean(ApplicationArguments.class)
                    .getNonOptionArgs().get(0));
            // Creator id 1 matches the signed-in principal "1"; an object already stored under
            // this name is replaced.
            ObjectStorageMeta meta = storage.putOrReplaceObject(1L, bucket.getName(), file);
            System.out.printf("Stored %s in %s bucket %s: id=%d, size=%d, sha256=%s%n", meta.getName(), type,
                    meta.getBucket(), meta.getId(), meta.getTotalSize(), meta.getSha256());
            System.out.println("Download URL: " + storage.getDownloadUrl(bucket.getName(), meta.getName()));
            // The resource's length is the number of bytes read back, which can be compared with
            // the size printed above.
            System.out.println("Read back " + storage.loadObjectAsResource(bucket.getName(), meta.getName())
                    .contentLength() + " bytes");
        }
    }

}
