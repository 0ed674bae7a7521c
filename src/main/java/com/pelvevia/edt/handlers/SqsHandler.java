/*
 * Processes an SQS batch whose message bodies are S3 event notifications. It first gathers the S3
 * records from every message. For each object it then reads the CSV into a WinsRecordSet, applies
 * the rules, writes the result to the target bucket under the configured prefix, and appends an
 * audit JSON entry to a CloudWatch Logs stream named by environment variables. Gzip input is
 * detected per object, and the output is gzipped the same way. Any exception stops the batch and
 * is rethrown, so the invocation fails.
 */
package com.pelvevia.edt.handlers;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.amazonaws.services.s3.model.S3Object;
import com.pelvevia.edt.library.AuditLogEntry;
import com.pelvevia.edt.library.Config;
import com.pelvevia.edt.library.S3Record;
import com.pelvevia.edt.library.S3Utils;
import com.pelvevia.edt.library.SqsSerDes;
import com.pelvevia.edt.library.WinsRecordSet;
import com.pelvevia.edt.library.rules.RulesEngine;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogStreamsRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogStreamsResponse;
import software.amazon.awssdk.services.cloudwatchlogs.model.InputLogEvent;
import software.amazon.awssdk.services.cloudwatchlogs.model.PutLogEventsRequest;

public class SqsHandler implements RequestHandler<SQSEvent, Void> {

    private static final Logger LOG = LoggerFactory.getLogger(SqsHandler.class);

    /**
     * Built once per handler instance, so every invocation handled by this instance shares the
     * same config and rules engine.
     */
    Config config = Config.getDefault();
    RulesEngine rulesEngine = new RulesEngine(config.rules, config.defaultRule, config.forceQuotingData);

    public SqsHandler() throws IOException, URISyntaxException {}

    @Override
    public Void handleRequest(final SQSEvent event, final Context context) {
        LambdaLogger logger = context.getLogger();
        ArrayList<S3Record> s3Records = new ArrayList<>();

        final String auditLogGroup = System.getenv("audit_log_group_name");
        final String auditLogStream = System.getenv("audit_log_stream_name");
        final String auditLogRegion = System.getenv("audit_log_region");
        LOG.info("audit_log_group_name: " + auditLogGroup + " audit_log_stream_name: " + auditLogStream + " audit_log_region: " + auditLogRegion);

        // A new client is built on each invocation from the audit region variable; it is created
        // before the try block, so a failure here is not logged through LOG.
        CloudWatchLogsClient logsClient = CloudWatchLogsClient.builder().region(Region.of(auditLogRegion)).build();

        LOG.info(event.toString());
        try {
            // All messages are parsed before any object is processed, so a malformed message stops
            // the batch before any output is written.
            for (SQSEvent.SQSMessage msg : event.getRecords()) {
                LOG.info(msg.getBody());
                S3Record[] records = SqsSerDes.toS3Records(msg.getBody());
                //  Convert array into arraylist
                Collections.addAll(s3Records, records);
            }

            for(S3Record s3Record : s3Records) {
                // A fresh record set per object keeps rows and the output buffer from carrying
                // over between files.
                WinsRecordSet data = new WinsRecordSet(rulesEngine);
                S3Object s3obj = S3Utils.get(s3Record.bucket, s3Record.key);
                LOG.info("File: " + s3obj.getKey() + "ContentType: " + s3obj.getObjectMetadata().getContentType());

                // Either a "gzip" content type or a ".gz" key counts; the same flag later decides
                // whether the output is gzipped, so input and output keep the same encoding.
                boolean isGzip = Objects.equals(s3obj.getObjectMetadata().getContentType(), "gzip") || s3obj.getKey().endsWith(".gz");
                if(isGzip)
                {
                    data.fill(new GZIPInputStream(s3obj.getObjectContent()));
                }
                else {
                    data.fill(s3obj.getObjectContent());
                }
                String csvOut = data.transform();
                // The target key keeps the full source key: prefix "clean" with key "in/a.csv.gz"
                // gives "clean/in/a.csv.gz".
                String targetKey = String.format("%s/%s", config.targetKeyPrefix, s3Record.key);
                if(isGzip) {
                    S3Utils.put(config.targetBucket, targetKey, S3Utils.gzipString(csvOut));
                }
                else {
                    S3Utils.put(config.targetBucket, targetKey, csvOut);
                }
                // The audit entry records the source key, the "bucket/key" output path, the whole
                // config and the key sets found by the rules engine.
                AuditLogEntry logEntry = new AuditLogEntry(s3obj.getKey(), String.format("%s/%s",config.targetBucket, targetKey), config, data.transformed);
                final String audit_message = logEntry.toJson();

                // Describe the log streams within the log group to get the upload sequence token
                DescribeLogStreamsRequest logStreamRequest = DescribeLogStreamsRequest.builder()
                        .logGroupName(auditLogGroup)
                        .logStreamNamePrefix(auditLogStream)
                        .build();

                DescribeLogStreamsResponse describeLogStreamsResponse = logsClient.describeLogStreams(logStreamRequest);
                // Takes the first stream whose name starts with the configured name; if the group
                // has no such stream, get(0) throws and the batch fails.
                String sequenceToken = describeLogStreamsResponse.logStreams().get(0).uploadSequenceToken();

                InputLogEvent inputLogEvent = InputLogEvent.builder()
                        .message(audit_message)
                        .timestamp(System.currentTimeMillis())
                        .build();

                // The sequence token from the describe call is passed along so that this put
                // follows earlier writes to the same stream.
                PutLogEventsRequest putLogEventsRequest = PutLogEventsRequest.builder()
                        .logEvents(Arrays.asList(inputLogEvent))
                        .logGroupName(auditLogGroup)
                        .logStreamName(auditLogStream)
                        .sequenceToken(sequenceToken)
                        .build();

                logsClient.putLogEvents(putLogEventsRequest);
                LOG.info(audit_message);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Wrapping the exception in RuntimeException lets checked exceptions escape
            // handleRequest, so the invocation is reported as failed; objects already written stay
            // written.
            throw new RuntimeException(e);
        }

        return null;
    }
}
