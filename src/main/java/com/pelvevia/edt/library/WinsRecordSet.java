/*
 * Reads a CSV stream with a header line into a list of string maps, one per row, keyed by the
 * header names. It runs them through a RulesEngine and writes the result back out as CSV into an
 * in-memory buffer. fill must come before transform: fill parses the rows and builds the writer.
 * transform applies the rules, writes the transformed rows through that writer and returns the
 * buffer's whole content.
 */
package com.pelvevia.edt.library;

import com.pelvevia.edt.library.rules.RulesEngine;
import com.pelvevia.edt.library.rules.RulesResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WinsRecordSet {
    private ByteArrayOutputStream _baos;
    private PrintStream _ps;
    /**
     * Used with _schema, emptySchema().withHeader(), so the first line of the input supplies the
     * column names.
     */
    private CsvMapper _mapper;
    private CsvSchema _schema;
    private SequenceWriter _writer;

    public List<Map<String,String>> rows;
    public RulesResult transformed;
    public RulesEngine rulesEngine;

    /**
     * Column order follows the row's key order, and the header line is written with those columns.
     */
    private ObjectWriter createWriter(Map<String,String> row) {
        CsvSchema.Builder writeSchema = new CsvSchema.Builder();
        if (rulesEngine == null || rulesEngine.forceQuotingData) {
            writeSchema.disableQuoteChar();
        }
        writeSchema.setUseHeader(true);
        row.keySet().forEach(writeSchema::addColumn);
        return _mapper.writerFor (Map.class).with(writeSchema.build()).with(CsvGenerator.Feature.STRICT_CHECK_FOR_QUOTING);
    }

    public WinsRecordSet(RulesEngine rulesEngine, InputStream stream) throws IOException {
        this._baos = new ByteArrayOutputStream();
        this._ps = new PrintStream(_baos);
        this._mapper = new CsvMapper();
        this._schema = CsvSchema.emptySchema().withHeader();
        this._writer = null;
        this.rows = new ArrayList<>();
        this.rulesEngine = rulesEngine;
        fill(stream);
    }

    public WinsRecordSet(InputStream stream) throws IOException {
        this._baos = new ByteArrayOutputStream();
        this._ps = new PrintStream(_baos);
        this._mapper = new CsvMapper();
        this._schema = CsvSchema.emptySchema().withHeader();
        this._writer = null;
        this.rows = new ArrayList<>();
        fill(stream);
    }

    public WinsRecordSet(RulesEngine rulesEngine) throws IOException {
        this._baos = new ByteArrayOutputStream();
        this._ps = new PrintStream(_baos);
        this._mapper = new CsvMapper();
        this._schema = CsvSchema.emptySchema().withHeader();
        this._writer = null;
        this.rows = new ArrayList<>();
        this.rulesEngine = rulesEngine;
    }

    public void fill(InputStream stream) throws IOException {
        MappingIterator<Map<String, String>> it = _mapper.readerFor(Map.class).with(_schema).readValues(stream);
        while (it.hasNext()) {
            Map<String, String> row = it.next();
            rows.add(row);
            // Each row replaces the writer, so the one kept is built from the last row read and
            // its columns come from that row's keys.
            _writer = createWriter(row).writeValues(_ps);
        }
        it.forEachRemaining(rows::add);
    }

    public String transform() throws IOException, JsonProcessingException {
        // Kept in the public field so callers such as the audit log can read the missing and
        // unexpected keys afterwards.
        transformed = rulesEngine.apply(rows);
        // With no data rows the writer is never built, nothing is written and the returned text is
        // empty.
        if (_writer != null) {
            _writer.writeAll(transformed.transformedRows);
        }
        // The buffer is never reset, so a second call returns the earlier output with the new rows
        // appended.
        return _baos.toString();
    }
}
