/*
 * Bucket name and object key of one S3 object, as SqsSerDes produces them.
 */
package com.pelvevia.edt.library;

public class S3Record {
    public String bucket;
    public String key;

    public S3Record(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }
}
