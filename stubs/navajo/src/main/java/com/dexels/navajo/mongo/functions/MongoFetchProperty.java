// Stand-in for the integration host's Mongo lookup function, over an in-memory store.
// Operands: database, collection, query (e.g. {UserId:"42"}), field. Returns that field of the
// first record that holds every field of the query, or null.
package com.dexels.navajo.mongo.functions;

import com.dexels.navajo.expression.api.FunctionInterface;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MongoFetchProperty extends FunctionInterface {

    private static final Map<String, List<Map<String, Object>>> STORE = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    /** Adds a record, given as a JSON object, to a collection of the host's store. */
    public static void insert(String db, String collection, String record) throws JsonProcessingException {
        STORE.computeIfAbsent(db + "/" + collection, k -> new CopyOnWriteArrayList<>()).add(parse(record));
    }

    @Override
    public String remarks() {
        return "Returns a field of the first record in a collection that matches a query";
    }

    @Override
    public Object evaluate() throws TMLExpressionException {
        String collection = getOperand(0) + "/" + getOperand(1);
        Map<String, Object> query;
        try {
            query = parse((String) getOperand(2));
        } catch (JsonProcessingException e) {
            throw new TMLExpressionException("Invalid query: " + e.getOriginalMessage());
        }
        for (Map<String, Object> record : STORE.getOrDefault(collection, List.of())) {
            if (record.entrySet().containsAll(query.entrySet())) {
                return record.get((String) getOperand(3));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) throws JsonProcessingException {
        return JSON.readValue(json, Map.class);
    }
}
