/*
 * Stand-in for the Confluence host's licensing, written from the plugin's calls: no plugin licence
 * is ever installed, and the host is not licensed for Data Center. Nothing here offers a way round that.
 */
package standin;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class Licensing implements PluginLicenseManager, LicenseService {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    public boolean isLicensedForDataCenter() {
        return false;
    }
}
