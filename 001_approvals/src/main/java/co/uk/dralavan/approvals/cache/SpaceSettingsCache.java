package co.uk.dralavan.approvals.cache;

import co.uk.dralavan.approvals.ao.settings.SpaceSettings;
import co.uk.dralavan.approvals.json.request.SpaceSettingsCreationJson;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;
import co.uk.dralavan.approvals.service.ApprovalSpaceService;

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

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Caches each space's settings JSON by space ID in a node-local cache holding up to 100 spaces.
 * Entries expire 30 minutes after their last access.
 */
@Named("spaceSettingsCacheService")
public class SpaceSettingsCache {

    @ComponentImport
    private final CacheManager cacheManager;

    private final Cache<Long, SpaceSettingsCreationJson> spaceSettingsCache;
    private final ActiveObjects activeObjects;
    private final SystemSettingsCache systemSettingsCache;

    @Inject
    public SpaceSettingsCache(CacheManager cacheManager, ActiveObjects activeObjects, SystemSettingsCache systemSettingsCache) {

        this.cacheManager = cacheManager;
        this.spaceSettingsCache = cacheManager.getCache(SpaceSettingsCache.class.getName() + ".spaceCache",
                new SpaceSettingsCache.SpaceSettingsCached(),
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(100)
                        .build());

        this.activeObjects = activeObjects;
        this.systemSettingsCache = systemSettingsCache;

    }

    public SpaceSettingsCreationJson getSpaceSettings(Long spaceId) {
        // The first read for a space with no stored row writes a new default row, so this getter
        // can hit the database with an insert.
        return spaceSettingsCache.get(spaceId);
    }

    /**
     * Clears every space at once. It should be called after any space settings are saved, or
     * readers keep stale values for up to 30 minutes.
     */
    public void invalidateCaches() {
        this.spaceSettingsCache.removeAll();
    }

    private class SpaceSettingsCached implements CacheLoader<Long, SpaceSettingsCreationJson>
    {

        @Nonnull
        @Override
        public SpaceSettingsCreationJson load(@Nonnull Long spaceId) {

            // Ordering by ID with a limit of one means the lowest-ID row wins if more than one
            // matches.
            SpaceSettings[] spaceSettings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", spaceId).order("ID ASC").limit(1));
            // Fetched before the existence check even though it is only needed when a default row
            // is created.
            SystemSettingsJson systemSettings = systemSettingsCache.getSystemSettings();

            if (spaceSettings.length > 0) {
                return ApprovalSpaceService.mapSettingsToJson(spaceSettings[0]);
            } else {

                // No settings stored for this space yet: create them from the system defaults
                return ApprovalSpaceService.mapSettingsToJson(activeObjects.executeInTransaction(() ->
                {
                    // Defaults come from the system settings at this moment. Rows created earlier
                    // are not updated when the system settings change later.
                    SpaceSettingsCreationJson defaultJson = ApprovalSpaceService.getDefaultJson(systemSettings);
                    // Creating the entity inside the transaction and mapping it afterwards lets
                    // the cached value match the stored row. Restriction is on only when the
                    // default group list is non-empty. The groups themselves are not copied into
                    // Group rows here.
                    return activeObjects.create(SpaceSettings.class,
                        new DBParam("SPACE_ID", spaceId),
                        new DBParam("ENABLED", defaultJson.isEnabled()),
                        new DBParam("OVERRIDE_SYSTEM_WORDING", defaultJson.isOverrideWording()),
                        new DBParam("PENDING_TEXT", defaultJson.getPendingText()),
                        new DBParam("APPROVED_TEXT", defaultJson.getApprovedText()),
                        new DBParam("REJECTED_TEXT", defaultJson.getRejectedText()),
                        new DBParam("EXPIRED_TEXT", defaultJson.getExpiredText()),
                        new DBParam("CREATE_APPROVAL_RESTRICTED", !defaultJson.getCreateApprovalGroups().isEmpty())
                    );
                }));
            }
        }
    }

}
