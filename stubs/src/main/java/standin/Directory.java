/*
 * Stand-in for the Confluence host, written from the plugin's calls: users, groups, spaces and their permissions, read from the seed
 * file. Pages carry no restrictions of their own, so content-level checks pass for every page and
 * only the space's permissions limit who sees it.
 */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ProfilePictureInfo;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Directory implements UserAccessor, GroupManager, SpaceManager, SpacePermissionManager, PermissionManager, ContentPermissionManager {

    public static final String ADMINISTRATORS = "confluence-administrators";

    /** The seed file's shape. */
    public static class Seed {
        public List<String> groups = new ArrayList<>();
        public List<SeedUser> users = new ArrayList<>();
        public List<SeedSpace> spaces = new ArrayList<>();
    }

    public static class SeedUser {
        public String name;
        public String key;
        public String fullName;
        public String password;
        public List<String> groups = new ArrayList<>();
    }

    public static class SeedSpace {
        public long id;
        public String key;
        public String name;
        public Map<String, List<String>> permissions = Map.of();
    }

    public static final class User implements ConfluenceUser {
        private final SeedUser seed;

        User(SeedUser seed) {
            this.seed = seed;
        }

        public UserKey getKey() {
            return new UserKey(seed.key);
        }

        public String getName() {
            return seed.name;
        }

        public String getFullName() {
            return seed.fullName;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).seed.key.equals(seed.key);
        }

        @Override
        public int hashCode() {
            return seed.key.hashCode();
        }
    }

    private record NamedGroup(String getName) implements Group {
    }

    private final Seed seed;
    private final Map<String, User> usersByName = new ConcurrentHashMap<>();
    private final Map<String, User> usersByKey = new ConcurrentHashMap<>();
    private final Map<String, SeedSpace> spaceSeeds = new ConcurrentHashMap<>();
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public Directory(InputStream seedJson) throws IOException {
        seed = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(seedJson, Seed.class);
        for (SeedUser user : seed.users) {
            usersByName.put(user.name, new User(user));
            usersByKey.put(user.key, usersByName.get(user.name));
        }
        for (SeedSpace space : seed.spaces) {
            spaceSeeds.put(space.key, space);
            spaces.put(space.key, new Space(space.id, space.key, space.name));
        }
    }

    /** The user whose name and password match, else null. */
    public ConfluenceUser authenticate(String name, String password) {
        User user = usersByName.get(name);
        return user != null && user.seed.password.equals(password) ? user : null;
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : usersByKey.get(key.getStringValue());
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : usersByName.get(name);
    }

    public ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        // Every user gets the same default picture path, and the argument is ignored; Confluence
        // returns the given user's own profile picture when one is set.
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
    }

    public List<String> getGroupNames(ConfluenceUser user) {
        User found = usersByKey.get(user.getKey().getStringValue());
        return found == null ? List.of() : List.copyOf(found.seed.groups);
    }

    public Group getGroup(String name) {
        return seed.groups.contains(name) ? new NamedGroup(name) : null;
    }

    public Pager<String> getMemberNames(Group group) throws EntityException {
        if (group == null || !seed.groups.contains(group.getName())) {
            throw new EntityException("No such group");
        }
        List<String> names = seed.users.stream().filter(user -> user.groups.contains(group.getName())).map(user -> user.name).toList();
        // Pages of two names, so a group's members span pages as a large group's do.
        return new Pager<>() {
            private int start;

            public List<String> getCurrentPage() {
                return names.subList(Math.min(start, names.size()), Math.min(start + 2, names.size()));
            }

            public void nextPage() {
                start += 2;
            }

            public boolean onLastPage() {
                return start + 2 >= names.size();
            }
        };
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public Space getSpace(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }

    /** Removes the space; the caller fires the event. */
    public Space removeSpace(String key) {
        spaceSeeds.remove(key);
        return spaces.remove(key);
    }

    public boolean hasPermission(String permission, Space space, ConfluenceUser user) {
        SeedSpace spaceSeed = space == null ? null : spaceSeeds.get(space.getKey());
        // A null user is refused every permission here, whereas Confluence can grant space
        // permissions to anonymous users.
        if (user == null || spaceSeed == null) {
            return false;
        }
        List<String> groups = getGroupNames(user);
        return spaceSeed.permissions.getOrDefault(permission, List.of()).stream().anyMatch(entry ->
                entry.equals("user:" + user.getName()) || (entry.startsWith("group:") && groups.contains(entry.substring(6))));
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return user != null && getGroupNames(user).contains(ADMINISTRATORS);
    }

    public boolean hasContentLevelPermission(ConfluenceUser user, String permission, ContentEntityObject content) {
        // User and permission are ignored: any AbstractPage passes for anyone and all other
        // content fails, whereas Confluence checks the user against that content's own
        // restrictions.
        return content instanceof AbstractPage;
    }
}
