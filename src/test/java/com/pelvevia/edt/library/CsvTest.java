/*
 * Unit tests for CSV round trips through CsvParser, and for WinsRecordSet, which fills rows from a
 * stream and writes them back transformed by a RulesEngine.
 */
package com.pelvevia.edt.library;

import com.pelvevia.edt.library.rules.RulesEngine;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CsvTest {
    /**
     * The first id contains a comma and so is quoted. The amounts 12.345 and .5 exercise trunc2.
     */
    private static final String CSV = "id,email,amount\n\"1,a\",ann@example.com,12.345\n2,,.5\n";

    @Test
    void csvParserWritesThenReadsRows() throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "1");
        row.put("email", "ann@example.com");
        // The comma and embedded quotes force this value into quotes, with each inner quote
        // doubled.
        row.put("name", "Lee, \"Ann\"");
        // A null value is written as an empty field.
        row.put("empty", null);
        String csv = CsvParser.writeString(List.of(row, row), false);
        assertEquals("id,email,name,empty\n1,ann@example.com,\"Lee, \"\"Ann\"\"\",\n1,ann@example.com,\"Lee, \"\"Ann\"\"\",\n", csv);
        // Reading gives an empty string for the empty field, so the null is replaced before
        // comparing.
        row.put("empty", "");
        assertEquals(List.of(row, row), CsvParser.readStream(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))));
        assertEquals("", CsvParser.writeString(List.of(), false));
    }

    @Test
    void winsRecordSetFillsThenTransforms() throws Exception {
        // The false third argument leaves values unquoted.
        RulesEngine engine = new RulesEngine(Map.of("id", List.of("pass"), "amount", List.of("trunc2")),
                Collections.singletonList("drop"), false);
        WinsRecordSet data = new WinsRecordSet(engine);
        data.fill(new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, data.rows.size());
        // email has no rule, so the drop default leaves it empty. trunc2 turns 12.345 into 12.34
        // and .5 into 0.5, and the comma id is quoted again.
        assertEquals("id,email,amount\n\"1,a\",,12.34\n2,,0.5\n", data.transform());
        assertEquals(Collections.singleton("email"), data.transformed.unexpectedKeys);

        WinsRecordSet headerOnly = new WinsRecordSet(engine);
        headerOnly.fill(new ByteArrayInputStream("id,amount\n".getBytes(StandardCharsets.UTF_8)));
        // A header with no data rows transforms to an empty string, without even the header.
        assertEquals("", headerOnly.transform());
    }
}
