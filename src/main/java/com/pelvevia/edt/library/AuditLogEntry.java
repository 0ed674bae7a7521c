/*
 * Holds one audit record: the source key, the output path, the config used, and the unexpected and
 * missing key sets from a rules result. toJson serialises it through its getters in the order
 * input, output, config, missingKeys, unexpectedKeys, with the config written as a nested object
 * of its public fields.
 */
package com.pelvevia.edt.library;

import com.pelvevia.edt.library.rules.RulesResult;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

@JsonPropertyOrder({"input", "output", "config", "missingKeys", "unexpectedKeys"})
public class AuditLogEntry {
    private String _input;
    private String _output;
    private Config _config;
    private Set<String> _unexpectedKeys;
    private Set<String> _missingKeys;

    // The key sets are stored by reference from the result, so later changes to the result show up
    // here; a null result throws.
    public AuditLogEntry(String input, String output, Config config, RulesResult results) throws JsonProcessingException {
        _input = input;
        _output = output;
        _config = config;
        _unexpectedKeys = results.unexpectedKeys;
        _missingKeys = results.missingKeys;
    }

    public String getInput() { return _input; }
    public String getOutput() { return _output; }
    public Config getConfig() { return _config; }
    public Set<String> getUnexpectedKeys() { return _unexpectedKeys; }
    public Set<String> getMissingKeys() { return _missingKeys; }

    public String toJson() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

    @Override
    public String toString() {
        // Formatted by hand and unrelated to toJson: the key names are lower-case, and every
        // value, including the sets and the config, is inserted as quoted text.
        return String.format("{\"entry\":{" +
                        "\"input\":\"%s\"," +
                        "\"output\":\"%s\"," +
                        "\"config\":\"%s\"," +
                        "\"unexpectedkeys\":\"%s\"," +
                        "\"missingkeys\":\"%s\"" +
                        "}}", _input, _output, _config, _unexpectedKeys, _missingKeys);
    }
}
