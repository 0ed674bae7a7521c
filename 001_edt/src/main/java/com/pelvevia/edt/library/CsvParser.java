package com.pelvevia.edt.library;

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

    public static String writeString(List<Map<String, String>> rows) throws IOException {
        CsvSchema.Builder writeSchema = new CsvSchema.Builder();
        writeSchema.disableQuoteChar();
        writeSchema.setUseHeader(true);
        rows.get(0).keySet().forEach(writeSchema::addColumn);
        return new CsvMapper().writerFor(List.class).with(writeSchema.build()).writeValueAsString(rows);
    }
}
