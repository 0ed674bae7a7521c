/*
 * Turns an S3 event notification JSON string into an array of bucket/key pairs. The top-level
 * "Records" array is extracted as text and parsed again by a mapper with a custom deserializer
 * registered for S3Record. That deserializer pulls each record's bucket name and object key from
 * its "s3" section.
 */
package com.pelvevia.edt.library;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqsSerDes {
    private static final Logger LOG = LoggerFactory.getLogger(SqsSerDes.class);
    public static class S3RecordDeserializer extends StdDeserializer<S3Record> {

        S3RecordDeserializer() {
            this(null);
        }

        S3RecordDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public S3Record deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {

            JsonNode node = jp.getCodec().readTree(jp);
            // Both values are URL-decoded, so a key such as "my+file%2Ba.csv" becomes "my
            // file+a.csv". A record missing any of these fields makes get return null, and the
            // call throws.
            String bucket = URLDecoder.decode(node.get("s3").get("bucket").get("name").asText(), "UTF-8");
            String key = URLDecoder.decode(node.get("s3").get("object").get("key").asText(), "UTF-8");

            return new S3Record(bucket,key);
        }
    }

    public static S3Record[] toS3Records(String sqsJson) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addDeserializer(S3Record.class, new S3RecordDeserializer());
        mapper.registerModule(module);

        JsonNode object = new ObjectMapper().readTree(sqsJson);
        // A body without "Records" makes get return null here, so the call throws.
        String recordsJson = object.get("Records").toString();

        // An empty Records array yields an empty array, so callers loop zero times.
        return mapper.readValue(recordsJson, S3Record[].class);
    }
}
