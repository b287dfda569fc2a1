/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

public class ConfluenceBandanaContext implements BandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(((ConfluenceBandanaContext) o).spaceKey, spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }
}
