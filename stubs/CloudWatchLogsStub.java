// Stand-in for Amazon CloudWatch Logs, for local runs and tests only (no served package does it).
// It holds one log group and its stream, as the infrastructure creates them, and answers the two calls
// that SqsHandler's audit makes, in AWS JSON 1.1: DescribeLogStreams and PutLogEvents.
// Run: java stubs/CloudWatchLogsStub.java PORT LOG_GROUP LOG_STREAM
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CloudWatchLogsStub {
    private static final String STRING = "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final Map<String, List<String>> events = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String group = args[1];
        tokens.put(args[2], 1);
        events.put(args[2], new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            String stream = field(body, "logStreamName");
            if (!group.equals(field(body, "logGroupName"))) {
                answer(exchange, 400, error("ResourceNotFoundException", "The specified log group does not exist."));
            } else if (target.equals("Logs_20140328.DescribeLogStreams")) {
                String prefix = field(body, "logStreamNamePrefix");
                // Only names and tokens are returned, with no paging and none of the other stream
                // fields that the real DescribeLogStreams returns, such as creation time.
                answer(exchange, 200, tokens.entrySet().stream()
                        .filter(e -> prefix == null || e.getKey().startsWith(prefix))
                        .map(e -> String.format("{\"logStreamName\":\"%s\",\"uploadSequenceToken\":\"%d\"}", e.getKey(), e.getValue()))
                        .collect(Collectors.joining(",", "{\"logStreams\":[", "]}")));
            } else if (!target.equals("Logs_20140328.PutLogEvents")) {
                // Any other operation is refused here, while the real service serves many more.
                answer(exchange, 400, error("UnknownOperationException", "Only DescribeLogStreams and PutLogEvents are served."));
            } else if (!tokens.containsKey(stream)) {
                answer(exchange, 400, error("ResourceNotFoundException", "The specified log stream does not exist."));
            } else {
                // Events are stored without checking their timestamps, while the real service
                // rejects a batch that is not in chronological order.
                Matcher message = Pattern.compile("\"message" + STRING).matcher(body);
                while (message.find()) {
                    String text = message.group(1).replaceAll("\\\\(.)", "$1");
                    events.get(stream).add(text);
                    System.out.println(group + "/" + stream + ": " + text);
                }
                answer(exchange, 200, "{\"nextSequenceToken\":\"" + tokens.merge(stream, 1, Integer::sum) + "\"}");
            }
        });
        server.start();
        System.out.println("CloudWatch Logs stand-in on port " + server.getAddress().getPort() + ": " + group + "/" + args[2]);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + STRING).matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String error(String type, String message) {
        return String.format("{\"__type\":\"%s\",\"message\":\"%s\"}", type, message);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
