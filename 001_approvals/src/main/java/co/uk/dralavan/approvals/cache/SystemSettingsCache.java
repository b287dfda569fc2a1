package co.uk.dralavan.approvals.cache;

import co.uk.dralavan.approvals.ao.settings.SystemSettings;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;
import co.uk.dralavan.approvals.service.ApprovalSystemService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named("systemSettingsCacheService")
public class SystemSettingsCache {

    @ComponentImport
    private final CacheManager cacheManager;

    private final Cache<String, SystemSettingsJson> systemSettingsCache;
    private final ActiveObjects activeObjects;

    @Inject
    public SystemSettingsCache(CacheManager cacheManager, ActiveObjects activeObjects) {

        this.cacheManager = cacheManager;
        // Unlike the other caches in this package, this one is not marked local.
        this.systemSettingsCache = cacheManager.getCache(SystemSettingsCache.class.getName() + ".systemCache",
                new SystemSettingsCache.SystemSettingsCached(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(100)
                        .build());

        this.activeObjects = activeObjects;

    }

    public SystemSettingsJson getSystemSettings() {
        // Only the key "SYSTEM" is used, so a single entry is ever cached.
        return systemSettingsCache.get("SYSTEM");
    }

    public void invalidateCaches() {
        this.systemSettingsCache.removeAll();
    }

    private class SystemSettingsCached implements CacheLoader<String, SystemSettingsJson>
    {

        @Nonnull
        @Override
        public SystemSettingsJson load(@Nonnull String systemKey) {
            // If several rows exist, the lowest ID wins.
            SystemSettings[] settings = activeObjects.find(SystemSettings.class, Query.select().order("ID ASC").limit(1));

            if (settings.length < 1) {
                // With no stored row, defaults are returned without being saved. They stay cached
                // as if stored until invalidated or expired.
                return ApprovalSystemService.getDefaultJson();
            } else {
                return ApprovalSystemService.mapSettingsToJson(settings[0]);
            }
        }
    }

}
