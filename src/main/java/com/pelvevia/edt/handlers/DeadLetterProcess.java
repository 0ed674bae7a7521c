/*
 * Takes an API Gateway request whose body is an S3 event notification. For each S3 object it
 * names, it reads the CSV rows, runs them through the rules engine and writes the transformed CSV
 * under the configured prefix in the target bucket. Objects whose key ends in "gz" are unzipped on
 * read and gzipped again on write. Any failure is logged and reported as status 500; otherwise the
 * response carries 200 and no body.
 */
package com.pelvevia.edt.handlers;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.pelvevia.edt.library.Config;
import com.pelvevia.edt.library.CsvParser;
import com.pelvevia.edt.library.S3Record;
import com.pelvevia.edt.library.S3Utils;
import com.pelvevia.edt.library.SqsSerDes;
import com.pelvevia.edt.library.rules.RulesEngine;
import com.pelvevia.edt.library.rules.RulesResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

public class DeadLetterProcess
        implements RequestHandler<APIGatewayProxyRequestEvent, APIGatewayProxyResponseEvent> {

    Config config = Config.getDefault();
    RulesEngine rulesEngine = new RulesEngine(config.rules, config.defaultRule, config.forceQuotingData);

    public DeadLetterProcess() throws IOException, URISyntaxException {}

    /**
     * Records are handled in order; if one fails, the objects before it have already been written
     * and the rest are skipped.
     */
    private void processRecord(Optional<String> data) throws IOException {
        S3Record[] records = SqsSerDes.toS3Records(data.get());
        for(S3Record s3Record : records) {
            InputStream inputStream = S3Utils.get(s3Record.bucket, s3Record.key).getObjectContent();
            // A key ending in neither "csv" nor "gz" keeps this empty list, so the rules engine
            // still runs on zero rows and its output is still written under the target key.
            List<Map<String, String>> rows = Collections.emptyList();
            if(s3Record.key.endsWith("csv"))
            {
                rows = CsvParser.readStream(inputStream);
            }
            else if(s3Record.key.endsWith("gz"))
            {
                rows = CsvParser.readStream(new GZIPInputStream(inputStream));
            }
            RulesResult transformed = rulesEngine.apply(rows);
            String csvOut = CsvParser.writeString(transformed.transformedRows, rulesEngine.forceQuotingData);
            // For prefix "out" and key "in/a.csv" the target is "out/in/a.csv", so the source
            // folder path is kept.
            String targetKey = String.format("%s/%s", config.targetKeyPrefix, s3Record.key);
            if(s3Record.key.endsWith("gz")) {
                S3Utils.put(config.targetBucket, targetKey, S3Utils.gzipString(csvOut));
            }
            else {
                S3Utils.put(config.targetBucket, targetKey, csvOut);
            }
        }
    }

    @Override
    public APIGatewayProxyResponseEvent handleRequest(final APIGatewayProxyRequestEvent event, final Context context) {
        LambdaLogger logger = context.getLogger();
        logger.log("Process DeadLetter Request ");
        APIGatewayProxyResponseEvent response = new APIGatewayProxyResponseEvent().withStatusCode(200);

        try {

            // A request without a body makes Optional.of throw, which lands in the catch below and
            // returns 500.
            Optional<String> data = Optional.of(event.getBody());
            processRecord(data);

        } catch (Exception e) {
            // Only the message is logged, with no stack trace, and it may be null.
            logger.log(e.getMessage());
            response.setStatusCode(500);
        }
        return response;
    }
}
