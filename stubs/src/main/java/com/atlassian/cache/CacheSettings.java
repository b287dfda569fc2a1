/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.cache;

/**
 * One node holds every entry, so locality and a size bound change nothing here; only the expiry
 * is kept.
 */
public final class CacheSettings {
    private final Long expireAfterAccessMillis;

    CacheSettings(Long expireAfterAccessMillis) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
    }

    public Long getExpireAfterAccessMillis() {
        return expireAfterAccessMillis;
    }
}
