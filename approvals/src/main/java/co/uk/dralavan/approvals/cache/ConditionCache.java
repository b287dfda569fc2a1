/*
 * Answers the yes/no questions that page conditions ask from four node-local caches whose entries
 * expire 30 minutes after last access. The questions are whether approvals are on system-wide or
 * for a space, whether the system setting overrides spaces, and whether a licence is present. Each
 * getter reads a fixed or upper-cased key, and the cache runs the matching inner loader on a miss.
 * Any exception from a load becomes false. The loaders read the system, space and licence services
 * through the enclosing instance's fields.
 */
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

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

@Named("approvalCacheService")
public class ConditionCache {

	@ComponentImport private final CacheManager cacheManager;
	private final ApprovalSystemService approvalSystemService;
	private final ApprovalSpaceService approvalSpaceService;
	private ApprovalLicenseService approvalLicenseService;

	private final Cache<String, Boolean> spaceCache;
	private final Cache<String, Boolean> systemCache;
	private final Cache<String, Boolean> licenseCache;
	private final Cache<String, Boolean> globallyControlledCache;

	/**
	 * Each cache is named after this class and given the inner loader that fills it; loaders run
	 * only on later lookups, after every service field below has been set.
	 */
	@Inject
	public ConditionCache(final CacheManager cacheManager, final ApprovalSpaceService approvalSpaceService, final ApprovalSystemService approvalSystemService, final ApprovalLicenseService approvalLicenseService){
		this.systemCache = cacheManager.getCache(ConditionCache.class.getName() + ".systemCache", new SystemCache(), new CacheSettingsBuilder().local().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(5).build());
		this.approvalLicenseService = approvalLicenseService;
		this.licenseCache = cacheManager.getCache(ConditionCache.class.getName() + "licenseCache", new LicenseCache(), new CacheSettingsBuilder().local().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(5).build());
		this.spaceCache = cacheManager.getCache(ConditionCache.class.getName() + ".spaceCache", new SpaceCache(), new CacheSettingsBuilder().local().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(100).build());
		this.globallyControlledCache = cacheManager.getCache(ConditionCache.class.getName() + ".globallyControlledCache", new GloballyControlledCache(), new CacheSettingsBuilder().local().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(5).build());
		this.cacheManager = cacheManager;
		this.approvalSpaceService = approvalSpaceService;
		this.approvalSystemService = approvalSystemService;
	}

	/**
	 * Clears only the space and system-enabled entries, so the next lookups reload from current
	 * settings. Space entries must go too, because under global control a space's answer is the
	 * system flag. Licence and globally-controlled entries wait for their 30-minute expiry.
	 */
	public void invalidateCaches(){
		spaceCache.removeAll();
		systemCache.removeAll();
	}

	/**
	 * Returns false both when the setting is off and when the load fails, so a caller cannot tell
	 * the two apart.
	 */
	public boolean isGloballyControlled(){
		try{
			return globallyControlledCache.get("SYSTEM");
		} catch (Exception ignored) {
			return false;
		}
	}

	public boolean isEnabled(){
		try{
			return systemCache.get("SYSTEM");
		} catch (Exception ignored){
			return false;
		}
	}

	/**
	 * Upper-casing makes "ds" and "DS" share one entry; a null key throws at toUpperCase and, like
	 * a failed load, yields false.
	 */
	public boolean isEnabled(String spaceKey){
		try {
			return spaceCache.get(spaceKey.toUpperCase());
		} catch (Exception ignored){
			return false;
		}
	}

	public boolean isLicensed(){
		try {
			return licenseCache.get("LICENSE");
		}catch (Exception ignored){
			return false;
		}
	}

	/**
	 * Loads one space's enabled flag; when the system settings are globally controlled, the system
	 * enabled flag is returned for every space without reading space settings.
	 */
	private class SpaceCache implements CacheLoader<String, Boolean>{
		public Boolean load(@Nonnull String spaceKey){
			if (approvalSystemService.getSettings().getGloballyControlled()){
				return approvalSystemService.getSettings().getEnabled();
			}

			// The entry is keyed by space only, so a user who may not view the space stores
			// nothing: the failed load reads as false for that user alone.
			ConfluenceUser user = AuthenticatedUserThreadLocal.get();

			try {
				return approvalSpaceService.getSettings(spaceKey, user).isEnabled();
			} catch(NoSpacePermissionException | InvalidJsonException exception){
				// load cannot throw checked exceptions, so they are wrapped, and isEnabled(String)
				// catches the wrapper and answers false.
				throw new IllegalStateException(exception);
			}
		}
	}

	private class SystemCache implements CacheLoader<String, Boolean>{
		public Boolean load(@Nonnull String systemKey){
			return approvalSystemService.getSettings().getEnabled();
		}
	}

	private class GloballyControlledCache implements CacheLoader<String, Boolean>{
		public Boolean load(@Nonnull String systemKey){
			return approvalSystemService.getSettings().getGloballyControlled();
		}
	}

	/**
	 * Any licence type other than NO_LICENSE counts as licensed.
	 */
	private class LicenseCache implements CacheLoader<String, Boolean>{
		public Boolean load(@Nonnull String licenseKey){
			return approvalLicenseService.getLicense() != LicenseType.NO_LICENSE;
		}
	}

}
