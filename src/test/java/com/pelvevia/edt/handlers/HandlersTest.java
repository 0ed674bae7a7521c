/*
 * Integration tests that run each handler through LambdaHost.invoke with a sample event file, then
 * check the objects written to S3 and the captured console output. invoke sends System.out and
 * System.err to one buffer and stores the text in logs, so checks on logs refer to the latest
 * invoke call. auditToken reads the audit stream's upload sequence token; comparing it before and
 * after a call counts the PutLogEvents requests made. The transforming tests first upload their
 * source objects, since the handlers read them from S3.
 */
package com.pelvevia.edt.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvevia.edt.library.CsvParser;
import com.pelvevia.edt.library.S3Utils;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import stubs.LambdaHost;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs against the stand-ins that stubs/with-standins.sh starts, with the sample events of stubs/.
class HandlersTest {
    /**
     * Console text from the most recent invoke. It is kept after the call returns or throws, so
     * tests can search it.
     */
    private String logs;

    /**
     * Returns the handler's result as JSON text. An exception from the handler propagates to the
     * caller after both streams are restored.
     */
    private String invoke(String handler, String event) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Both streams share one autoflushing buffer, so anything the handler or its libraries
        // print to either stream ends up in logs.
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(captured, true));
        try {
            return LambdaHost.invoke("com.pelvevia.edt.handlers." + handler, event);
        } finally {
            // The finally block restores the runner's streams even when the handler throws, and
            // the captured text is saved there too.
            System.setOut(out);
            System.setErr(err);
            logs = captured.toString();
        }
    }

    /**
     * Reads an event file from the stubs folder, relative to the working directory, and decodes it
     * with the platform default charset.
     */
    private static String event(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs", name)));
    }

    /**
     * Parses the token of the first stream in the group named by audit_log_group_name, in region
     * audit_log_region. The local CloudWatch Logs server starts this token at 1 and adds one per
     * PutLogEvents call.
     */
    private static int auditToken() {
        return Integer.parseInt(CloudWatchLogsClient.builder().region(Region.of(System.getenv("audit_log_region"))).build()
                .describeLogStreams(r -> r.logGroupName(System.getenv("audit_log_group_name")))
                .logStreams().get(0).uploadSequenceToken());
    }

    /**
     * Checks the transformed sample file. It must have three rows. In the first row, id and amount
     * are kept, email becomes a 32-digit hex value and ssn a 64-digit one, and name and city are
     * empty. The second row's amount is 0.5.
     */
    private static void assertTransformed(List<Map<String, String>> rows) {
        assertEquals(3, rows.size());
        assertEquals(Map.of("id", "1", "name", "", "email", "257c57037d384ae37ea27a07e8a01665",
                "ssn", "01a54629efb952287e554eb23ef69c52097a75aecc0e3a93ca0855ab6d7a31a0", "amount", "12.34", "city", ""),
                rows.get(0));
        assertEquals("0.5", rows.get(1).get("amount"));
    }

    @Test
    void sqsHandlerTransformsPlainAndGzipFiles() throws Exception {
        S3Utils.put("edt-source", "in/people.csv", new FileInputStream("stubs/people.csv"));
        // This key has a space and a .gz suffix, so it covers both key decoding and the gzip path.
        S3Utils.put("edt-source", "in/more people.csv.gz", new FileInputStream("stubs/people.csv.gz"));
        // The token is read before the call, so the later check counts only the audit writes made
        // by this invocation.
        int token = auditToken();

        // The host writes a null result as the JSON text null, so SqsHandler is expected to return
        // nothing.
        assertEquals("null", invoke("SqsHandler", event("sqs-event.json")));

        // Output goes to edt-target under the transformed prefix followed by the full source key.
        assertTransformed(CsvParser.readStream(S3Utils.get("edt-target", "transformed/in/people.csv").getObjectContent()));
        // A .gz source is written back gzip-compressed, so it must be unwrapped before parsing.
        assertTransformed(CsvParser.readStream(new GZIPInputStream(
                S3Utils.get("edt-target", "transformed/in/more people.csv.gz").getObjectContent())));
        // Two source files must produce exactly two PutLogEvents requests.
        assertEquals(token + 2, auditToken());
        // The audit entry also appears in the handler's console output, with the decoded key as
        // input and bucket/prefix/key as output.
        assertTrue(logs.contains("{\"input\":\"in/more people.csv.gz\",\"output\":\"edt-target/transformed/in/more people.csv.gz\""), logs);
    }

    @Test
    void deadLetterProcessTransformsTheNamedFile() throws Exception {
        S3Utils.put("edt-source", "retry/people.csv", new FileInputStream("stubs/people.csv"));
        S3Utils.put("edt-source", "retry/people.csv.gz", new FileInputStream("stubs/people.csv.gz"));

        // On success, DeadLetterProcess answers with a response whose statusCode is 200.
        assertTrue(invoke("DeadLetterProcess", event("dead-letter-event.json")).contains("\"statusCode\":200"));
        // The same event with the gzip key. Its response is not checked; only the output object
        // below is.
        invoke("DeadLetterProcess", event("dead-letter-event.json").replace("people.csv", "people.csv.gz"));

        assertTransformed(CsvParser.readStream(S3Utils.get("edt-target", "transformed/retry/people.csv").getObjectContent()));
        assertTransformed(CsvParser.readStream(new GZIPInputStream(
                S3Utils.get("edt-target", "transformed/retry/people.csv.gz").getObjectContent())));
    }

    @Test
    void deadLetterAlertAnswers() throws Exception {
        JsonNode response = new ObjectMapper().readTree(invoke("DeadLetterAlert", event("alert-event.json")));

        assertEquals(200, response.get("statusCode").asInt());
        // The body field is itself a JSON string, so it is parsed a second time.
        JsonNode body = new ObjectMapper().readTree(response.get("body").asText());
        assertEquals("hi", body.get("message").asText());
        assertTrue(body.get("input").asText().contains("messages in the dead-letter queue"));
        // The handler echoes the queue ARN from its environment, so this test needs
        // dead_letter_queue_arn set in its own environment.
        assertEquals(System.getenv("dead_letter_queue_arn"), body.get("dead_letter_queue_arn").asText());
    }

    @Test
    void aMissingObjectFailsTheInvocation() throws Exception {
        // For a missing source key, SqsHandler lets the failure escape as a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> invoke("SqsHandler", event("sqs-event.json").replace("in/people.csv", "in/missing.csv")));
        // logs is still filled because invoke sets it in finally. The S3 error code NoSuchKey must
        // appear in it.
        assertTrue(logs.contains("NoSuchKey"), logs);
        // DeadLetterProcess, by contrast, reports the same failure as statusCode 500 instead of
        // throwing.
        String response = invoke("DeadLetterProcess", event("dead-letter-event.json").replace("retry/people.csv", "retry/missing.csv"));
        assertTrue(response.contains("\"statusCode\":500"), response);
        assertTrue(logs.contains("NoSuchKey"), logs);
    }
}
