package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Team Entity
 */
@Table("TEAM")
@Preload
public interface Team extends Entity {

    /**
     * Name of the team
     * @return team name
     */
    @NotNull
    String getName();

    /**
     * Set name of the team
     * @param name team name
     */
    void setName(String name);

    /**
     * Description of the team
     * @return team description
     */
    @NotNull
    String getDescription();

    /**
     * Set Team description
     * @param description team description
     */
    void setDescription(String description);

    /**
     * Space settings this team resides on
     * @return space settings
     */
    @NotNull
    SpaceSettings getSpaceSettings();

    /**
     * Set Space setting for this team
     * @param spaceSettings space settings
     */
    void setSpaceSettings(SpaceSettings spaceSettings);

    /**
     * Team members of the team
     * @return array of team members
     */
    @OneToMany(reverse = "getTeam")
    TeamMember[] getTeamMembers();
}
