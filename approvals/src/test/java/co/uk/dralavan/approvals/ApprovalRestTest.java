/*
 * Tests the /approval REST endpoints and the rules behind them on the shared host. Pages and
 * approvals are made as alice, members act through POST /approval/action, and the stored state is
 * read back through the exported ApprovalPluginComponent service, because POST /approval answers
 * 403 without a licence. In-app notifications and the heads of mails written after a recorded
 * mailbox size show what each step sent, and notifications are filtered by page id so other tests'
 * pages do not interfere.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ApprovalRest and the rules they rest on: quorum, rejection, outdated versions, page edits. */
class ApprovalRestTest extends HostTestSupport {

    // ---- endpoints

    @Test
    void readingAnApprovalIsRefusedWithoutLicence() {
        long pageId = createPage("alice", "DS", "Licensed", "<p>x</p>");
        putPageApproval(pageId, "Gate", List.of("key-bob"), 1, false);

        // Even the creator is refused with 403 and the licence message, which is why the helpers
        // below read through the exported service.
        Answer answer = rest("alice", "POST", "/approval", Map.of("type", "page", "pageId", pageId, "version", 1));

        assertEquals(403, answer.status());
        assertEquals("License is expired/invalid", answer.json().get("message").asText());
    }

    @Test
    void putApprovalPostsANewPageApprovalForTheVersion() throws IOException {
        long pageId = createPage("alice", "DS", "Posted", "<p>x</p>");
        int mailsBefore = mails().length;
        // A mutable copy of the ten-pair map, so the title can be removed for the second request.
        Map<String, Object> request = new HashMap<>(Map.of("type", "page", "pageId", pageId, "version", 1,
                "title", "Spec", "members", List.of("key-bob"), "quorumSize", 1, "postCommentsEnabled", false,
                "requestNotificationsEnabled", true, "statusNotificationsEnabled", true, "expireOnEdit", false));

        Answer answer = rest("alice", "PUT", "/approval", request);

        assertEquals(200, answer.status(), answer.body());
        assertEquals("pending", answer.json().get("status").asText());
        assertEquals("key-alice", answer.json().get("creatorUsername").asText());
        // The response carries the new approval with bob as a pending member. creatorUsername
        // holds alice's user key.
        assertEquals("pending", memberStatus(answer.json(), "key-bob"));
        JsonNode stored = readPageApproval("alice", pageId, 1).json();
        assertEquals("Spec", stored.get("title").asText());
        assertEquals(1, stored.get("version").asInt());
        assertTrue(notificationTitles("bob", pageId).contains("Approval Pending on 'Spec'"));
        // Exactly one request mail is written: to bob, with the approval's title in the subject.
        assertEquals(List.of("To: bob\nSubject: Approval Requested on Spec"), mailHeadsSince(mailsBefore));

        request.remove("title");
        // The same request without a title is rejected with 400.
        assertEquals(400, rest("alice", "PUT", "/approval", request).status(), "a new approval needs a title");
    }

    @Test
    void deleteSupersedesThePageApprovalsOnly() {
        long pageId = createPage("alice", "DS", "Dropped", macro("m-del", Map.of("uuid", "u-del", "title", "Kept", "approvers", "[\"key-bob\"]", "quorumSize", "1")));
        putPageApproval(pageId, "Gone", List.of("key-bob"), 1, false);
        assertTrue(notificationTitles("bob", pageId).contains("Approval Pending on 'Gone'"));
        long hidden = createPage("alice", "TS", "Dropped hidden", "<p>x</p>");
        putPageApproval(hidden, "Hidden", List.of("key-bob"), 1, false);

        // Without a user (null), the delete is refused with 401.
        assertEquals(401, rest(null, "DELETE", "/approval", Map.of("type", "page", "pageId", pageId)).status());
        // A user who cannot view the page's space is refused with 401 too, and the hidden page's
        // approval is left intact.
        assertEquals(401, rest("carol", "DELETE", "/approval", Map.of("type", "page", "pageId", hidden)).status(), "carol cannot view TS");
        assertEquals("Hidden", readPageApproval("alice", hidden, 1).json().get("title").asText());
        Answer answer = rest("alice", "DELETE", "/approval", Map.of("type", "page", "pageId", pageId));

        assertEquals(200, answer.status());
        // The service answers with an empty body when the page has no unsuperseded approval at
        // that version.
        assertEquals("", readPageApproval("alice", pageId, 1).body(), "no current page approval is left");
        assertTrue(!notificationTitles("bob", pageId).contains("Approval Pending on 'Gone'"));
        JsonNode macroApproval = readMacroApproval("alice", pageId, "m-del", "u-del", 1).json();
        // Delete supersedes only the page approval. The macro approval on the same page stays
        // current.
        assertEquals(false, macroApproval.get("superseded").asBoolean());
    }

    @Test
    void memberActionApprovesAPageApproval() throws IOException {
        long pageId = createPage("alice", "DS", "Acted", "<p>x</p>");
        putPageApproval(pageId, "Go", List.of("key-bob", "key-carol"), 1, false);
        int mailsBefore = mails().length;

        // An action by someone who is not a member returns an empty body and leaves the approval
        // unchanged.
        assertEquals("", act("admin", "page", pageId, 1, null, "approved").body(), "a non-member changes nothing");
        Answer answer = rest("bob", "POST", "/approval/action", Map.of("type", "page", "pageId", pageId, "version", 1, "action", "approved", "comment", "fine"));

        assertEquals(200, answer.status(), answer.body());
        // With quorum 1, bob's approval alone makes the approval approved even though carol is
        // still pending.
        assertEquals("approved", answer.json().get("status").asText());
        assertEquals("approved", memberStatus(answer.json(), "key-bob"));
        assertEquals("pending", memberStatus(answer.json(), "key-carol"));
        JsonNode stored = readPageApproval("alice", pageId, 1).json();
        assertEquals("fine", member(stored, "key-bob").get("comment").asText());
        // The stored approval keeps bob's comment and records version 1 as the last approved
        // version.
        assertEquals(1, stored.get("lastApprovedVersion").asInt());
        // A status mail goes to the creator alice, even though this request does not enable status
        // notifications itself.
        assertEquals(List.of("To: alice\nSubject: Approval Update: Go (Approved)"), mailHeadsSince(mailsBefore));
    }

    @Test
    void putPageCreatesThenUpdatesTheApprovalInPlace() {
        long pageId = createPage("alice", "DS", "Edited", "<p>x</p>");

        JsonNode created = putPageApproval(pageId, "First", List.of("key-bob"), 1, false);
        assertEquals("pending", created.get("status").asText());
        assertEquals(1, created.get("version").asInt());
        // Bob's approval meets quorum 1, so the approval is approved before it is edited.
        assertEquals("approved", act("bob", "page", pageId, 1, null, "approved").json().get("status").asText());

        // Putting again at the same page version updates the existing approval rather than adding
        // one. The quorum rises to 2 and carol is added.
        JsonNode updated = putPageApproval(pageId, "Second", List.of("key-bob", "key-carol"), 2, false);

        // With quorum 2, bob's kept approval is 1 of the 2 needed, so the approval is pending
        // again.
        assertEquals("pending", updated.get("status").asText(), "one approval of a quorum of two");
        JsonNode stored = readPageApproval("alice", pageId, 1).json();
        assertEquals("Second", stored.get("title").asText());
        assertEquals(2, stored.get("quorumSize").asInt());
        assertEquals("approved", memberStatus(stored, "key-bob"), "a retained member keeps his status");
        assertEquals("pending", memberStatus(stored, "key-carol"));
        assertEquals(stored.get("members").size(), updated.get("members").size(), "the answer shows the members as stored");
        assertTrue(notificationTitles("carol", pageId).contains("Approval Pending on 'Second'"), "the newcomer is asked");

        // Dropping carol and lowering the quorum to 1 makes bob's retained approval enough again.
        // Carol's pending notification is removed.
        JsonNode dropped = putPageApproval(pageId, "Third", List.of("key-bob"), 1, false);
        assertEquals("approved", dropped.get("status").asText());
        assertEquals(1, readPageApproval("alice", pageId, 1).json().get("members").size());
        assertEquals(1, dropped.get("members").size(), "the answer shows the members as stored");
        assertTrue(notificationTitles("carol", pageId).isEmpty(), "a dropped member's request is withdrawn");
    }

    @Test
    void statsJobRowsAreReadBackNewestLast() {
        createPage("alice", "DS", "Counted", macro("m-st", Map.of("uuid", "u-st", "title", "Count", "approvers", "[\"key-bob\"]", "quorumSize", "1")));
        // A snapshot of the statistics after the first page, which the first job run should match.
        JsonNode counts = rest("admin", "GET", "/settings/statistics", null).json();
        assertEquals(true, call("admin", "POST", "/host/jobs/approvalStatsJob", null).json().get("success").asBoolean());
        createPage("alice", "DS", "Counted too", macro("m-st2", Map.of("uuid", "u-st2", "title", "Count", "approvers", "[\"key-bob\"]", "quorumSize", "1")));
        assertEquals(true, call("admin", "POST", "/host/jobs/approvalStatsJob", null).json().get("success").asBoolean());

        JsonNode last = rest("bob", "GET", "/approval/stats?limit=1", null).json();
        JsonNode both = rest("bob", "GET", "/approval/stats?limit=2", null).json();

        assertEquals(1, last.size());
        // The newest row counts one more pending and one more current approval than the snapshot:
        // the second page's macro approval.
        assertEquals(counts.get("currentPending").asInt() + 1, last.get(0).get("pendingCount").asInt());
        assertEquals(counts.get("current").asInt() + 1, last.get(0).get("total").asInt(), "the current approvals");
        assertEquals(2, both.size());
        // With limit 2 the older row comes first and matches the snapshot, and the newest row
        // equals the one returned for limit 1.
        assertEquals(counts.get("currentPending").asInt(), both.get(0).get("pendingCount").asInt(), "oldest first");
        assertEquals(last.get(0), both.get(1));
        // The stats endpoint refuses an anonymous caller with 401.
        assertEquals(401, rest(null, "GET", "/approval/stats?limit=1", null).status());
    }

    // ---- rules

    @Test
    void quorumCountsApprovalsAndZeroMeansEveryMember() {
        // Three members, including the creator alice, so a quorum of 0 needs all three approvals.
        String members = "[\"key-bob\",\"key-carol\",\"key-alice\"]";
        long pageId = createPage("alice", "DS", "Quorum",
                macro("m-q1", Map.of("uuid", "u-q1", "title", "One", "approvers", members, "quorumSize", "1"))
                + macro("m-q2", Map.of("uuid", "u-q2", "title", "Two", "approvers", members, "quorumSize", "2"))
                + macro("m-q0", Map.of("uuid", "u-q0", "title", "All", "approvers", members, "quorumSize", "0")));

        // Quorum 1: one approval is enough.
        assertEquals("approved", macroAction("bob", pageId, 1, "u-q1", "approved"));

        // Quorum 2: the first approval leaves the approval pending and the second approves it.
        assertEquals("pending", macroAction("bob", pageId, 1, "u-q2", "approved"));
        assertEquals("approved", macroAction("carol", pageId, 1, "u-q2", "approved"));

        // Quorum 0: the approval stays pending until the last of the three members approves.
        assertEquals("pending", macroAction("bob", pageId, 1, "u-q0", "approved"));
        assertEquals("pending", macroAction("carol", pageId, 1, "u-q0", "approved"));
        assertEquals("approved", macroAction("alice", pageId, 1, "u-q0", "approved"));
        assertEquals("approved", readMacroApproval("alice", pageId, "m-q0", "u-q0", 1).json().get("status").asText());
    }

    @Test
    void aRejectionStandsUntilItsMemberApproves() throws IOException {
        long pageId = createPage("alice", "DS", "Rejected", macro("m-rj", Map.of("uuid", "u-rj", "title", "Veto",
                "approvers", "[\"key-bob\",\"key-carol\"]", "quorumSize", "1", "statusNotifications", "true")));
        int mailsBefore = mails().length;

        // A single rejection sets the status to rejected, whatever the quorum.
        assertEquals("rejected", macroAction("bob", pageId, 1, "u-rj", "rejected"), "one rejection, whatever the quorum");
        // Carol's approval meets quorum 1, but the status stays rejected while bob's rejection
        // stands.
        assertEquals("rejected", macroAction("carol", pageId, 1, "u-rj", "approved"), "quorum reached, but bob's rejection stands");
        // Once bob changes his own action to approved, no rejection is left and quorum 1 is met.
        assertEquals("approved", macroAction("bob", pageId, 1, "u-rj", "approved"), "bob withdraws his rejection");

        // Each action writes a status mail to the creator, even when the status did not change, so
        // the repeated Rejected mail is expected.
        assertEquals(List.of("To: alice\nSubject: Approval Update: Veto (Rejected)",
                "To: alice\nSubject: Approval Update: Veto (Rejected)",
                "To: alice\nSubject: Approval Update: Veto (Approved)"), mailHeadsSince(mailsBefore));
    }

    @Test
    void anActionOnAnOutdatedVersionIsRefused() {
        String body = macro("m-old", Map.of("uuid", "u-old", "title", "Old", "approvers", "[\"key-bob\"]", "quorumSize", "1"));
        long pageId = createPage("alice", "DS", "Outdated", body);
        // The body keeps the macro, so version 2 gets its own approval and version 1 becomes
        // outdated.
        assertEquals(200, updatePage("alice", pageId, "<p>changed</p>" + body).status());

        Answer outdated = act("bob", "macro", pageId, 1, "u-old", "approved");

        // An action on the superseded version 1 is refused with 401.
        assertEquals(401, outdated.status(), outdated.body());
        // The refused action left the current version's approval and bob's status untouched, and
        // bob can still act at version 2.
        JsonNode current = readMacroApproval("alice", pageId, "m-old", "u-old", 2).json();
        assertEquals("pending", current.get("status").asText());
        assertEquals("pending", memberStatus(current, "key-bob"));
        assertEquals("approved", macroAction("bob", pageId, 2, "u-old", "approved"));
    }

    @Test
    void aPageEditExpiresActedMembersWhenExpireOnEdit() throws IOException {
        long pageId = createPage("alice", "DS", "Expiring", "<p>v1</p>");
        // expireOnEdit is on and there are two members, so a page edit expires members who have
        // already acted.
        putPageApproval(pageId, "Exp", List.of("key-bob", "key-carol"), 1, true);
        // Bob's approval meets quorum 1, so version 1 is approved before the edit.
        act("bob", "page", pageId, 1, null, "approved");
        // A second page with the same setting where nobody acts, as a control case.
        long untouchedId = createPage("alice", "DS", "Expiring untouched", "<p>v1</p>");
        putPageApproval(untouchedId, "Calm", List.of("key-bob"), 1, true);
        int mailsBefore = mails().length;

        updatePage("alice", pageId, "<p>v2</p>");
        updatePage("alice", untouchedId, "<p>v2</p>");

        JsonNode carried = readPageApproval("alice", pageId, 2).json();
        // Carried to version 2, the approval becomes expired. Bob, who had acted, is expired;
        // carol, who had not, stays pending.
        assertEquals("expired", carried.get("status").asText());
        assertEquals(2, carried.get("version").asInt());
        assertEquals("expired", memberStatus(carried, "key-bob"));
        assertEquals("pending", memberStatus(carried, "key-carol"));
        assertEquals("", readPageApproval("alice", pageId, 1).body(), "the previous version's approval is superseded");
        // Bob is asked to approve again ("Reapproval Pending"), while carol keeps her original
        // request.
        assertTrue(notificationTitles("bob", pageId).contains("Reapproval Pending on 'Exp'"));
        assertTrue(notificationTitles("carol", pageId).contains("Approval Pending on 'Exp'"));
        List<String> heads = mailHeadsSince(mailsBefore);
        // The edit mails bob that his approval expired and sends carol a new request.
        assertTrue(heads.contains("To: bob\nSubject: Approval Expired on Exp"), heads.toString());
        assertTrue(heads.contains("To: carol\nSubject: Approval Requested on Exp"), heads.toString());
        // Where no member had acted, the edit leaves the carried approval pending.
        assertEquals("pending", readPageApproval("alice", untouchedId, 2).json().get("status").asText(), "nobody had acted");

        // Approving again at version 2 restores the approved status.
        assertEquals("approved", act("bob", "page", pageId, 2, null, "approved").json().get("status").asText(), "re-approval");
    }

    @Test
    void aPageEditCarriesTheStatusWithoutExpireOnEdit() throws IOException {
        long pageId = createPage("alice", "DS", "Carried", "<p>v1</p>");
        putPageApproval(pageId, "Keep", List.of("key-bob", "key-carol"), 1, false);
        rest("bob", "POST", "/approval/action", Map.of("type", "page", "pageId", pageId, "version", 1, "action", "approved", "comment", "ok"));
        int mailsBefore = mails().length;

        updatePage("alice", pageId, "<p>v2</p>");

        // Without expireOnEdit, the approval moves to version 2 with its status, bob's approval
        // and his comment. lastApprovedVersion advances to the new version.
        JsonNode carried = readPageApproval("alice", pageId, 2).json();
        assertEquals("approved", carried.get("status").asText());
        assertEquals(2, carried.get("version").asInt());
        assertEquals(2, carried.get("lastApprovedVersion").asInt());
        assertEquals("approved", memberStatus(carried, "key-bob"));
        assertEquals("ok", member(carried, "key-bob").get("comment").asText());
        assertEquals("pending", memberStatus(carried, "key-carol"));
        // Carrying an approval forward writes no mails.
        assertEquals(List.of(), mailHeadsSince(mailsBefore), "no request is sent again");
    }

    // ---- helpers

    /** Creates or updates the page approval at the page's version as alice, with both notification kinds on. */
    private static JsonNode putPageApproval(long pageId, String title, List<String> members, int quorum, boolean expireOnEdit) {
        // Uses the /approval/page endpoint rather than /approval, so no type or version is sent.
        Answer answer = rest("alice", "PUT", "/approval/page", Map.of("pageId", pageId, "title", title, "members", members,
                "quorumSize", quorum, "expireOnEdit", expireOnEdit, "requestNotificationsEnabled", true, "statusNotificationsEnabled", true));
        // Fails the calling test at once when the put is not accepted.
        assertEquals(200, answer.status(), answer.body());
        return answer.json();
    }

    private static Answer act(String user, String type, long pageId, int version, String uuid, String action) {
        // A mutable map so that the uuid, which only macro actions need, can be added.
        Map<String, Object> request = new HashMap<>(Map.of("type", type, "pageId", pageId, "version", version, "action", action));
        if (uuid != null) {
            request.put("uuid", uuid);
        }
        return rest(user, "POST", "/approval/action", request);
    }

    /** A macro action's resulting approval status. */
    private static String macroAction(String user, long pageId, int version, String uuid, String action) {
        Answer answer = act(user, "macro", pageId, version, uuid, action);
        assertEquals(200, answer.status(), answer.body());
        // Returns the approval's overall status after the action, not the acting member's status.
        return answer.json().get("status").asText();
    }

    /** The page approval as the exported service reads it (POST /approval is licence-gated). */
    private static Answer readPageApproval(String user, long pageId, int version) {
        // Does not check the status, because 204 with an empty body is a valid answer meaning
        // there is no current page approval.
        return call(user, "POST", "/host/services/ApprovalPluginComponent/getPageApproval", List.of(pageId, version));
    }

    private static Answer readMacroApproval(String user, long pageId, String macroId, String uuid, int version) {
        Answer answer = call(user, "POST", "/host/services/ApprovalPluginComponent/getMacroApproval", List.of(pageId, macroId, uuid, version));
        assertEquals(200, answer.status(), answer.body());
        return answer;
    }

    private static JsonNode member(JsonNode approval, String userKey) {
        for (JsonNode member : approval.get("members")) {
            if (userKey.equals(member.get("userKey").asText())) {
                return member;
            }
        }
        // Throws so the test fails with the whole approval shown when the member is absent.
        throw new AssertionError(userKey + " is no member of " + approval);
    }

    private static String memberStatus(JsonNode approval, String userKey) {
        return member(approval, userKey).get("status").asText();
    }

    /** Titles of the user's in-app notifications that point at the page. */
    private static List<String> notificationTitles(String user, long pageId) {
        List<String> titles = new ArrayList<>();
        for (JsonNode notification : call(user, "GET", "/host/notifications", null).json()) {
            // Titles are kept in the order the host returns them. Callers test with contains or an
            // empty list, except where the order is asserted.
            if (notification.get("url").asText().endsWith("pageId=" + pageId)) {
                titles.add(notification.get("title").asText());
            }
        }
        return titles;
    }

    /** Recipient and subject lines of the mails written after the first {@code from}. */
    private static List<String> mailHeadsSince(int from) throws IOException {
        String[] all = mails();
        // Streams the mails from index from to the end and keeps the text before the first blank
        // line; for example, "To: bob\nSubject: Approval Requested on Spec".
        return Arrays.stream(all, from, all.length).map(mail -> mail.substring(0, mail.indexOf("\n\n"))).toList();
    }
}
