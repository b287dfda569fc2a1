/*
 * Serves the system-wide approval settings from a cache holding one entry under the key "SYSTEM".
 * The entry is stored as JAXB XML text and unmarshalled into a fresh SystemSettingsJson on every
 * read. On a miss, the loader maps the lowest-ID settings row, or falls back to default settings
 * when the table is empty.
 */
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

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import net.java.ao.Query;

@Named("systemSettingsCacheService")
public class SystemSettingsCache {

	@ComponentImport private final CacheManager cacheManager;
	private final Cache<String, String> systemSettingsCache;
	private final ActiveObjects activeObjects;

	@Inject
	public SystemSettingsCache(CacheManager cacheManager, ActiveObjects activeObjects){
		this.cacheManager = cacheManager;
		// Unlike the other caches here, this one is not built with local(), so its scope is
		// whatever the CacheManager gives by default.
		this.systemSettingsCache = cacheManager.getCache(SystemSettingsCache.class.getName() + ".systemCache", new SystemSettingsCached(), new CacheSettingsBuilder().expireAfterAccess(30, TimeUnit.MINUTES).maxEntries(100).build());
		this.activeObjects = activeObjects;
	}

	public SystemSettingsJson getSystemSettings(){
		return JAXB.unmarshal(new StringReader(systemSettingsCache.get("SYSTEM")), SystemSettingsJson.class);
	}

	public void invalidateCaches(){
		systemSettingsCache.removeAll();
	}

	private class SystemSettingsCached implements CacheLoader<String, String>{

		public String load(@Nonnull String systemKey){
			SystemSettings[] settings = activeObjects.find(SystemSettings.class, Query.select().order("ID ASC").limit(1));

			SystemSettingsJson settingsJson;
			// Defaults are returned without being saved, so an empty table keeps producing
			// defaults on each load until a row exists.
			if(settings.length < 1){
				settingsJson = ApprovalSystemService.getDefaultJson();
			} else {
				settingsJson = ApprovalSystemService.mapSettingsToJson(settings[0]);
			}

			final StringWriter sw = new StringWriter();
			JAXB.marshal(settingsJson, sw);

			return sw.toString();
		}

	}

}
