/*
 * Drives the settings REST resource over HTTP as the seed users, and anonymously through a null
 * user. It covers system and space settings, the consolidated view, teams, notification resets,
 * maintenance, statistics and migration of old page-approval data. Settings are shared across the
 * host, so restoreSettings writes system and DS settings back after each test, and the team tests
 * remove the teams they create. The settings and approval paths go through rest, while /host paths
 * such as notifications, page properties, space values and services go through call. Notification
 * and statistics checks mostly compare against counts read beforehand rather than absolute
 * numbers.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The settings REST resource, driven over HTTP as the seed users. */
class SettingsRestTest extends HostTestSupport {

    /** A JSON object from name/value pairs; values may be null. */
    private static Map<String, Object> obj(Object... pairs) {
        // A LinkedHashMap is used because Map.of rejects null values, which the keep-old-value
        // tests must send. Pairs alternate a String name and a value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads each array element as text so that group and member lists compare directly with
     * List.of.
     */
    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        array.forEach(node -> out.add(node.asText()));
        return out;
    }

    private static JsonNode system() {
        // alice is not an admin; reading system settings needs only a signed-in user, as
        // readSystemSettings shows.
        return rest("alice", "GET", "/settings/system", null).json();
    }

    private static JsonNode space(String user, String key) {
        // The key is put into the query string as given; the seed keys need no encoding.
        return rest(user, "GET", "/settings/space?key=" + key, null).json();
    }

    private static JsonNode stats() {
        // Statistics are read as admin, because bob is refused with 401.
        return rest("admin", "GET", "/settings/statistics", null).json();
    }

    private static int notifications(String user) {
        // Counts the entries in the host's notification list for the user.
        return call(user, "GET", "/host/notifications", null).json().size();
    }

    private static String approvalMacro(String macroId, String uuid, String approvers) {
        // The title is derived from the uuid and the quorum is 1, so a single approver decides the
        // approval.
        return macro(macroId, Map.of("uuid", uuid, "title", "T-" + uuid, "approvers", approvers, "quorumSize", "1"));
    }

    /** Settings are global to the host: every test leaves system and DS settings at their defaults. */
    @AfterEach
    void restoreSettings() {
        // Updates merge into the stored settings, so every system field is given explicitly,
        // including an empty group list. Otherwise a value a test changed would survive into the
        // next test.
        assertEquals(200, rest("admin", "POST", "/settings/system", obj("globallyControlled", false, "defaultEnabled", true,
                "enabled", true, "pendingText", "Pending", "approvedText", "Approved", "rejectedText", "Rejected",
                "expiredText", "Expired", "createApprovalGroups", List.of(), "notificationsInApp", true, "notificationsEmail", true)).status());
        // DS is restored as alice, who may change DS settings. Teams are not touched here, so the
        // team tests delete their own.
        assertEquals(200, rest("alice", "POST", "/settings/space?key=DS", obj("enabled", true, "override", false,
                "pendingText", "Pending", "approvedText", "Approved", "rejectedText", "Rejected", "expiredText", "Expired",
                "createApprovalGroups", List.of())).status());
    }

    // ---- one test per endpoint ----

    @Test
    void readSystemSettings() {
        Answer answer = rest("carol", "GET", "/settings/system", null);
        assertEquals(200, answer.status());
        assertEquals("Approved", answer.json().get("approvedText").asText());
        assertTrue(answer.json().get("enabled").asBoolean());
        // A null user sends no credentials, and even reading is refused.
        assertEquals(401, rest(null, "GET", "/settings/system", null).status());
    }

    @Test
    void updateSystemSettingsAsAdminOnly() {
        // no-such-group is not a known group, so it is dropped from both the stored settings and
        // the answer.
        Answer answer = rest("admin", "POST", "/settings/system", obj("approvedText", "Signed off", "notificationsEmail", false,
                "createApprovalGroups", List.of("approvers", "no-such-group")));
        assertEquals(200, answer.status());
        assertEquals("Signed off", system().get("approvedText").asText());
        assertFalse(system().get("notificationsEmail").asBoolean());
        assertEquals(List.of("approvers"), texts(system().get("createApprovalGroups")));

        // The refused update must leave the stored text unchanged, as the next line checks.
        assertEquals(401, rest("alice", "POST", "/settings/system", obj("approvedText", "By alice")).status());
        assertEquals("Signed off", system().get("approvedText").asText());
        // The answer is the settings as stored, unknown groups dropped.
        assertEquals("Signed off", answer.json().get("approvedText").asText());
        assertEquals(List.of("approvers"), texts(answer.json().get("createApprovalGroups")));
    }

    @Test
    void readSpaceSettings() {
        // The lower-case key still resolves to DS, and the reported spaceId matches the
        // consolidated view's.
        Answer answer = rest("carol", "GET", "/settings/space?key=ds", null);
        assertEquals(200, answer.status());
        assertEquals(1001, answer.json().get("spaceId").asLong());
        assertTrue(answer.json().get("enabled").asBoolean());
        assertEquals("Pending", answer.json().get("pendingText").asText());
        // Without a key parameter the request is malformed, which gives 400 rather than 404.
        assertEquals(400, rest("carol", "GET", "/settings/space", null).status());
    }

    @Test
    void consolidatedSettingsWithPermissionFlag() {
        Answer answer = rest("carol", "GET", "/settings/consolidated?key=DS", null);
        assertEquals(200, answer.status());
        assertEquals(1001, answer.json().get("spaceId").asLong());
        assertTrue(answer.json().get("enabled").asBoolean());
        // With no create groups set on the space or the system, any viewer has permission.
        assertTrue(answer.json().get("permission").asBoolean());

        // Space groups restrict who may create approvals: carol is not in "approvers", bob is.
        rest("alice", "POST", "/settings/space?key=DS", obj("createApprovalGroups", List.of("approvers")));
        assertFalse(rest("carol", "GET", "/settings/consolidated?key=DS", null).json().get("permission").asBoolean());
        JsonNode bobs = rest("bob", "GET", "/settings/consolidated?key=DS", null).json();
        assertTrue(bobs.get("permission").asBoolean());
        assertEquals(List.of("approvers"), texts(bobs.get("createApprovalGroups")));
    }

    @Test
    void updateSpaceSettings() {
        // Only pendingText and override are sent; the other space fields keep their stored values.
        Answer answer = rest("alice", "POST", "/settings/space?key=DS", obj("pendingText", "Waiting", "override", true));
        assertEquals(200, answer.status());
        assertEquals("Waiting", answer.json().get("pendingText").asText());
        assertEquals("Waiting", space("carol", "DS").get("pendingText").asText());
        assertTrue(space("carol", "DS").get("override").asBoolean());
        // The answer is the settings as stored, the new groups included.
        Answer groups = rest("alice", "POST", "/settings/space?key=DS", obj("createApprovalGroups", List.of("reviewers")));
        assertEquals(List.of("reviewers"), texts(space("carol", "DS").get("createApprovalGroups")));
        assertEquals(List.of("reviewers"), texts(groups.json().get("createApprovalGroups")));
    }

    @Test
    void createAndUpdateTeam() {
        // key-nobody is not a known user, so the stored team keeps only key-bob.
        JsonNode created = rest("alice", "POST", "/settings/team?key=DS",
                obj("name", "Reviewers", "description", "First", "members", List.of("key-bob", "key-nobody"))).json();
        // Taking the first team assumes DS has no other teams, which the cleanup in each team test
        // preserves.
        JsonNode team = created.get("teams").get(0);
        assertEquals("Reviewers", team.get("name").asText());
        assertEquals(List.of("key-bob"), texts(team.get("members")));
        int id = team.get("id").asInt();
        // The team outlives restoreSettings, so the finally block deletes it even when an
        // assertion fails.
        try {
            Answer updated = rest("alice", "POST", "/settings/team?key=DS",
                    obj("id", id, "name", "Checkers", "description", "Second", "members", List.of("key-carol")));
            assertEquals(200, updated.status());
            JsonNode stored = space("carol", "DS").get("teams").get(0);
            assertEquals(id, stored.get("id").asInt());
            assertEquals("Checkers", stored.get("name").asText());
            assertEquals("Second", stored.get("description").asText());
            assertEquals(List.of("key-carol"), texts(stored.get("members")));
        } finally {
            rest("alice", "DELETE", "/settings/team?id=" + id, null);
        }
    }

    @Test
    void deleteTeam() {
        int id = rest("alice", "POST", "/settings/team?key=DS", obj("name", "Gone", "description", "D", "members", List.of("key-bob")))
                .json().get("teams").get(0).get("id").asInt();
        assertEquals(401, rest("bob", "DELETE", "/settings/team?id=" + id, null).status());
        assertEquals(1, space("bob", "DS").get("teams").size());
        assertEquals(200, rest("alice", "DELETE", "/settings/team?id=" + id, null).status());
        assertEquals(0, space("bob", "DS").get("teams").size());
        // Deleting the same id again answers 500, unlike the 404 given when updating an unknown
        // id.
        assertEquals(500, rest("alice", "DELETE", "/settings/team?id=" + id, null).status());
    }

    @Test
    void resetMyNotificationsClearsOnlyTheCallers() {
        int bob = notifications("bob");
        int carol = notifications("carol");
        // Creating a page with the macro adds one notification for each approver.
        createPage("alice", "DS", "Reset mine", approvalMacro("m-14", "u-14", "[\"key-bob\",\"key-carol\"]"));
        assertEquals(bob + 1, notifications("bob"));
        assertEquals(carol + 1, notifications("carol"));

        assertEquals(200, rest("bob", "POST", "/settings/reset-my-notifications", null).status());
        // The reset empties bob's list entirely, not just the notification added here.
        assertEquals(0, notifications("bob"));
        assertEquals(carol + 1, notifications("carol"));
    }

    @Test
    void resetAllNotificationsAsAdminOnly() {
        createPage("alice", "DS", "Reset all", approvalMacro("m-15", "u-15", "[\"key-bob\",\"key-carol\"]"));
        assertTrue(notifications("carol") > 0);
        assertEquals(401, rest("alice", "POST", "/settings/reset-all-notifications", null).status());
        assertTrue(notifications("carol") > 0);
        assertEquals(200, rest("admin", "POST", "/settings/reset-all-notifications", null).status());
        assertEquals(0, notifications("bob"));
        assertEquals(0, notifications("carol"));
    }

    @Test
    void maintenanceRemovesApprovalsOfTrashedPages() {
        long pageId = createPage("alice", "DS", "Trash me", approvalMacro("m-16", "u-16", "[\"key-bob\"]"));
        // Trashing the page alone does not change the approval total; only maintenance removes the
        // approval.
        call("alice", "POST", "/host/pages/" + pageId + "/trash", null);
        int total = stats().get("total").asInt();
        assertEquals(401, rest("alice", "POST", "/settings/maintenance", null).status());
        assertEquals(total, stats().get("total").asInt());
        assertEquals(200, rest("admin", "POST", "/settings/maintenance", null).status());
        // The refused call left the total unchanged, and the admin run removes exactly one
        // approval.
        assertEquals(total - 1, stats().get("total").asInt());
    }

    @Test
    void statisticsCountApprovals() {
        JsonNode before = stats();
        createPage("alice", "DS", "Count me", approvalMacro("m-17", "u-17", "[\"key-bob\"]"));
        JsonNode after = stats();
        assertEquals(before.get("total").asInt() + 1, after.get("total").asInt());
        // A new approval starts pending, so total, totalPending and currentPending each rise by
        // one.
        assertEquals(before.get("totalPending").asInt() + 1, after.get("totalPending").asInt());
        assertEquals(before.get("currentPending").asInt() + 1, after.get("currentPending").asInt());
        assertEquals(401, rest("bob", "GET", "/settings/statistics", null).status());
    }

    @Test
    void migrateOldPageApprovalMacro() {
        // The old macro lists bob and an unknown user key, a group, and a quorum of 1.
        String body = "<p>Old</p><ac:structured-macro ac:name=\"pageapproval\" ac:macro-id=\"old-1\">"
                + "<ac:parameter ac:name=\"users\"><ri:user ri:userkey=\"key-bob\" /><ri:user ri:userkey=\"key-gone\" /></ac:parameter>"
                + "<ac:parameter ac:name=\"approvalGroup\">confluence-users</ac:parameter>"
                + "<ac:parameter ac:name=\"quorum\">1</ac:parameter></ac:structured-macro>";
        long pageId = createPage("admin", "TS", "Legacy", body);
        String prefix = "/host/pages/" + pageId + "/properties/";
        // Page properties in the old format give the quorum, an approved state, bob's approval
        // with its date and comment, and a user name with no key. All of these are set against
        // version 1.
        call("admin", "PUT", prefix + "com.saikore.pageapprovalquorum", "5");
        call("admin", "PUT", prefix + "com.saikore.pageapprovalapprovalstate%3F1", "true");
        call("admin", "PUT", prefix + "com.saikore.pageapprovalcom.saikore.pageapprovalapprovedby1", "bob");
        call("admin", "PUT", prefix + "com.saikore.pageapprovalapprovaldate&bob&1", "Mon Jan 05 10:00:00 UTC 2026");
        call("admin", "PUT", prefix + "com.saikore.pageapprovalcomment&bob&1", "Fine");
        call("admin", "PUT", prefix + "com.saikore.pageapprovalcom.saikore.pageapprovalmyUsers1", "ghost");
        // Space-level values in the old format include an expire-after term of 2 days.
        call("admin", "PUT", "/host/spaces/TS/bandana/com.saikore.pageapprovalshowmacro", "true");
        call("admin", "PUT", "/host/spaces/TS/bandana/com.saikore.pageapprovallistusers", "alice");
        call("admin", "PUT", "/host/spaces/TS/bandana/com.saikore.pageapprovalexpireafter", "2 days");

        assertEquals(401, rest("alice", "POST", "/settings/migration", null).status());
        Answer answer = rest("admin", "POST", "/settings/migration", null);
        assertEquals(200, answer.status());
        // The migration answers with the number of approvals it created, here one.
        assertEquals(1, answer.json().asInt());

        JsonNode approval = call("admin", "POST", "/host/services/ApprovalPluginComponent/getPageApproval", List.of(pageId, 1)).json();
        assertEquals("approved", approval.get("status").asText());
        assertEquals("page", approval.get("type").asText());
        // The stored quorum is 5, but the migrated approval has quorumSize 4, matching its four
        // members.
        assertEquals(4, approval.get("quorumSize").asInt());
        // The expire-after term counts from midnight of the approval day, so 10:00 on the 5th plus
        // 2 days gives 00:00 on the 7th.
        assertEquals(Instant.parse("2026-01-07T00:00:00Z").toEpochMilli(), approval.get("expiryDate").asLong());
        Map<String, String> members = new LinkedHashMap<>();
        approval.get("members").forEach(m -> members.put(m.get("userKey").asText(), m.get("status").asText()));
        assertEquals(Map.of("key-bob", "approved", "key-carol", "pending", "key-alice", "pending", "key-admin", "pending"), members,
                "unknown users are skipped; the group's members on its second page count too");

        // A rerun that deletes the old approvals replaces them instead of adding more.
        int total = stats().get("total").asInt();
        // The rerun still reports one migrated approval, and the unchanged total shows the earlier
        // one was replaced.
        assertEquals(1, rest("admin", "POST", "/settings/migration?deleteOldApprovals=true", null).json().asInt());
        assertEquals(total, stats().get("total").asInt());
    }

    // ---- the rules these endpoints rest on ----

    @Test
    void systemUpdateKeepsOldValuesForNullAndOneCharacterValues() {
        // Non-default values are set first, so keeping old values can be told apart from falling
        // back to defaults.
        rest("admin", "POST", "/settings/system", obj("createApprovalGroups", List.of("approvers"), "notificationsInApp", false));
        // null, the one-character P and the empty string all leave the stored value in place; only
        // Lapsed is applied.
        Answer answer = rest("admin", "POST", "/settings/system", obj("globallyControlled", null, "enabled", null,
                "notificationsInApp", null, "approvedText", null, "pendingText", "P", "rejectedText", "",
                "expiredText", "Lapsed", "createApprovalGroups", null));
        assertEquals(200, answer.status());
        JsonNode stored = system();
        assertEquals("Approved", stored.get("approvedText").asText());
        assertEquals("Pending", stored.get("pendingText").asText());
        assertEquals("Rejected", stored.get("rejectedText").asText());
        assertEquals("Lapsed", stored.get("expiredText").asText());
        assertFalse(stored.get("globallyControlled").asBoolean());
        assertTrue(stored.get("enabled").asBoolean());
        assertFalse(stored.get("notificationsInApp").asBoolean());
        assertEquals(List.of("approvers"), texts(stored.get("createApprovalGroups")));
        // A given empty list clears the groups.
        rest("admin", "POST", "/settings/system", obj("createApprovalGroups", List.of()));
        // null keeps the groups, while an explicitly empty list clears them.
        assertEquals(List.of(), texts(system().get("createApprovalGroups")));
    }

    @Test
    void spaceUpdateKeepsOldValuesForNullAndOneCharacterValues() {
        rest("alice", "POST", "/settings/space?key=DS", obj("override", true, "createApprovalGroups", List.of("reviewers")));
        Answer answer = rest("alice", "POST", "/settings/space?key=DS", obj("enabled", null, "override", null,
                "approvedText", null, "pendingText", "P", "rejectedText", "", "expiredText", "Lapsed", "createApprovalGroups", null));
        assertEquals(200, answer.status());
        JsonNode stored = space("carol", "DS");
        assertTrue(stored.get("enabled").asBoolean());
        assertTrue(stored.get("override").asBoolean());
        assertEquals("Approved", stored.get("approvedText").asText());
        assertEquals("Pending", stored.get("pendingText").asText());
        assertEquals("Rejected", stored.get("rejectedText").asText());
        assertEquals("Lapsed", stored.get("expiredText").asText());
        assertEquals(List.of("reviewers"), texts(stored.get("createApprovalGroups")));
        // An explicit false is applied, unlike the null sent above.
        rest("alice", "POST", "/settings/space?key=DS", obj("enabled", false, "createApprovalGroups", List.of()));
        stored = space("carol", "DS");
        assertFalse(stored.get("enabled").asBoolean());
        assertEquals(List.of(), texts(stored.get("createApprovalGroups")));
    }

    @Test
    void spacePermissionErrors() {
        // Reading needs VIEWSPACE: carol may not view TS, and an unknown space looks the same.
        assertEquals(404, rest("carol", "GET", "/settings/space?key=TS", null).status());
        // The consolidated view applies the same view check as the space read.
        assertEquals(404, rest("carol", "GET", "/settings/consolidated?key=TS", null).status());
        assertEquals(404, rest("carol", "GET", "/settings/space?key=NOPE", null).status());
        assertEquals(200, rest("bob", "GET", "/settings/space?key=TS", null).status());
        // Changing needs SETSPACEPERMISSIONS: bob may view TS but not change it.
        assertEquals(401, rest("bob", "POST", "/settings/space?key=TS", obj("pendingText", "By bob")).status());
        // Creating a team needs the same change permission as the space settings.
        assertEquals(401, rest("bob", "POST", "/settings/team?key=TS", obj("name", "Bob's", "members", List.of("key-bob"))).status());
        assertEquals(401, rest(null, "POST", "/settings/space?key=DS", obj("pendingText", "Anon")).status());
        assertEquals("Pending", space("bob", "TS").get("pendingText").asText());
        // The refused calls left TS with its default text and no teams.
        assertEquals(0, space("bob", "TS").get("teams").size());
    }

    @Test
    void teamOfAnotherSpaceIsNotFound() {
        // The team is created in TS as admin; the finally block removes it as admin too.
        int id = rest("admin", "POST", "/settings/team?key=TS", obj("name", "TS team", "description", "D", "members", List.of("key-bob")))
                .json().get("teams").get(0).get("id").asInt();
        try {
            // The id belongs to a TS team, so posting it under DS gives 404 and leaves the TS team
            // untouched.
            Answer answer = rest("alice", "POST", "/settings/team?key=DS", obj("id", id, "name", "Taken", "description", "D", "members", List.of("key-alice")));
            assertEquals(404, answer.status());
            JsonNode team = space("admin", "TS").get("teams").get(0);
            assertEquals("TS team", team.get("name").asText());
            assertEquals(List.of("key-bob"), texts(team.get("members")));
            // An id with no team behind it also gives 404.
            assertEquals(404, rest("alice", "POST", "/settings/team?key=DS", obj("id", 999999, "name", "None", "description", "D")).status());
        } finally {
            rest("admin", "DELETE", "/settings/team?id=" + id, null);
        }
    }

    @Test
    void consolidatedViewUnderGlobalControl() {
        // The space sets override and its own texts, and the system sets a pending text and a
        // create group.
        rest("alice", "POST", "/settings/space?key=DS", obj("override", true, "pendingText", "Space pending", "approvedText", "Space approved"));
        rest("admin", "POST", "/settings/system", obj("pendingText", "System pending", "createApprovalGroups", List.of("approvers")));

        // Enabled: the texts always come from the system, and so do the groups when the space has none.
        JsonNode view = rest("carol", "GET", "/settings/consolidated?key=DS", null).json();
        assertTrue(view.get("enabled").asBoolean());
        assertEquals("System pending", view.get("pendingText").asText());
        // approvedText is the system default even though the space has override on and its own
        // text.
        assertEquals("Approved", view.get("approvedText").asText());
        assertEquals(List.of("approvers"), texts(view.get("createApprovalGroups")));
        // The space has no groups, so the system's approvers group applies: carol is not in it and
        // bob is.
        assertFalse(view.get("permission").asBoolean());
        assertTrue(rest("bob", "GET", "/settings/consolidated?key=DS", null).json().get("permission").asBoolean());

        // Without global control the system switch does not reach the space.
        rest("admin", "POST", "/settings/system", obj("enabled", false));
        assertTrue(rest("carol", "GET", "/settings/consolidated?key=DS", null).json().get("enabled").asBoolean());

        // Under global control the system switch replaces the space's, and a disabled view keeps the space texts.
        rest("admin", "POST", "/settings/system", obj("globallyControlled", true));
        view = rest("carol", "GET", "/settings/consolidated?key=DS", null).json();
        assertFalse(view.get("enabled").asBoolean());
        assertEquals("Space pending", view.get("pendingText").asText());
        // Only the consolidated view is disabled; the stored space setting stays enabled.
        assertTrue(space("carol", "DS").get("enabled").asBoolean());

        // A space disabled on its own is enabled by an enabled system under global control.
        rest("alice", "POST", "/settings/space?key=DS", obj("enabled", false));
        rest("admin", "POST", "/settings/system", obj("enabled", true));
        view = rest("carol", "GET", "/settings/consolidated?key=DS", null).json();
        assertTrue(view.get("enabled").asBoolean());
        // An enabled view takes its texts from the system again.
        assertEquals("System pending", view.get("pendingText").asText());
    }
}
