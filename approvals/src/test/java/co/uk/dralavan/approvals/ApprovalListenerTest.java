/*
 * Runs the plugin's event handling end to end against one shared host. Each test builds page
 * bodies that carry approval macros, then creates, updates, moves, trashes, restores or purges
 * pages, or removes a space, through host endpoints. It checks the results through the exported
 * ApprovalPluginComponent service, the member search, in-app notifications, written mails and
 * direct counts on the plugin's HSQLDB tables. All tests share that database and mailbox, so each
 * check either compares against a count taken before the step or is scoped to the test's own page
 * id.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The page, space and approval events ApprovalListener handles, driven through the
 * host's page operations and observed through the plugin's REST API and exported service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApprovalListenerTest extends HostTestSupport {

    // ---- events ----

    @Test
    void pageCreatedWithApprovalMacrosGetsAMacroApprovalForEach() {
        // A macro inserted but not set up yet is skipped without losing the macros after it.
        long page = createPage("alice", "DS", "Created", macro("m-c0", Map.of()) + approval("m-c1", "u-c1", "First", "key-bob") + "<p>text</p>"
                + approval("m-c2", "u-c2", "Second", "key-carol"));

        // Each macro approval is looked up by macro id and uuid at version 1. Both exist even
        // though m-c0, which has no parameters, comes first in the body.
        JsonNode first = macroApproval(page, "m-c1", "u-c1", 1);
        JsonNode second = macroApproval(page, "m-c2", "u-c2", 1);
        assertEquals("First", first.get("title").asText());
        assertEquals(List.of("key-bob"), memberKeys(first));
        assertEquals("Second", second.get("title").asText());
        assertEquals(List.of("key-carol"), memberKeys(second));
        // New macro approvals start pending and unsuperseded. creatorUsername holds the creator's
        // user key, not the login name.
        for (JsonNode approval : List.of(first, second)) {
            assertEquals("pending", approval.get("status").asText());
            assertEquals("key-alice", approval.get("creatorUsername").asText());
            assertFalse(approval.get("superseded").asBoolean());
        }
    }

    @Test
    void pageUpdatedReReadsMacrosAndCarriesThePageApprovalToTheNewVersion() {
        long page = createPage("alice", "DS", "Updated", approval("m-u1", "u-u1", "Draft", "key-bob"));
        // Adds a page approval at version 1 beside the macro approval, so the update below shows
        // how both kinds are carried to the next version.
        assertEquals(200, putPageApproval(page, "Sign-off", "key-carol").status());

        // The update makes version 2 with the same macro id and uuid but a new title and an extra
        // member.
        updatePage("alice", page, approval("m-u1", "u-u1", "Final", "key-bob", "key-carol"));

        // Version 2 gets its own macro approval row built from the re-read parameters. The version
        // 1 row stays readable but is marked superseded.
        JsonNode changed = macroApproval(page, "m-u1", "u-u1", 2);
        assertEquals("Final", changed.get("title").asText());
        assertEquals(List.of("key-bob", "key-carol"), memberKeys(changed));
        assertFalse(changed.get("superseded").asBoolean());
        assertTrue(macroApproval(page, "m-u1", "u-u1", 1).get("superseded").asBoolean());

        // The page approval moves to version 2 with its title and members unchanged. pageApproval
        // returns only unsuperseded ones, so version 1 now yields null.
        JsonNode carried = pageApproval(page, 2);
        assertNotNull(carried, "page approval carried to version 2");
        assertEquals("Sign-off", carried.get("title").asText());
        assertEquals(List.of("key-carol"), memberKeys(carried));
        assertNull(pageApproval(page, 1), "version 1's page approval is superseded");
    }

    @Test
    void pageMovedTakesItsApprovalsToTheNewSpace() {
        long page = createPage("alice", "DS", "Moved", approval("m-m1", "u-m1", "Move me", "key-bob"));

        assertEquals(200, call("alice", "POST", "/host/pages/" + page + "/move?space=TS", null).status());

        // Bob's outstanding approval is found when the search is filtered to TS and not when it is
        // filtered to DS, so the move re-tags the approval's space.
        assertTrue(memberSearch("bob", "TS").contains(page));
        assertFalse(memberSearch("bob", "DS").contains(page));
    }

    @Test
    void pageTrashedSupersedesItsApprovals() {
        long page = createPage("alice", "DS", "Trashed", approval("m-t1", "u-t1", "Bin", "key-bob"));
        putPageApproval(page, "Bin page", "key-bob");

        call("alice", "POST", "/host/pages/" + page + "/trash", null);

        // Trashing supersedes both the macro approval and the page approval. A search with no
        // space filter (null) no longer finds the page for bob.
        assertTrue(macroApproval(page, "m-t1", "u-t1", 1).get("superseded").asBoolean());
        assertNull(pageApproval(page, 1));
        assertFalse(memberSearch("bob", null).contains(page));
    }

    @Test
    void pageRestoredReopensItsCurrentApproval() {
        long page = createPage("alice", "DS", "Restored", approval("m-r1", "u-r1", "Back", "key-bob"));
        call("alice", "POST", "/host/pages/" + page + "/trash", null);

        call("alice", "POST", "/host/pages/" + page + "/restore", null);

        // Restore unsupersedes the macro approval again, and the page comes back into bob's search
        // results.
        assertFalse(macroApproval(page, "m-r1", "u-r1", 1).get("superseded").asBoolean());
        assertTrue(memberSearch("bob", null).contains(page));
    }

    @Test
    void pagePurgedDeletesItsApprovalsAndMembers() throws SQLException {
        long page = createPage("alice", "DS", "Purged", approval("m-p1", "u-p1", "Gone", "key-bob", "key-carol"));
        putPageApproval(page, "Gone page", "key-bob");
        long other = createPage("alice", "DS", "Kept", approval("m-p2", "u-p2", "Kept", "key-bob"));
        // Two approval rows exist for the page: the macro approval and the page approval.
        assertEquals(2, count("APPROVAL", "PAGE_ID = " + page));
        // %s is filled with the resolved APPROVAL table name, so only members of this page's
        // approvals are counted: bob and carol on the macro plus bob on the page approval, giving
        // 3.
        String approvalIds = "APPROVAL_ID IN (SELECT ID FROM %s WHERE PAGE_ID = " + page + ")";
        assertEquals(3, count("APPROVAL_MEMBER", String.format(approvalIds, table("APPROVAL"))));
        // Takes the member count across the whole shared database, so the check after the purge
        // proves that exactly this page's 3 members went and the Kept page's member stayed.
        int membersBefore = count("APPROVAL_MEMBER", "1 = 1");

        assertEquals(200, call("alice", "DELETE", "/host/pages/" + page, null).status());

        assertEquals(0, count("APPROVAL", "PAGE_ID = " + page));
        assertEquals(membersBefore - 3, count("APPROVAL_MEMBER", "1 = 1"));
        // The purge removes only the purged page's rows. The other page's single macro approval
        // survives.
        assertEquals(1, count("APPROVAL", "PAGE_ID = " + other));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void spaceRemovedDeletesItsSpaceSettings() throws SQLException {
        // Reading a space's settings stores its default settings row; TS's also gets a group and a team.
        assertEquals(200, rest("admin", "GET", "/settings/space?key=TS", null).status());
        // Reading a space's settings also stores its default settings row, so both spaces have one
        // before TS is removed.
        assertEquals(200, rest("admin", "GET", "/settings/space?key=DS", null).status());
        assertEquals(200, rest("admin", "POST", "/settings/space?key=TS", Map.of("createApprovalGroups", List.of("approvers"))).status());
        assertEquals(200, rest("admin", "POST", "/settings/team?key=TS", Map.of("name", "Leads", "description", "D", "members", List.of("key-bob"))).status());
        // Exactly one settings row exists for space id 1002 before the removal. Afterwards it is
        // gone, while space id 1001's row remains.
        assertEquals(1, count("SPACE_SETTINGS", "SPACE_ID = 1002"));

        assertEquals(204, call("admin", "DELETE", "/host/spaces/TS", null).status());

        assertEquals(0, count("SPACE_SETTINGS", "SPACE_ID = 1002"));
        assertEquals(1, count("SPACE_SETTINGS", "SPACE_ID = 1001"));
    }

    @Test
    void approvalRequestedNotifiesMembersInAppAndByMail() throws Exception {
        // The mailbox keeps growing across tests, so only mails written after this index are
        // examined.
        int mailsBefore = mails().length;

        // withParameter adds requestNotifications=true. Without it no request mails are written,
        // as the parameter-parsing test shows.
        long page = createPage("alice", "DS", "Requested", withParameter(approval("m-n1", "u-n1", "Notify", "key-bob", "key-carol"), "requestNotifications", "true"));

        for (String member : List.of("bob", "carol")) {
            // Each member gets an in-app "Approval Pending" notification. The creator alice gets
            // none.
            assertTrue(notificationTitles(member, page).contains("Approval Pending on 'Notify'"), member);
        }
        assertTrue(notificationTitles("alice", page).isEmpty());
        List<String> sent = Arrays.asList(mails()).subList(mailsBefore, mails().length);
        // Recipients are sorted because the order in which mails are sent is not fixed. The list
        // is exactly bob and carol, one mail each.
        assertEquals(List.of("bob", "carol"), sent.stream().map(ApprovalListenerTest::recipient).sorted().toList());
        sent.forEach(mail -> assertTrue(mail.contains("Subject: Approval Requested on Notify"), mail));
    }

    @Test
    void approvalStatusChangedMailsTheUpdator() throws Exception {
        long page = createPage("alice", "DS", "Status", withParameter(approval("m-s1", "u-s1", "Verdict", "key-bob"), "statusNotifications", "true"));
        // Taken after the page is created, so only the mail caused by the action is counted.
        int mailsBefore = mails().length;

        // Bob is the only member and the quorum is 1, so his approval decides the status and
        // triggers one status mail.
        assertEquals(200, rest("bob", "POST", "/approval/action", Map.of("type", "macro", "pageId", page, "version", 1, "uuid", "u-s1", "action", "approved")).status());

        String[] mails = mails();
        assertEquals(mailsBefore + 1, mails.length);
        // The status mail goes to the creator alice, who changed nothing herself.
        assertEquals("alice", recipient(mails[mails.length - 1]));
        assertTrue(mails[mails.length - 1].contains("Subject: Approval Update: Verdict (Approved)"), mails[mails.length - 1]);
    }

    // ---- rules: supersession and restore ----

    @Test
    void trashRemovesTheNotificationsOfThePagesApprovalsAndLeavesOtherPagesAlone() {
        long page = createPage("alice", "DS", "Trash rules", approval("m-x1", "u-x1", "Trash A", "key-bob"));
        putPageApproval(page, "Trash page", "key-bob");
        long other = createPage("alice", "DS", "Untouched", approval("m-x2", "u-x2", "Other", "key-bob"));
        // notificationTitles sorts the titles, so the macro's "Trash A" comes before the page
        // approval's "Trash page".
        assertEquals(List.of("Approval Pending on 'Trash A'", "Approval Pending on 'Trash page'"), notificationTitles("bob", page));

        call("alice", "POST", "/host/pages/" + page + "/trash", null);

        // Trashing withdraws both notifications for the trashed page, while the other page's
        // approval and notification stay in place.
        assertEquals(List.of(), notificationTitles("bob", page));
        assertFalse(macroApproval(other, "m-x2", "u-x2", 1).get("superseded").asBoolean());
        assertEquals(List.of("Approval Pending on 'Other'"), notificationTitles("bob", other));
    }

    @Test
    void removingOneOfTwoMacrosSupersedesOnlyItsApproval() {
        long page = createPage("alice", "DS", "Two macros", approval("m-k1", "u-k1", "Keep", "key-bob") + approval("m-k2", "u-k2", "Drop", "key-bob"));

        // Version 2 keeps only m-k1 in the body.
        updatePage("alice", page, approval("m-k1", "u-k1", "Keep", "key-bob"));

        // m-k1 continues as an unsuperseded approval at version 2. m-k2, which is absent from
        // version 2, has its version 1 approval superseded.
        assertFalse(macroApproval(page, "m-k1", "u-k1", 2).get("superseded").asBoolean());
        assertTrue(macroApproval(page, "m-k2", "u-k2", 1).get("superseded").asBoolean());
        // Bob's search for this page lists only the remaining approval's title.
        assertEquals(List.of("Keep"), memberSearchTitles("bob", page));
    }

    @Test
    void removingTheLastApprovalMacroSupersedesItsApproval() {
        long page = createPage("alice", "DS", "Last macro", approval("m-l1", "u-l1", "Only", "key-bob"));

        // The new body has no approval macro at all, so no approval is left for the page.
        updatePage("alice", page, "<p>The approval is no longer wanted.</p>");

        assertTrue(macroApproval(page, "m-l1", "u-l1", 1).get("superseded").asBoolean());
        assertFalse(memberSearch("bob", null).contains(page));
    }

    @Test
    void restoreReopensOnlyTheNewestApprovalAtTheCurrentVersion() {
        // The same body at versions 1 and 2 gives both macros an approval at each version, four
        // rows in all, before the page is trashed.
        String body = approval("m-o1", "u-o1", "Older", "key-bob") + approval("m-o2", "u-o2", "Newer", "key-bob");
        long page = createPage("alice", "DS", "Restore rules", body);
        updatePage("alice", page, body);
        call("alice", "POST", "/host/pages/" + page + "/trash", null);

        call("alice", "POST", "/host/pages/" + page + "/restore", null);

        // After restore, only m-o2's approval at the current version 2 is reopened. m-o1 at
        // version 2 and both version 1 approvals stay superseded.
        assertFalse(macroApproval(page, "m-o2", "u-o2", 2).get("superseded").asBoolean());
        assertTrue(macroApproval(page, "m-o1", "u-o1", 2).get("superseded").asBoolean());
        assertTrue(macroApproval(page, "m-o2", "u-o2", 1).get("superseded").asBoolean());
        assertTrue(macroApproval(page, "m-o1", "u-o1", 1).get("superseded").asBoolean());
    }

    // ---- rules: macro parameter parsing ----

    @Test
    void macroParametersThatDoNotParseFallBackWithoutLosingTheApproval() throws Exception {
        int mailsBefore = mails().length;
        // LinkedHashMap keeps the insertion order, so the macro's parameters appear in the body in
        // this order.
        Map<String, String> parameters = new LinkedHashMap<>(Map.of("uuid", "u-q1", "title", "Odd", "approvers", "[\"key-bob\",\"key-carol\"]"));
        parameters.put("quorumSize", "two");
        parameters.put("expiryDate", "next spring");
        // "TRUE" and "yes" are not read as true; only the exact "true" given to expireOnEdit is.
        parameters.put("requestNotifications", "TRUE");
        parameters.put("statusNotifications", "yes");
        parameters.put("expireOnEdit", "true");

        long page = createPage("alice", "DS", "Odd parameters", macro("m-q1", parameters));

        JsonNode approval = macroApproval(page, "m-q1", "u-q1", 1);
        // The unparseable quorum "two" falls back to 0, and the unparseable "next spring" leaves
        // expiryDate null.
        assertEquals(0, approval.get("quorumSize").asInt());
        assertTrue(approval.get("expiryDate").isNull());
        assertFalse(approval.get("requestNotifications").asBoolean());
        assertFalse(approval.get("statusNotifications").asBoolean());
        assertTrue(approval.get("expireOnEdit").asBoolean());
        assertEquals(mailsBefore, mails().length, "no request mails without requestNotifications=true");
    }

    // ---- helpers ----

    private static String approval(String macroId, String uuid, String title, String... memberKeys) {
        // Builds a ready approval macro: uuid, title, an approvers JSON array and quorum 1, in
        // that order.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("uuid", uuid);
        parameters.put("title", title);
        // Quotes each key and joins them into a JSON array; for example, key-bob and key-carol
        // become ["key-bob","key-carol"].
        parameters.put("approvers", Arrays.stream(memberKeys).map(key -> "\"" + key + "\"").collect(Collectors.joining(",", "[", "]")));
        parameters.put("quorumSize", "1");
        return macro(macroId, parameters);
    }

    private static String withParameter(String macro, String name, String value) {
        // Inserts the new parameter just before each closing structured-macro tag. For a
        // single-macro string, this appends one parameter to that macro.
        return macro.replace("</ac:structured-macro>", "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter></ac:structured-macro>");
    }

    private static Answer putPageApproval(long page, String title, String... memberKeys) {
        // Creates the page approval as alice with quorum 1 and expireOnEdit off.
        return rest("alice", "PUT", "/approval/page", Map.of("pageId", page, "title", title, "members", List.of(memberKeys), "quorumSize", 1, "expireOnEdit", false));
    }

    /** The macro approval as another plugin reads it through the exported service. */
    private static JsonNode macroApproval(long page, String macroId, String uuid, int version) {
        // The arguments are posted as a JSON list in the service method's parameter order: page,
        // macro id, uuid and version.
        Answer answer = call("admin", "POST", "/host/services/ApprovalPluginComponent/getMacroApproval", List.of(page, macroId, uuid, version));
        assertEquals(200, answer.status(), answer.body());
        return answer.json();
    }

    /** The unsuperseded page approval at the version, or null. */
    private static JsonNode pageApproval(long page, int version) {
        Answer answer = call("admin", "POST", "/host/services/ApprovalPluginComponent/getPageApproval", List.of(page, version));
        // 204 with an empty body means there is no unsuperseded page approval at that version,
        // which the method maps to null.
        assertTrue(answer.status() == 200 || answer.status() == 204, answer.toString());
        return answer.body().isEmpty() ? null : answer.json();
    }

    private static List<String> memberKeys(JsonNode approval) {
        // The keys are sorted so comparisons ignore the order in which members are stored.
        return StreamSupport.stream(approval.get("members").spliterator(), false).map(member -> member.get("userKey").asText()).sorted().toList();
    }

    private static List<JsonNode> memberSearchResults(String user, String space) {
        // An empty request searches all spaces; a space key restricts the search to that space.
        Map<String, String> request = space == null ? Map.of() : Map.of("space", space);
        Answer answer = rest(user, "POST", "/search", request);
        assertEquals(200, answer.status(), answer.body());
        return StreamSupport.stream(answer.json().spliterator(), false).toList();
    }

    /** The ids of the pages whose current approvals list the user as an outstanding member. */
    private static List<Long> memberSearch(String user, String space) {
        return memberSearchResults(user, space).stream().map(result -> result.get("pageId").asLong()).toList();
    }

    private static List<String> memberSearchTitles(String user, long page) {
        // Keeps the titles of bob's outstanding approvals on one page, letting a test see which of
        // several macros still counts.
        return memberSearchResults(user, null).stream().filter(result -> result.get("pageId").asLong() == page).map(result -> result.get("title").asText()).toList();
    }

    private static List<String> notificationTitles(String user, long page) {
        Answer answer = call(user, "GET", "/host/notifications", null);
        assertEquals(200, answer.status());
        // A notification belongs to the page when its url ends with pageId=<id>. The titles are
        // sorted for stable comparison.
        return StreamSupport.stream(answer.json().spliterator(), false)
                .filter(notification -> notification.get("url").asText().endsWith("pageId=" + page))
                .map(notification -> notification.get("title").asText()).sorted().toList();
    }

    private static String recipient(String mail) {
        // Reads the first line of a mail after "To: "; for example, "To: bob\nSubject: ..." gives
        // "bob".
        return mail.substring("To: ".length(), mail.indexOf('\n'));
    }

    /** Rows of the plugin's table, read from the host's database as the plugin stored them. */
    private static int count(String table, String where) throws SQLException {
        // The table name is resolved first, then the caller's where clause is appended unchanged.
        // COUNT(*) always returns one row.
        try (Connection connection = database(); ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table(table) + " WHERE " + where)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    private static String table(String name) throws SQLException {
        // Finds the plugin table whose name starts with AO_ and ends with _<name>. Underscores are
        // escaped because in LIKE they match any character, so APPROVAL cannot match
        // APPROVAL_MEMBER.
        try (Connection connection = database(); ResultSet tables = connection.createStatement().executeQuery(
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'AO\\_%\\_" + name.replace("_", "\\_") + "' ESCAPE '\\'")) {
            // Fails the test when no such table exists, and otherwise uses the first match.
            assertTrue(tables.next(), "table " + name);
            return tables.getString(1);
        }
    }

    private static Connection database() throws SQLException {
        // Each call opens a new connection to the host's file database under dataDir, which the
        // try-with-resources blocks close.
        return DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dataDir, "db/approvals").getAbsolutePath(), "SA", "");
    }
}
