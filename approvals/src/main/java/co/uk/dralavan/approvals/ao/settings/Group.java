package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Group entity, stores one user group reference. Either relates to a SystemSettings or SpaceSettings entity in a 1..* relationship.
 */
@Table("GROUP")
@Preload
public interface Group extends Entity {

    /**
     * Related space settings
     * @return Setting
     */
    SpaceSettings getSpaceSettings();

    /**
     * Set related space setting
     * @param spaceSettings Space setting
     */
    void setSpaceSettings(SpaceSettings spaceSettings);

    /**
     * Related system settings
     * @return system setting
     */
    SystemSettings getSystemSettings();

    /**
     * Set related systems setting
     * @param systemSettings system setting
     */
    void setSystemSettings(SystemSettings systemSettings);

    /**
     * Name of group
     * @return group name
     */
    @NotNull
    String getName();

    /**
     * Set name of group
     * @param name group name
     */
    void setName(String name);
}
