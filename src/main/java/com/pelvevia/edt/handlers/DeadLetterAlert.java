/*
 * Answers an API Gateway request by logging its query parameters, headers and body to the Lambda
 * log. It then replies with a pretty-printed JSON body that echoes the request, a fixed message
 * and the dead-letter queue ARN read from the environment. Any exception while the reply is built
 * becomes a 400 response with a compact JSON body instead. The config and rules engine are built
 * once per handler instance when the runtime constructs it, but this handler never uses them.
 */
package com.pelvevia.edt.handlers;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.pelvevia.edt.library.Config;
import com.pelvevia.edt.library.rules.RulesEngine;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeadLetterAlert
        implements RequestHandler<APIGatewayProxyRequestEvent, APIGatewayProxyResponseEvent> {

    /**
     * Loaded when the instance is created, so a missing or malformed config.json makes
     * construction throw and no request is ever handled.
     */
    Config config = Config.getDefault();
    RulesEngine rulesEngine = new RulesEngine(config.rules, config.defaultRule, config.forceQuotingData);

    /**
     * Declares the exceptions that the field initialisers above can throw while reading the
     * config.
     */
    public DeadLetterAlert() throws IOException, URISyntaxException {}

    @Override
    public APIGatewayProxyResponseEvent handleRequest(final APIGatewayProxyRequestEvent event, final Context context) {
        LambdaLogger logger = context.getLogger();
        logger.log("DeadLetter Request ");

        ObjectMapper mapper = new ObjectMapper();
        APIGatewayProxyResponseEvent response = new APIGatewayProxyResponseEvent();

        try {
            Map<String, String> qps = event.getQueryStringParameters();
            // API Gateway leaves these maps null when the request has none, so each is logged only
            // when present.
            if( qps != null ) {
                logger.log("Query String parameters: " + qps.toString());
            }
            Map<String, String> hps = event.getHeaders();
            if( hps != null ) {
                logger.log("Headers: " + hps.toString());
            }
            String bodyStr = event.getBody();
            if( bodyStr != null ) {
                logger.log("Body: " + bodyStr);
            }

            response.setHeaders(Collections.singletonMap("x-custom-header", "dead letter alert"));
            response.setStatusCode(200);
            Map<String, String> responseBody = new HashMap<>();
            responseBody.put("input", event.toString());
            responseBody.put("message", "hi");
            // The value is null when the variable is unset; the key is still written and
            // serialises as JSON null.
            responseBody.put("dead_letter_queue_arn", System.getenv("dead_letter_queue_arn"));

            // Serialize the response body as pretty-printed JSON.
            JsonNode node = mapper.convertValue(responseBody, JsonNode.class);
            String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);

            response.setBody(prettyJson);
        } catch (Exception e) {

            // On failure the status is replaced, but the custom header set earlier may already be
            // on the response.
            response.setStatusCode(400);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            Map<String, String> responseBody = Collections.singletonMap("message", sw.toString());
            JsonNode node = mapper.convertValue(responseBody, JsonNode.class);
            // Written with toString, so this body is compact rather than pretty-printed.
            response.setBody(node.toString());
        }

        // Logged on both paths, success or failure.
        logger.log(response.toString());
        return response;
    }
}
