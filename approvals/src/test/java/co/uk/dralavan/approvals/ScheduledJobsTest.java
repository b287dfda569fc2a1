/*
 * Runs the plugin's expiry, maintenance and statistics jobs on demand through the host's jobs
 * endpoint, then checks what each job changed. Each test builds pages holding approval macros and
 * may approve, trash or edit them. It then calls runJob and reads the outcome back. Approval state
 * comes from the exported getMacroApproval service, mail from the data folder, and notifications
 * and counts from the host and settings endpoints. One host serves the whole class, so mails,
 * counts and stats history are compared as before-and-after differences. Notifications are
 * filtered to this test's titles.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled expiry, maintenance and statistics jobs, run now through the host.
 */
class ScheduledJobsTest extends HostTestSupport {

    @Test
    void expiryJobExpiresApprovalsPastTheirExpiryDate() throws Exception {
        // One expiry date is long past and the other is far in the future, so the job should
        // expire only the first approval.
        long page = createPage("alice", "DS", "Expiring", approval("m-e1", "u-e1", "Lapsed", "2000-01-01")
                + approval("m-e2", "u-e2", "Later", "2999-01-01"));
        // Bob approves before the job runs, so the check below sees his vote turned to expired
        // while carol's stays pending.
        assertEquals(200, rest("bob", "POST", "/approval/action", Map.of("type", "macro", "pageId", page, "version", 1, "uuid", "u-e1", "action", "approved")).status());
        // Mails already on disk are counted so that only those written by the job are inspected
        // later.
        int mailsBefore = mails().length;

        runJob("approvalExpiryJob");

        JsonNode lapsed = macroApproval(page, "m-e1", "u-e1");
        assertEquals("expired", lapsed.get("status").asText());
        // Expiring also clears the expiry date.
        assertTrue(lapsed.get("expiryDate").isNull());
        assertEquals(Map.of("key-bob", "expired", "key-carol", "pending"), memberStatuses(lapsed));
        JsonNode later = macroApproval(page, "m-e2", "u-e2");
        assertEquals("pending", later.get("status").asText());
        assertFalse(later.get("expiryDate").isNull());

        // This relies on the file-name sort in mails() placing the job's new files after the
        // earlier ones.
        List<String> sent = Arrays.asList(mails()).subList(mailsBefore, mails().length);
        // Exactly two mails are expected: the status update to alice, who created the page, and
        // the expiry notice to bob.
        assertEquals(2, sent.size(), sent.toString());
        assertTrue(sent.stream().anyMatch(mail -> mail.startsWith("To: alice\nSubject: Approval Update: Lapsed (Expired)")), sent.toString());
        assertTrue(sent.stream().anyMatch(mail -> mail.startsWith("To: bob\nSubject: Approval Expired on Lapsed")), sent.toString());
        // Bob gets a reapproval request for the expired approval. Carol, who never voted, gets
        // none for it.
        assertEquals(List.of("Approval Pending on 'Later'", "Reapproval Pending on 'Lapsed'"), notificationTitles("bob"));
        assertEquals(List.of("Approval Pending on 'Later'"), notificationTitles("carol"));
    }

    @Test
    void maintenanceJobRemovesApprovalsOfTrashedPagesAndKeepsCurrentOnes() {
        long trashed = createPage("alice", "DS", "Trashed", approval("m-t1", "u-t1", "Binned", null));
        long kept = createPage("alice", "DS", "Kept", approval("m-t2", "u-t2", "Kept", null));
        call("alice", "POST", "/host/pages/" + trashed + "/trash", null);
        // The trashed page's approval is still counted at this point, until the job runs.
        int total = statistics().get("total").asInt();

        runJob("approvalMaintenanceJob");

        // Exactly one row goes, the trashed page's approval. The kept page's approval survives.
        assertEquals(total - 1, statistics().get("total").asInt());
        Answer gone = call("admin", "POST", "/host/services/ApprovalPluginComponent/getMacroApproval", List.of(trashed, "m-t1", "u-t1", 1));
        assertEquals(409, gone.status());
        assertTrue(gone.body().contains("NoApprovalException"), gone.body());
        assertEquals("pending", macroApproval(kept, "m-t2", "u-t2").get("status").asText());
    }

    @Test
    void statsJobStoresADatedSnapshotOfTheCurrentCounts() {
        // This first run stores a baseline snapshot to compare against.
        runJob("approvalStatsJob");
        // The time is taken after the baseline run, so only the second snapshot has to fall
        // between before and after.
        long before = System.currentTimeMillis();
        long page = createPage("alice", "DS", "Counted", approval("m-s1", "u-s1", "Counted", null));
        // The edit supersedes the version 1 row: only the version 2 row is current.
        updatePage("alice", page, approval("m-s1", "u-s1", "Counted", null));
        runJob("approvalStatsJob");
        long after = System.currentTimeMillis();
        JsonNode now = statistics();

        Answer answer = rest("bob", "GET", "/approval/stats", null);
        assertEquals(200, answer.status());
        JsonNode history = answer.json();
        // The last two history entries are this test's two snapshots, oldest first.
        JsonNode first = history.get(history.size() - 2);
        JsonNode second = history.get(history.size() - 1);
        // Pending grows by exactly one even though the edit left two version rows for the macro.
        assertEquals(first.get("pendingCount").asInt() + 1, second.get("pendingCount").asInt());
        // Nothing changes between the job and the statistics read, so the snapshot equals the live
        // counts.
        assertEquals(now.get("currentPending").asInt(), second.get("pendingCount").asInt());
        assertEquals(now.get("currentApproved").asInt(), second.get("approvedCount").asInt());
        assertEquals(now.get("currentRejected").asInt(), second.get("rejectedCount").asInt());
        assertEquals(now.get("currentExpired").asInt(), second.get("expiredCount").asInt());
        long date = second.get("date").asLong();
        // Both the date and the bounds are epoch milliseconds.
        assertTrue(date >= before && date <= after, "dated when the job ran: " + date);

        // With limit=1, only the newest snapshot comes back.
        JsonNode latest = rest("bob", "GET", "/approval/stats?limit=1", null).json();
        assertEquals(1, latest.size());
        assertEquals(second, latest.get(0));
    }

    // ---- helpers ----

    /** An approval macro with members bob and carol, quorum 1, both notification kinds on. */
    private static String approval(String macroId, String uuid, String title, String expiryDate) {
        // A LinkedHashMap keeps the parameters in insertion order in the generated storage XML.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("uuid", uuid);
        parameters.put("title", title);
        parameters.put("approvers", "[\"key-bob\",\"key-carol\"]");
        parameters.put("quorumSize", "1");
        parameters.put("requestNotifications", "true");
        parameters.put("statusNotifications", "true");
        // A null expiry date leaves the parameter out, so that approval never expires.
        if (expiryDate != null) {
            parameters.put("expiryDate", expiryDate);
        }
        return macro(macroId, parameters);
    }

    /**
     * The job runs as admin. A non-200 answer or success=false fails the calling test here.
     */
    private static void runJob(String key) {
        Answer answer = call("admin", "POST", "/host/jobs/" + key, null);
        assertEquals(200, answer.status(), answer.body());
        assertTrue(answer.json().get("success").asBoolean(), answer.body());
    }

    private static JsonNode macroApproval(long page, String macroId, String uuid) {
        // Version 1 is always read. Every page here is checked at its first version.
        Answer answer = call("admin", "POST", "/host/services/ApprovalPluginComponent/getMacroApproval", List.of(page, macroId, uuid, 1));
        assertEquals(200, answer.status(), answer.body());
        return answer.json();
    }

    private static Map<String, String> memberStatuses(JsonNode approval) {
        Map<String, String> statuses = new LinkedHashMap<>();
        // Maps each member's user key to their status, in member order.
        approval.get("members").forEach(member -> statuses.put(member.get("userKey").asText(), member.get("status").asText()));
        return statuses;
    }

    private static List<String> notificationTitles(String user) {
        List<String> titles = new ArrayList<>();
        call(user, "GET", "/host/notifications", null).json().forEach(notification -> titles.add(notification.get("title").asText()));
        // Only titles naming this class's 'Lapsed' or 'Later' approvals are kept, and sorted, so
        // other notifications and arrival order don't matter.
        return titles.stream().filter(title -> title.contains("'Lapsed'") || title.contains("'Later'")).sorted().toList();
    }

    private static JsonNode statistics() {
        // Statistics are read as admin and hold the live current* counts.
        Answer answer = rest("admin", "GET", "/settings/statistics", null);
        assertEquals(200, answer.status(), answer.body());
        return answer.json();
    }
}
