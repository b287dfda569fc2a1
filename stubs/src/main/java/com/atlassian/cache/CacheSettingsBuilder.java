/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;

    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis);
    }
}
