/*
 * Declares a Feign-style client that posts one file as multipart form data together with the
 * fields of an S3-style presigned POST: date, signature, algorithm, credential, policy, key and
 * content type.
 */
package com.pelvario.sdk.transport.fileFormat;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

public interface DynamicFileClient {

    /**
     * No path is given, so the request goes to the client's base URL; returning ResponseEntity
     * keeps the reply's status and headers available.
     */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseEntity<Object> dcp(@RequestPart("x-amz-date") String xAmzDate,
                               @RequestPart("x-amz-signature") String xAmzSignature,
                               @RequestPart("x-amz-algorithm") String xAmzAlgorithm,
                               @RequestPart("x-amz-credential") String xAmzCredential,
                               @RequestPart("policy") String policy,
                               @RequestPart("key") String key,
                               @RequestPart("contentType") String contentType,
                               @RequestPart("file") MultipartFile file);
}
