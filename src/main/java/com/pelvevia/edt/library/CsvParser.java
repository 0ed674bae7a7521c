/*
 * Converts between CSV text and lists of string maps. Reading hands the stream to WinsRecordSet
 * and returns its rows. Writing builds a header schema from the first row's keys and serialises
 * the rows with Jackson's CSV mapper.
 */
package com.pelvevia.edt.library;

import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class CsvParser {

    public static List<Map<String, String>> readStream(InputStream stream) throws IOException {
        return new WinsRecordSet(stream).rows;
    }

    /**
     * Every row is written with the first row's columns, in that row's key order. An empty list
     * gives an empty string with no header line.
     */
    public static String writeString(List<Map<String, String>> rows, boolean forceQuotingData) throws IOException {
        if (rows.isEmpty()) {
            return "";
        }
        CsvSchema.Builder writeSchema = new CsvSchema.Builder();
        if (forceQuotingData) {
            // With the quote character turned off, the writer adds no quotes of its own, so values
            // keep whatever quotes they already hold.
            writeSchema.disableQuoteChar();
        }
        writeSchema.setUseHeader(true);
        rows.get(0).keySet().forEach(writeSchema::addColumn);
        // STRICT_CHECK_FOR_QUOTING quotes a value only when it needs it, so plain values stay bare
        // in CsvTest.
        return new CsvMapper().writerFor(List.class).with(writeSchema.build())
                .with(CsvGenerator.Feature.STRICT_CHECK_FOR_QUOTING).writeValueAsString(rows);
    }
}
