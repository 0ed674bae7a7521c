/*
 * Holds where transformed output goes (bucket, region, key prefix), whether data is force-quoted,
 * the rule lists keyed by name and a default rule. Instances normally come from Jackson reading
 * JSON into the public fields through the no-argument constructor, either from the classpath or
 * from a string. equals and hashCode cover the same six fields, so two configs read from the same
 * JSON compare equal.
 */
package com.pelvevia.edt.library;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Config {

    public String targetBucket;
    public String targetRegion;
    public String targetKeyPrefix;
    /**
     * Stays false unless the JSON or the first constructor sets it.
     */
    public boolean forceQuotingData = false;
    public List<String> defaultRule;
    public Map<String, List<String>> rules;

    public Config(String targetBucket, String targetRegion, String targetKeyPrefix, String forceQuotingData, Map<String, List<String>> rules, List<String> defaultRule) {
        this.targetBucket = targetBucket;
        this.targetRegion = targetRegion;
        this.targetKeyPrefix = targetKeyPrefix;
        // The check ignores case: "TRUE" or "true" gives true, any other text gives false, and a
        // null argument throws.
        this.forceQuotingData = forceQuotingData.equalsIgnoreCase("true");
        this.rules = rules;
        this.defaultRule = defaultRule;
    }

    /**
     * Leaves forceQuotingData at its false default.
     */
    public Config(String targetBucket, String targetRegion, String targetKeyPrefix, Map<String, List<String>> rules,
            List<String> defaultRule) {
        this.targetBucket = targetBucket;
        this.targetRegion = targetRegion;
        this.targetKeyPrefix = targetKeyPrefix;
        this.rules = rules;
        this.defaultRule = defaultRule;
    }

    /**
     * Needed by Jackson, which fills the public fields after calling it.
     */
    public Config() {}

    public static Config getDefault() throws IOException, URISyntaxException {
        // Reads config.json at the classpath root; if it is absent, getResource returns null and
        // this line throws.
        URL configUrl = Config.class.getResource("/config.json").toURI().toURL();
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(configUrl, Config.class);
    }

    public static Config fromFile(String filename) throws IOException, URISyntaxException {
        // A name without a leading slash is looked up relative to this class's package.
        URL configUrl = Config.class.getResource(filename).toURI().toURL();
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(configUrl, Config.class);
    }

    public String toJson() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

    public static Config fromJson(String configJson) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets a single value stand where a list is expected, so "defaultRule": "x" reads as a
        // one-element list; getDefault and fromFile do not enable this.
        objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        return objectMapper.readValue(configJson, Config.class);
    }

    @Override
    public String toString() {
        // Only the rules appear here; bucket, region, prefix and quoting are left out.
        return String.format("Config(rules: %s, defaultRule: %s)", rules, defaultRule);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Config)) {
            return false;
        }

        Config c = (Config) o;

        return Objects.equals(targetBucket, c.targetBucket) &&
                Objects.equals(targetRegion, c.targetRegion) &&
                Objects.equals(targetKeyPrefix, c.targetKeyPrefix) &&
                Objects.equals(forceQuotingData, c.forceQuotingData) &&
                Objects.equals(rules, c.rules) &&
                Objects.equals(defaultRule, c.defaultRule);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetBucket, targetRegion, targetKeyPrefix, forceQuotingData, rules, defaultRule);
    }
}
