/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.cache;

public final class CacheSettings {
    final boolean local;
    final Long expireAfterAccessMillis;
    final Integer maxEntries;

    CacheSettings(boolean local, Long expireAfterAccessMillis, Integer maxEntries) {
        this.local = local;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterAccessMillis() {
        return expireAfterAccessMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
