/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.search.v2;

import java.util.Map;

public class SearchResult {
    private final Map<String, String> fields;

    public SearchResult(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getField(String name) {
        return fields.get(name);
    }
}
