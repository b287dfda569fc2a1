/*
 * Serves each space's approval settings from a node-local cache keyed by space id. The first time
 * a space without settings is read, a default settings row is created and stored in the database.
 * The cache holds the settings as JAXB XML text, and getSpaceSettings unmarshals that text on
 * every call, so each caller gets its own object and changing it leaves the cached copy untouched.
 * Defaults for a new row come from SystemSettingsCache.
 */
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

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("spaceSettingsCacheService")
public class SpaceSettingsCache {

	@ComponentImport private final CacheManager cacheManager;
	private final Cache<Long, String> spaceSettingsCache;
	private final ActiveObjects activeObjects;
	private final SystemSettingsCache systemSettingsCache;

	@Inject
	public SpaceSettingsCache(CacheManager cacheManager, ActiveObjects activeObjects, SystemSettingsCache systemSettingsCache){
		this.cacheManager = cacheManager;
		this.spaceSettingsCache = cacheManager.getCache(SpaceSettingsCache.class.getName() + ".spaceCache", new SpaceSettingsCached(), new CacheSettingsBuilder().local().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(100).build());
		this.activeObjects = activeObjects;
		this.systemSettingsCache = systemSettingsCache;
	}

	/**
	 * A miss runs SpaceSettingsCached.load, which may write a new row to the database.
	 */
	public SpaceSettingsCreationJson getSpaceSettings(Long spaceId){
		return JAXB.unmarshal(new StringReader(spaceSettingsCache.get(spaceId)), SpaceSettingsCreationJson.class);
	}

	/**
	 * Drops every space entry; rows already created stay in the database and are re-read on the
	 * next lookup.
	 */
	public void invalidateCaches(){
		spaceSettingsCache.removeAll();
	}

	private class SpaceSettingsCached implements CacheLoader<Long, String>{

		public String load(@Nonnull Long spaceId){
			// If a space has several rows, only the one with the lowest ID counts.
			SpaceSettings[] spaceSettings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", spaceId).order("ID ASC").limit(1));
			final SystemSettingsJson systemSettings = systemSettingsCache.getSystemSettings();

			final SpaceSettingsCreationJson spaceSettingsJson;
			if(spaceSettings.length > 0){
				spaceSettingsJson = ApprovalSpaceService.mapSettingsToJson(spaceSettings[0]);
			}else{
				// The default row is written in a transaction and then mapped back from the stored
				// entity, so the cached text matches what was persisted.
				final SpaceSettings newSettings = activeObjects.executeInTransaction(() -> {
					final SpaceSettingsCreationJson defaultJson = ApprovalSpaceService.getDefaultJson(systemSettings);
					// CREATE_APPROVAL_RESTRICTED is derived rather than copied: a default with
					// groups ["approvers"] gives true, and an empty group list gives false.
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
				});

				spaceSettingsJson = ApprovalSpaceService.mapSettingsToJson(newSettings);
			}

			final StringWriter sw = new StringWriter();
			JAXB.marshal(spaceSettingsJson, sw);

			return sw.toString();
		}

	}

}
