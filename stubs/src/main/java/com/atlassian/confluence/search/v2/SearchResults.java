/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.search.v2;

import java.util.List;

public class SearchResults {
    private final List<SearchResult> all;
    private final int unfilteredResultsCount;
    private final ISearch nextPageSearch;

    public SearchResults(List<SearchResult> all, int unfilteredResultsCount, ISearch nextPageSearch) {
        this.all = all;
        this.unfilteredResultsCount = unfilteredResultsCount;
        this.nextPageSearch = nextPageSearch;
    }

    public List<SearchResult> getAll() {
        return all;
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }

    public ISearch getNextPageSearch() {
        return nextPageSearch;
    }
}
