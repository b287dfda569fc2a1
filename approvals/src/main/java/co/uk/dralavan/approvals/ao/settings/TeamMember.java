package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Team member entity
 */
@Table("TEAM_MEMBER")
@Preload
public interface TeamMember extends Entity {

    /**
     * User key for the team member in the href format (e.g. user:bob )
     * @return userkey
     */
    @NotNull
    String getUserKey();

    /**
     * Set user key for the team member in the href format (e.g. user:bob )
     * @param userKey userKey
     */
    void setUserKey(String userKey);

    /**
     * The team this team member resides on
     * @return team
     */
    @NotNull
    Team getTeam();

    /**
     * Set the team for this team member
     * @param team team
     */
    void setTeam(Team team);
}
