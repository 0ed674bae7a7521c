/*
 * Tests Config loading. fromJson parses an inline document, and getDefault reads the configuration
 * the build supplies.
 */
package com.pelvevia.edt.library;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigTest {

    @Test
    void fromJsonAcceptsASingleValueWhereAListIsExpected() throws Exception {
        // email gives a bare string while amount gives a list. Both must come out as lists, and
        // the single defaultRule value becomes a one-item list.
        Config config = Config.fromJson("{\"targetBucket\":\"b\",\"targetRegion\":\"r\",\"targetKeyPrefix\":\"p\","
                + "\"defaultRule\":\"drop\",\"rules\":{\"email\":\"md5\",\"amount\":[\"trunc2\",\"md5\"]}}");
        // This comparison relies on Config.equals comparing field values.
        assertEquals(new Config("b", "r", "p", Map.of("email", List.of("md5"), "amount", List.of("trunc2", "md5")),
                List.of("drop")), config);
    }

    @Test
    void getDefaultReadsConfigJson() throws Exception {
        // These values must match the default configuration, including the edt-target bucket and
        // transformed prefix that the handler tests read from.
        Config config = Config.getDefault();
        assertEquals("edt-target", config.targetBucket);
        assertEquals("transformed", config.targetKeyPrefix);
        assertEquals(List.of("md5"), config.rules.get("email"));
        assertEquals(List.of("drop"), config.defaultRule);
    }
}
