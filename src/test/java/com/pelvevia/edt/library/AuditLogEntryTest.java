/*
 * Checks that AuditLogEntry.toJson writes input, output, the config's own JSON, and then the
 * missing and unexpected key sets, in that fixed order.
 */
package com.pelvevia.edt.library;

import com.pelvevia.edt.library.rules.RulesResult;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuditLogEntryTest {

    @Test
    void toJsonKeepsThePropertyOrder() throws Exception {
        RulesResult results = new RulesResult();
        // One-element sets keep the expected text independent of set iteration order.
        results.missingKeys = Set.of("ssn");
        results.unexpectedKeys = Set.of("city");
        Config config = new Config("t", "us-east-1", "out", Map.of("id", List.of("pass")), List.of("drop"));
        assertEquals("{\"input\":\"in/a.csv\",\"output\":\"t/out/in/a.csv\",\"config\":" + config.toJson()
                        + ",\"missingKeys\":[\"ssn\"],\"unexpectedKeys\":[\"city\"]}",
                new AuditLogEntry("in/a.csv", "t/out/in/a.csv", config, results).toJson());
    }
}
