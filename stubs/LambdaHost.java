// Stand-in for the AWS Lambda host, for local runs and tests only (no registry serves Lambda).
// It does the host's part and no more: creates the handler with its no-arg constructor, reads the
// event JSON into the handler's input type, passes a Context whose LambdaLogger prints to standard
// output, and prints what the handler returns as JSON.
// Run: java -cp target/edt.jar stubs/LambdaHost.java HANDLER_CLASS EVENT_JSON_FILE
package stubs;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class LambdaHost {

    public static void main(String[] args) throws Exception {
        System.out.println(invoke(args[0], new String(Files.readAllBytes(Paths.get(args[1])))));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String invoke(String handlerClass, String eventJson) throws Exception {
        ObjectMapper mapper = JsonMapper.builder()
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
        RequestHandler handler = (RequestHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        Method handleRequest = Arrays.stream(handler.getClass().getMethods())
                .filter(m -> m.getName().equals("handleRequest") && !m.isBridge())
                .findFirst().orElseThrow();
        Object event = mapper.readValue(eventJson, handleRequest.getParameterTypes()[0]);
        LambdaLogger logger = (LambdaLogger) Proxy.newProxyInstance(LambdaHost.class.getClassLoader(),
                new Class<?>[]{LambdaLogger.class}, (proxy, method, a) -> {
                    System.out.println(a[0] instanceof byte[] ? new String((byte[]) a[0]) : a[0]);
                    return null;
                });
        Context context = (Context) Proxy.newProxyInstance(LambdaHost.class.getClassLoader(),
                new Class<?>[]{Context.class}, (proxy, method, a) -> method.getName().equals("getLogger") ? logger : null);
        return mapper.writeValueAsString(handler.handleRequest(event, context));
    }
}
