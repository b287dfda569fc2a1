/*
 * Turns a group name into the list of its member users. Member names come from GroupManager one
 * page at a time, each name is resolved through UserAccessor, and names that resolve to no user
 * are dropped. An optional limit stops the walk early, and a lookup failure is logged rather than
 * thrown, so the caller always gets a list back.
 */
package co.uk.dralavan.approvals.helper;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GroupHelper {

    @ComponentImport
    private final GroupManager groupManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    private static final Logger logger = LoggerFactory.getLogger(GroupHelper.class);

    public GroupHelper(GroupManager groupManager, UserAccessor userAccessor) {
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Returns every resolvable member, because a null limit turns off the size check.
     */
    public List<ConfluenceUser> getGroupMembers(String groupName) {
        return this.getGroupMembers(groupName, null);
    }

    /**
     * The limit is checked before each lookup, so with limit 2 and members a, b, c the call
     * returns a and b. Unresolved names don't count toward the limit. On EntityException, the
     * users already collected are returned.
     */
    public List<ConfluenceUser> getGroupMembers(String groupName, Integer limit) {
        List<ConfluenceUser> allUsers = new ArrayList<>();

        try {
            Group group = groupManager.getGroup(groupName);
            Pager<String> pager = groupManager.getMemberNames(group);

            // Whether this page is the last is read before moving on, so the last page is read too.
            boolean lastPage;
            do {
                lastPage = pager.onLastPage();
                for (String username : pager.getCurrentPage()) {
                    // Limit # returned results
                    if (limit != null && allUsers.size() == limit)
                        return allUsers;

                    ConfluenceUser user = userAccessor.getUserByName(username);
                    if (user != null) {
                        allUsers.add(user);
                    }
                }

                pager.nextPage();
            } while (!lastPage);

        } catch (EntityException e) {
            logger.error("Failed to get group {}", groupName, e);
        }

        return allUsers;
    }
}
