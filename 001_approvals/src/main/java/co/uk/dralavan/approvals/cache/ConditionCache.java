package co.uk.dralavan.approvals.cache;

import co.uk.dralavan.approvals.service.ApprovalLicenseService;
import co.uk.dralavan.approvals.service.ApprovalSpaceService;
import co.uk.dralavan.approvals.service.ApprovalSystemService;
import co.uk.dralavan.approvals.service.enumerator.LicenseType;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Holds Boolean feature conditions in node-local caches. Each entry expires 30 minutes after its
 * last access, and loaders read through the settings and license services.
 */
@Named("approvalCacheService")
public class ConditionCache {

    @ComponentImport
    private final CacheManager cacheManager;
    private final ApprovalSystemService approvalSystemService;
    private final ApprovalSpaceService approvalSpaceService;
    private ApprovalLicenseService approvalLicenseService;

    private final Cache<String, Boolean> spaceCache;
    private final Cache<String, Boolean> systemCache;
    private final Cache<String, Boolean> licenseCache;
    private final Cache<String, Boolean> globallyControlledCache;

    @Inject
    public ConditionCache(CacheManager cacheManager, ApprovalSpaceService approvalSpaceService, ApprovalSystemService approvalSystemService, ApprovalLicenseService approvalLicenseService) {
        // Only the single key "SYSTEM" is ever used, so five entries are more than enough.
        this.systemCache = cacheManager.getCache(ConditionCache.class.getName() + ".systemCache",
                new ConditionCache.SystemCache(),
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(5)
                        .build());

        this.approvalLicenseService = approvalLicenseService;
        this.licenseCache = cacheManager.getCache(ConditionCache.class.getName() + "licenseCache",
                new ConditionCache.LicenseCache(),
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(5)
                        .build());

        this.spaceCache = cacheManager.getCache(ConditionCache.class.getName() + ".spaceCache",
                new ConditionCache.SpaceCache(),
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(100)
                        .build());

        this.globallyControlledCache = cacheManager.getCache(ConditionCache.class.getName() + ".globallyControlledCache",
                new GloballyControlledCache(),
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .maxEntries(5)
                        .build());

        this.cacheManager = cacheManager;
        this.approvalSpaceService = approvalSpaceService;
        this.approvalSystemService = approvalSystemService;
    }

    /**
     * Only the space and system caches are cleared here. The license and global-control caches
     * refresh only when they expire.
     */
    public void invalidateCaches() {
        this.spaceCache.removeAll();
        this.systemCache.removeAll();
    }

    /**
     * Any failure while loading is reported as false, as is every other getter here.
     */
    public boolean isGloballyControlled() {
        try {
            return globallyControlledCache.get("SYSTEM");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isEnabled() {
        try
        {
            return systemCache.get("SYSTEM");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keys are upper-cased so "ds" and "DS" share one entry. A null key throws inside the try and
     * so reads as false.
     */
    public boolean isEnabled(String spaceKey) {
        try {
            return spaceCache.get(spaceKey.toUpperCase());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLicensed() {
        try {
            return licenseCache.get("LICENSE");
        } catch (Exception e) {
            return false;
        }
    }

    private class SpaceCache implements CacheLoader<String, Boolean>
    {
        @Nonnull
        @Override
        public Boolean load(@Nonnull final String spaceKey)
        {
            // Under global control, every space follows the system enabled flag. That value stays
            // cached per space key until the caches are invalidated.
            if (approvalSystemService.getSettings().getGloballyControlled()) {
                return approvalSystemService.getSettings().getEnabled();
            } else {
                // The user is read at load time, but the entry is shared by every user. A
                // permission failure for whoever triggered the load therefore caches false for
                // everyone for up to 30 minutes.
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                try {
                    return approvalSpaceService.getSettings(spaceKey, user).isEnabled();
                } catch (NoSpacePermissionException | InvalidJsonException e) {
                    return false;
                }
            }
        }
    }

    private class SystemCache implements CacheLoader<String, Boolean>
    {
        @Nonnull
        @Override
        public Boolean load(@Nonnull final String systemKey)
        {
            return approvalSystemService.getSettings().getEnabled();
        }
    }

    private class GloballyControlledCache implements CacheLoader<String, Boolean>
    {
        @Nonnull
        @Override
        public Boolean load(@Nonnull final String systemKey)
        {
            return approvalSystemService.getSettings().getGloballyControlled();
        }
    }

    private class LicenseCache implements CacheLoader<String, Boolean>
    {
        @Nonnull
        @Override
        public Boolean load(@Nonnull final String licenseKey)
        {
            // Any license type other than NO_LICENSE counts as licensed.
            return approvalLicenseService.getLicense() != LicenseType.NO_LICENSE;
        }
    }

}
