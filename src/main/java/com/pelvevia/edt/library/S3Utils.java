/*
 * Wraps one shared Amazon S3 client with static helpers to fetch an object, upload a stream or
 * string, and gzip a string into an in-memory stream that the stream upload can take. The client
 * is built once when the class loads, so its environment variables must be set before first use.
 */
package com.pelvevia.edt.library;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

public class S3Utils {
    private final static String endpoint = System.getenv("AWS_ENDPOINT_URL_S3");
    /**
     * When AWS_ENDPOINT_URL_S3 is unset, the default client is used; otherwise a path-style client
     * targets that endpoint with the region read from AWS_REGION.
     */
    private final static AmazonS3 s3Client = endpoint == null ? AmazonS3ClientBuilder.defaultClient()
            : AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, System.getenv("AWS_REGION"))).build();

    /**
     * The caller owns the returned S3Object and should close it to release its HTTP connection.
     */
    public static S3Object get(String sourceBucket, String sourceKey) {
        GetObjectRequest gor = new GetObjectRequest(sourceBucket, sourceKey);
        return s3Client.getObject(gor);
    }

    public static PutObjectResult put(String destBucket, String destKey, InputStream content) {
        // Empty metadata sets no content length, so the SDK may buffer the whole stream to size
        // it.
        PutObjectRequest por = new PutObjectRequest(
                destBucket,
                destKey,
                content,
                new ObjectMetadata())
                .withCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        return s3Client.putObject(por);
    }

    public static PutObjectResult put(String destBucket, String destKey, String content) {
        // getBytes uses the platform default charset, so non-ASCII text may encode differently
        // across hosts.
        InputStream contentInputStream = new ByteArrayInputStream(content.getBytes());
        return put(destBucket, destKey, contentInputStream);
    }

    public static InputStream gzipString(String in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(baos);
        Writer writer = new OutputStreamWriter(gzip);
        writer.write(in);
        writer.flush();
        // Closing the writer also closes the gzip stream, which writes the gzip trailer; reading
        // baos before this would give an incomplete archive.
        writer.close();
        byte[] bytes = baos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }
}
