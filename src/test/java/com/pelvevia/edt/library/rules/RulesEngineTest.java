/*
 * Unit tests for RulesEngine.apply. Each column is looked up in a map from column name to a list
 * of rule names, and columns without an entry get the default list. The result holds the
 * transformed rows plus the sets of missing and unexpected keys. The expected values pin down the
 * pass, drop, md5, sha256 and trunc2 rules and a two-rule chain.
 */
package com.pelvevia.edt.library.rules;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RulesEngineTest {
    private static final Map<String, List<String>> RULES = new HashMap<>();
    static {
        RULES.put("p", Collections.singletonList("pass"));
        RULES.put("d", Collections.singletonList("drop"));
        // The rule name is given in capitals, yet the engine accepts it, as
        // appliesEachRuleAndTheDefaultRule shows.
        RULES.put("m", Collections.singletonList("MD5"));
        RULES.put("s", Collections.singletonList("sha256"));
        RULES.put("t", Collections.singletonList("trunc2"));
        // Two rules on one column, whose results must compose.
        RULES.put("chain", Arrays.asList("trunc2", "md5"));
    }

    /**
     * Builds an ordered row from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @Test
    void appliesEachRuleAndTheDefaultRule() {
        RulesEngine engine = new RulesEngine(RULES, Collections.singletonList("pass"));
        List<Map<String, String>> out = engine.apply(Arrays.asList(
                row("p", "x", "d", "x", "m", "abc", "s", "abc", "t", "12.345", "chain", "1.239", "other", "kept"),
                row("p", "", "d", "x", "m", "", "s", "", "t", ".5", "chain", "", "other", "y"),
                row("p", "x", "d", "x", "m", "a", "s", "a", "t", "40", "chain", "7", "other", "z"),
                row("p", "x", "d", "x", "m", "a", "s", "a", "t", "1.2", "chain", "7", "other", "z"))).transformedRows;

        // drop gives null rather than removing the key. pass and the pass default keep the value
        // unchanged.
        assertEquals(row("p", "x", "d", null, "m", "900150983cd24fb0d6963f7d28e17f72",
                "s", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                "t", "12.34", "chain", "579c4c7f58e485e8ccfc73e08903a08c", "other", "kept"), out.get(0));
        // An empty value stays empty under pass but becomes null under md5, sha256 and the chain.
        // trunc2 turns .5 into 0.5.
        assertEquals(row("p", "", "d", null, "m", null, "s", null, "t", "0.5", "chain", null, "other", "y"), out.get(1));
        // Values with fewer than three decimals pass through trunc2 as they are: 40 stays 40 and
        // 1.2 stays 1.2, not 1.20.
        assertEquals("40", out.get(2).get("t"));
        assertEquals("1.2", out.get(3).get("t"));
    }

    @Test
    void unknownRuleNameThrows() {
        RulesEngine engine = new RulesEngine(Collections.singletonMap("a", Collections.singletonList("upper")), Collections.emptyList());
        // The engine is built outside assertThrows, so an unknown rule name fails only when apply
        // runs.
        assertThrows(RuntimeException.class, () -> engine.apply(Collections.singletonList(row("a", "x"))));
    }

    @Test
    void forceQuotingDataQuotesEveryValue() {
        RulesEngine engine = new RulesEngine(RULES, Collections.singletonList("drop"), true);
        Map<String, String> out = engine.apply(Collections.singletonList(row("p", "x", "other", "y"))).transformedRows.get(0);
        // With quoting forced, the column under the drop default comes back as a quoted empty
        // string instead of null.
        assertEquals(row("p", "\"x\"", "other", "\"\""), out);
    }

    @Test
    void reportsMissingAndUnexpectedKeys() {
        // Rule keys absent from the row are missing (chain). Row keys without a rule are
        // unexpected (extra), and the drop default still applies to them.
        RulesResult result = new RulesEngine(RULES, Collections.singletonList("drop"))
                .apply(Collections.singletonList(row("p", "x", "d", "x", "m", "a", "s", "a", "t", "1", "extra", "y")));
        assertEquals(Set.of("chain"), result.missingKeys);
        assertEquals(Set.of("extra"), result.unexpectedKeys);
        assertNull(result.transformedRows.get(0).get("extra"));
    }
}
