package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.service.enumerator.LicenseType;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("approvalLicenseService")
public class ApprovalLicenseService {

    private static final Logger logger = LoggerFactory.getLogger(ApprovalLicenseService.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @ComponentImport
    private final LicenseService licenseService;

    @Inject
    public ApprovalLicenseService(
            final PluginLicenseManager pluginLicenseManager,
            final LicenseService licenseService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
    }

    /**
     * Parses the build timestamp with the pattern stored beside it in the same properties file, so
     * the two must change together.
     */
    private DateTime getReleaseDate() throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream("properties-from-pom.properties");
        Properties properties = new Properties();
        properties.load(is);
        String releaseDate = properties.getProperty("timestamp");
        String timestampFormat = properties.getProperty("maven.build.timestamp.format");
        return DateTimeFormat.forPattern(timestampFormat).parseDateTime(releaseDate);
    }

    boolean validateExpiredLicense(PluginLicense license) {
        // Evaluation and Data Center licenses never keep working after expiry.
        if(license.isEvaluation() || license.isDataCenter()) {
            return false;
        } else {
            try {
                DateTime licenseExpiryDate = license.getMaintenanceExpiryDate().get();
                DateTime pluginReleaseDate = this.getReleaseDate();
                // The comparison is strict, so a build stamped at the exact expiry instant does
                // not qualify.
                return pluginReleaseDate.isBefore(licenseExpiryDate);
            } catch (IOException e) {
                logger.error("Failed to get release date", e);
                // An unreadable release date denies post-expiry use rather than granting it.
                return false;
            }
        }
    }

    public LicenseType getLicense() {
        if(!pluginLicenseManager.getLicense().isDefined()) {
            return LicenseType.NO_LICENSE;
        } else {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            final boolean isConfluenceDCLicensed = licenseService.isLicensedForDataCenter();
            final boolean isPluginDCLicensed = pluginLicense.isDataCenter();

            if(pluginLicense.getError().isDefined()) {
                // An expired license still counts as full only when neither Confluence nor the
                // plugin is Data Center, maintenance has lapsed, and this build was released
                // before maintenance ended. Any other error gives no license.
                if(pluginLicense.getError().get().equals(LicenseError.EXPIRED) && !isConfluenceDCLicensed && !isPluginDCLicensed && pluginLicense.isMaintenanceExpired() && this.validateExpiredLicense(pluginLicense)) {
                    return LicenseType.FULL_LICENSE;
                } else {
                    return LicenseType.NO_LICENSE;
                }
            } else {
                // A Data Center mismatch in either direction denies the license even when it is
                // otherwise valid.
                if(isConfluenceDCLicensed != isPluginDCLicensed || !pluginLicense.isValid()) {
                    return LicenseType.NO_LICENSE;
                }

                return pluginLicense.isEvaluation() ? LicenseType.EVAL_LICENSE : LicenseType.FULL_LICENSE;
            }
        }
    }
}
