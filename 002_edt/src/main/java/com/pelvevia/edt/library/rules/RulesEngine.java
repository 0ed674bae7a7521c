package com.pelvevia.edt.library.rules;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RulesEngine {
    private static final Logger LOG = Logger.getLogger( RulesEngine.class );

    public Map<String,List<String>> rules;
    public List<String>             defaultRule;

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

        Set<String> columnNames = rows.get( 0 ).keySet();
        Set<String> columnRules = rules.keySet();

        result.missingKeys    = missingValues( columnRules, columnNames );
        result.unexpectedKeys = missingValues( columnNames, columnRules );

        result.transformedRows =
                rows.parallelStream()
                  .map( this::transformRow )
                  .collect( Collectors.toList() );

        return result;
    }

    private Map<String, String> transformRow( Map<String, String> row ) {
        HashMap<String, String> r = new HashMap<>();

        row.entrySet()
          .forEach( e -> {
              Map.Entry<String, Optional<String>> txd = transformColumn( e );
              r.put(txd.getKey(), txd.getValue().orElse( null ));
          }
        );

        return r;
    }

    private Map.Entry<String, Optional<String>> transformColumn( Map.Entry<String, String> col ) {
        String columnName = col.getKey();
        String originalValue  = col.getValue();

        List<Function<String,Optional<String>>> applicableRules = rulesForColumn( columnName );

        Optional<String> transformedValue = applyRules( applicableRules, originalValue );

        return new AbstractMap.SimpleEntry<>( columnName, transformedValue );
    }

    // Chains the rules in order; once a rule yields empty, the remaining rules are skipped.
    protected static Optional<String> applyRules( List<Function<String,Optional<String>>> rulesToApply, String originalValue ) {
        return rulesToApply.stream()
                         .reduce(
                           Optional.ofNullable( originalValue ),
                           Optional::flatMap,
                           (prev, cur) -> cur
                         );
    }

    private List<Function<String,Optional<String>>> rulesForColumn( String columnName ) {
        List<String> applicableRules = rules.getOrDefault(columnName, defaultRule);

        return applicableRules.stream()
                                .map( RulesEngine::getRuleFn )
                                .collect( Collectors.toList() );
    }

    protected static Function<String,Optional<String>> getRuleFn( String ruleName ) {
        switch ( ruleName.toLowerCase() ) {
            case ( "pass"   ):  return Rules::pass;
            case ( "drop"   ):  return Rules::drop;
            case ( "md5"    ):  return Rules::md5;
            case ( "sha256" ):  return Rules::sha256;
            case ( "trunc2" ):  return Rules::trunc2;
            default:            throw new RuntimeException( String.format( "unknown ruleName (%s) specified", ruleName ) );
        }
    }

    private <Key> Set<Key> missingValues( Set<Key> set, Set<Key> exclude ) {
        Set<Key> difference = new HashSet<>( set );

        difference.removeAll( exclude );

        return difference;
    }
}
