/*
 * Holds two key sets and a list of string-keyed rows, and serializes the whole object to JSON with
 * Jackson.
 */
package com.pelvevia.edt.library.rules;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RulesResult {
    public Set<String> unexpectedKeys;
    public Set<String> missingKeys;

    public List<Map<String,String>> transformedRows = new ArrayList<>();

    /**
     * A new default ObjectMapper writes the public fields, so key sets that were never assigned
     * come out as null, while transformedRows starts as an empty array.
     */
    public String toJson() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }
}
