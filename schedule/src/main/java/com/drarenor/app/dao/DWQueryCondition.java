/*
 * Collects SQL predicate strings and the values for their placeholders in two lists, which package
 * code reads through getClauses and getParams. Each addFieldInfo call appends one clause and that
 * clause's values, then returns this so that calls can chain.
 */
package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field conditions of a query, AND-ed. Values are always bound as parameters.
 */
public class DWQueryCondition {
    private final List<String> clauses = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public DWQueryCondition addFieldInfo(String field, DWQueryValueOperator operator, Object... values) {
        if (operator == DWQueryValueOperator.In) {
            // Each value gets its own placeholder, so In with 1, 2 and 3 gives "f in (?, ?, ?)".
            // The three values are appended to params in that order, and that order has to match
            // the placeholders.
            clauses.add(field + " in (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")");
            params.addAll(Arrays.asList(values));
        } else if (values[0] == null) {
            clauses.add(field + " is null");
        } else {
            clauses.add(field + " = ?");
            params.add(values[0]);
        }
        return this;
    }

    List<String> getClauses() {
        return clauses;
    }

    List<Object> getParams() {
        return params;
    }
}
