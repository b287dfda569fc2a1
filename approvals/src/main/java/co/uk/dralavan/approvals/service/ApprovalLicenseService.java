/*
 * Works out which license state the app runs under, as one LicenseType, from the app license held
 * by UPM and from whether Confluence itself is licensed for Data Center. A lapsed license that is
 * neither Data Center nor evaluation still counts as full when the running build's release
 * timestamp falls before the license's maintenance expiry. That timestamp is read from a bundled
 * properties file.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.service.enumerator.LicenseType;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("approvalLicenseService")
public class ApprovalLicenseService {

    private final static Logger logger = LoggerFactory.getLogger(ApprovalLicenseService.class);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport private final LicenseService licenseService;


    @Inject
    public ApprovalLicenseService(PluginLicenseManager pluginLicenseManager, LicenseService licenseService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
    }


    /**
     * Reads the build timestamp and its pattern from properties-from-pom.properties on the class
     * path and parses the timestamp in UTC; a read failure is thrown to the caller as IOException.
     */
    private ZonedDateTime getReleaseDate() throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream("properties-from-pom.properties");
        Properties properties = new Properties();
        properties.load(is);
        String releaseDate = properties.getProperty("timestamp");
        String timestampFormat = properties.getProperty("maven.build.timestamp.format");
        return ZonedDateTime.parse(releaseDate, DateTimeFormatter.ofPattern(timestampFormat).withZone(ZoneId.of("UTC")));
    }

    /**
     * Returns true only for a non-evaluation, non-Data-Center license whose maintenance ended
     * after this build was released: a build released before the maintenance end passes, one
     * released after it does not.
     */
    boolean validateExpiredLicense(PluginLicense license) {

        if (license.isEvaluation() || license.isDataCenter())
            return false;

        try {

            ZonedDateTime licenseExpiryDate = license.getMaintenanceExpiryZonedDate().get();
            ZonedDateTime pluginReleaseDate = getReleaseDate();
            return pluginReleaseDate.isBefore(licenseExpiryDate);

        } catch (IOException e) {
            logger.error("Failed to get release date: ", e);
            return false;
        }

    }

    /**
     * Checks run in order: no license, then any UPM error, then Data Center agreement and
     * validity; only the last step can yield an evaluation result.
     */
    public LicenseType getLicense() {

        if (!this.pluginLicenseManager.getLicense().isDefined()) {
            logger.warn("Failed to get license as it is undefined");
            return LicenseType.NO_LICENSE;
        }

        PluginLicense pluginLicense = this.pluginLicenseManager.getLicense().get();
        boolean isConfluenceDCLicensed = this.licenseService.isLicensedForDataCenter();
        boolean isPluginDCLicensed = pluginLicense.isDataCenter();

        // Any error other than the covered expired case below gives NO_LICENSE.
        if (pluginLicense.getError().isDefined()) {

            // If the error is expired, then Confluence & Plugin DC licenses need to be false
            if (pluginLicense.getError().get().equals(LicenseError.EXPIRED)
                    && !isConfluenceDCLicensed && !isPluginDCLicensed
                    && pluginLicense.isMaintenanceExpired()
                    && this.validateExpiredLicense(pluginLicense)) {
                return LicenseType.FULL_LICENSE;
            }

            logger.warn("Failed to get license as there was an error, identified by the Universal Plugin Manager (UPM), when getting the license: ", pluginLicense.getError());
            return LicenseType.NO_LICENSE;

        }

        // The Confluence and app Data Center flags must match, both true or both false; a Data
        // Center Confluence with a non-Data-Center app license, for example, gives NO_LICENSE even
        // when the license is otherwise valid.
        if (isConfluenceDCLicensed == isPluginDCLicensed && pluginLicense.isValid()) {
            return pluginLicense.isEvaluation() ? LicenseType.EVAL_LICENSE : LicenseType.FULL_LICENSE;
        }

        logger.warn("Failed to get license as the license provided is not a valid license");
        return LicenseType.NO_LICENSE;

    }

}
