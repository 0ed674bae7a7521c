/*
 * Applies per-column chains of named rules to rows held as column-to-value maps. The rules map
 * lists rule names for each column, and defaultRule covers any column it lacks. apply compares the
 * first row's keys with the rule keys, then transforms each row in parallel. A row is transformed
 * column by column by resolving the rule names, folding the functions over the value and
 * optionally wrapping the result in quotes.
 */
package com.pelvevia.edt.library.rules;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesEngine {
   private static final Logger LOG = LoggerFactory.getLogger(RulesEngine.class);


    /**
     * Public, so Jackson picks these fields up when toJson serializes the engine.
     */
    public Map<String, List<String>> rules;
    public List<String> defaultRule;
    /**
     * When true, every output value is wrapped in double quotes and an absent result becomes
     * "\"\"", so rows never hold null.
     */
    public Boolean forceQuotingData = false;

    public RulesEngine( Map<String, List<String>> rules, List<String> defaultRule, boolean forceQuotingData) {
        this.rules = rules;
        this.defaultRule = defaultRule;
        this.forceQuotingData = forceQuotingData;
    }

    /**
     * Leaves forceQuotingData at its false default.
     */
    public RulesEngine(Map<String,List<String>> rules, List<String> defaultRule) {
        this.rules        = rules;
        this.defaultRule  = defaultRule;
    }

    public String toJson() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

    public RulesResult apply(List<Map<String, String>> rows) {
        RulesResult result = new RulesResult();

        // Only the first row's keys are compared with the rules. With no rows, every rule key is
        // reported as missing and none as unexpected.
        Set<String> columnNames = rows.isEmpty() ? Collections.emptySet() : rows.get(0).keySet();
        Set<String> columnRules = this.rules.keySet();

        // missingKeys holds rule keys absent from the data; unexpectedKeys holds data columns with
        // no rule of their own, which fall back to defaultRule.
        result.missingKeys = missingValues(columnRules, columnNames);
        result.unexpectedKeys = missingValues(columnNames,columnRules);
        // collect keeps the input row order despite the parallel stream; transformRow only reads
        // the engine's fields.
        result.transformedRows = rows.parallelStream()
                .map(this::transformRow)
                .collect(Collectors.toList());

        return result;
    }

    /**
     * Builds a new map per row and leaves the input row untouched; a column whose rules give empty
     * keeps its key with a null value.
     */
    private Map<String, String> transformRow(Map<String, String> row) {
        HashMap<String, String> r = new HashMap<>();
        row.entrySet().forEach(e -> {
            Map.Entry<String, Optional<String>> txd = transformColumn(e);
            // Optional.orElse(null) on read limits the amount of calls to isPresent
            // and passes the consumer a null or string
            r.put(txd.getKey(), txd.getValue().orElse(null));
        });
        return r;
    }

    private Map.Entry<String, Optional<String>> transformColumn(Map.Entry<String, String> col) {
        String columnName = col.getKey();
        String originalValue = col.getValue();

        // Rule names are resolved anew for every cell, so an unknown name throws from inside apply
        // and fails the whole call.
        List<Function<String, Optional<String>>> applicableRules = rulesForColumn(columnName);
        Optional<String> transformedValue = applyRules(applicableRules, originalValue);

        // For example, trunc2 on "3.14159" gives "\"3.14\"", and drop gives "\"\"".
        if(forceQuotingData){
            if (transformedValue.isPresent()) {
                transformedValue = Optional.of("\"" + transformedValue.get() + "\"");
            } else {
                transformedValue = Optional.of("\"\"");
            }
        }

        return new AbstractMap.SimpleEntry<>(columnName, transformedValue);
    }

    protected static Optional<String> applyRules(
            List<Function<String, Optional<String>>> rulesToApply,
            String originalValue
    ) {
        // Starts from ofNullable(originalValue) and flatMaps each rule in order, so once a rule
        // yields empty the later ones are skipped. [trunc2, md5] on "3.14159" hashes "3.14";
        // [drop, md5] gives empty; an empty list returns the original unchanged.
        return rulesToApply.stream().reduce(
                // initial "previous" value to begin reducing
                Optional.ofNullable(originalValue),
                // how does each Rule fn short-circuit and pass Optional.empty?
                Optional::flatMap,
                // side stepping the ability to combine rules
                // and requiring sequential execution. e.g.
                // reduce(reduce(pass, md5, sha256), trunc2)
                // is not currently possible with defaults
                (prev, cur) -> cur
        );
    }

    private List<Function<String, Optional<String>>> rulesForColumn(String columnName) {
        // A column with no entry in rules uses defaultRule.
        List<String> applicableRules = this.rules.getOrDefault(columnName, this.defaultRule);
        return applicableRules.stream()
                .map(RulesEngine::getRuleFn)
                .collect(Collectors.toList());
    }

    protected static Function<String, Optional<String>> getRuleFn(String ruleName) {
        // Matching ignores case, so "MD5" and "md5" pick the same rule.
        switch (ruleName.toLowerCase()) {
            case "pass":    return Rules::pass;
            case "drop":    return Rules::drop;
            case "md5":     return Rules::md5;
            case "sha256":  return Rules::sha256;
            case "trunc2":  return Rules::trunc2;

            default: throw new RuntimeException(
                    String.format("unknown ruleName (%s) specified", ruleName)
            );
        }
    }

    /**
     * Returns A minus B as a new set, leaving both inputs unchanged.
     */
    private <Key> Set<Key> missingValues(Set<Key> A, Set<Key> B) {
        Set<Key> C = new HashSet<Key>(A);
        C.removeAll(B);

        return C;
    }
}
