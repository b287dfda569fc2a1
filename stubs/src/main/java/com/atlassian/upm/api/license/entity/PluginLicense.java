/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;

public interface PluginLicense {
    boolean isEvaluation();

    boolean isDataCenter();

    boolean isValid();

    boolean isMaintenanceExpired();

    Option<ZonedDateTime> getMaintenanceExpiryZonedDate();

    Option<LicenseError> getError();
}
