package com.pelvevia.edt.handlers;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.amazonaws.services.s3.model.S3Object;
import com.pelvevia.edt.library.Config;
import com.pelvevia.edt.library.CsvParser;
import com.pelvevia.edt.library.S3Record;
import com.pelvevia.edt.library.S3Utils;
import com.pelvevia.edt.library.SqsSerDes;
import com.pelvevia.edt.library.rules.RulesEngine;
import com.pelvevia.edt.library.rules.RulesResult;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class SqsHandler implements RequestHandler<SQSEvent, Void> {
  private static final Logger LOG = Logger.getLogger(SqsHandler.class);

  Config config;
  RulesEngine rulesEngine;

  public SqsHandler() throws IOException, URISyntaxException {
    this.config = Config.getDefault();
    this.rulesEngine = new RulesEngine(config.rules, config.defaultRule);
  }

  @Override
  public Void handleRequest(SQSEvent event, Context context) {
    String audit_message;
    LambdaLogger auditLog = context.getLogger();

    ArrayList<S3Record> s3Records = new ArrayList<S3Record>();
    try {
      for (SQSEvent.SQSMessage msg : event.getRecords()) {
        S3Record[] records = SqsSerDes.toS3Records(msg.getBody());
        Collections.addAll(s3Records, records);
        LOG.info(msg.getBody());
      }

      for (S3Record s3Record : s3Records) {
        S3Object s3obj = S3Utils.get(s3Record.bucket, s3Record.key);
        boolean isGzip = Objects.equals(s3obj.getObjectMetadata().getContentType(), "gzip") ||
            s3obj.getKey().endsWith(".gz");
        List<Map<String, String>> rows;
        if (isGzip) {
          rows = CsvParser.readStream(new GZIPInputStream(s3obj.getObjectContent()));
        } else {
          rows = CsvParser.readStream(s3obj.getObjectContent());
        }

        RulesResult transformed = rulesEngine.apply(rows);
        String csvOut = CsvParser.writeString(transformed.transformedRows);
        audit_message = "{msg:{S3Record:" + s3Record.toString() + ",Config:" + config.toString() +
            ",MissingKeys:" + transformed.missingKeys.toString() + ",UnexpectedKeys:"
            + transformed.unexpectedKeys.toString() + "}}";
        auditLog.log(audit_message);
        String targetKey = String.format("%s/%s", config.targetKeyPrefix, s3Record.key);
        if (isGzip) {
          S3Utils.put(config.targetBucket, targetKey, S3Utils.gzipString(csvOut));
        } else {
          S3Utils.put(config.targetBucket, targetKey, csvOut);
        }
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }

    return null;
  }

}
