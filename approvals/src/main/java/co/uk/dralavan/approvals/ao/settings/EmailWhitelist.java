package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Email whitelist for individuals that are unimpeded by group restrictions on viewing emails.
 */
@Table("WHITELIST")
@Preload
public interface EmailWhitelist extends Entity {

    /**
     * Username of the individual
     * @return username
     */
    @NotNull
    String getUsername();

    /**
     * Set the username of the individual
     * @param username username
     */
    void setUsername(String username);
}
