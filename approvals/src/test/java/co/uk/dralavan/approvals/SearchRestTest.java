/*
 * Exercises the two approval search endpoints over REST as the seed users. /search/meta finds
 * approvals a user created or last updated, and /search finds approvals in which the user is a
 * member. Each test first builds approvals through page creation, the page-approval PUT and the
 * action POST. It then queries with optional space, status and userKey filters. titles keeps only
 * results whose title starts with the test's prefix, so approvals left on the shared host by other
 * tests do not change the lists. found picks one result by exact title so its fields can be
 * checked.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** SearchRest: approvals by creator or updator, and by member. */
class SearchRestTest extends HostTestSupport {

    @Test
    void metaSearchFindsWhatAUserCreatedOrUpdatedByStatusAndSpace() {
        long demo = createPage("alice", "DS", "Meta demo", "<p>x</p>");
        putPageApproval("alice", demo, "MetaDS", List.of("key-bob", "key-carol"));
        long team = createPage("alice", "TS", "Meta team", "<p>x</p>");
        putPageApproval("alice", team, "MetaTS", List.of("key-bob"));
        // bob is the only member of MetaTS and its quorum is 1, so his vote moves MetaTS to
        // approved while MetaDS stays pending.
        act("bob", team, "approved");
        // Saving the DS approval again as admin makes admin its updator while alice stays its
        // creator; the key-admin filter below relies on this.
        putPageApproval("admin", demo, "MetaDS", List.of("key-bob", "key-carol"));

        assertEquals(List.of("MetaDS", "MetaTS"), titles("alice", "/search/meta", Map.of(), "Meta"));
        // The space filter is given in lower case yet matches TS.
        assertEquals(List.of("MetaTS"), titles("alice", "/search/meta", Map.of("space", "ts"), "Meta"));
        assertEquals(List.of("MetaTS"), titles("alice", "/search/meta", Map.of("status", "approved"), "Meta"));
        // carol can search by alice's key but still sees only what she may view, so the TS
        // approval is left out.
        assertEquals(List.of("MetaDS"), titles("carol", "/search/meta", Map.of("userKey", "key-alice"), "Meta"), "carol cannot view TS");
        assertEquals(List.of("MetaDS"), titles("alice", "/search/meta", Map.of("userKey", "key-admin"), "Meta"), "admin updated it");

        JsonNode found = found("alice", "/search/meta", Map.of("userKey", "key-admin"), "MetaDS");
        assertEquals("alice", found.get("creatorUsername").asText());
        assertEquals("admin", found.get("updatorUsername").asText());
        assertEquals("Ada Admin", found.get("updatorDisplayName").asText());
        assertEquals("DS", found.get("spaceKey").asText());
        assertEquals("Meta demo", found.get("pageTitle").asText());
        assertAll("with a status, each approval once, whatever its number of members",
                () -> assertEquals(List.of("MetaDS"), titles("alice", "/search/meta", Map.of("status", "pending"), "Meta")),
                () -> assertEquals(List.of("MetaDS"), titles("alice", "/search/meta", Map.of("status", "pending", "space", "DS"), "Meta")));
    }

    @Test
    void memberSearchFindsOutstandingOrByTheMembersOwnStatus() {
        // This approval comes from a macro in the page body rather than the page PUT. With two
        // approvers and quorumSize 2, bob's vote alone leaves it pending.
        createPage("alice", "DS", "Member demo", macro("m-mem", Map.of("uuid", "u-mem", "title", "MemDS",
                "approvers", "[\"key-bob\",\"key-carol\"]", "quorumSize", "2")));
        long team = createPage("alice", "TS", "Member team", "<p>x</p>");
        putPageApproval("alice", team, "MemTS", List.of("key-bob"));
        // The macro page's id is read back from the meta search by title, since the createPage
        // result is not kept.
        long demo = found("alice", "/search/meta", Map.of(), "MemDS").get("pageId").asLong();
        // A macro action names the macro's uuid and the page version, unlike the page action sent
        // by act.
        assertEquals(200, rest("bob", "POST", "/approval/action",
                Map.of("type", "macro", "pageId", demo, "version", 1, "uuid", "u-mem", "action", "approved")).status());

        // Without a status filter, /search lists only approvals still awaiting the member: bob has
        // voted on MemDS, so only MemTS remains.
        assertEquals(List.of("MemTS"), titles("bob", "/search", Map.of(), "Mem"), "bob has approved MemDS");
        assertEquals(List.of("MemDS"), titles("bob", "/search", Map.of("status", "approved"), "Mem"), "bob's own status, not the approval's");
        assertEquals(List.of(), titles("bob", "/search", Map.of("space", "DS"), "Mem"));
        assertEquals(List.of("MemDS"), titles("carol", "/search", Map.of(), "Mem"));
        assertEquals(List.of(), titles("carol", "/search", Map.of("userKey", "key-bob"), "Mem"), "carol cannot view TS");
        assertEquals(List.of("MemTS"), titles("alice", "/search", Map.of("userKey", "key-bob"), "Mem"));
        // The status field of a result is the approval's overall status, which is still pending
        // with one of two votes.
        assertEquals("pending", found("bob", "/search", Map.of("status", "approved"), "MemDS").get("status").asText());

        // Deleting the TS page approval leaves it out of every member search afterwards.
        rest("alice", "DELETE", "/approval", Map.of("pageId", team));
        assertEquals(List.of(), titles("bob", "/search", Map.of(), "Mem"), "superseded approvals are left out");
    }

    /**
     * Sends quorumSize 1 with expireOnEdit off; on failure the assertion message carries the
     * response body.
     */
    private static void putPageApproval(String user, long pageId, String title, List<String> members) {
        Answer answer = rest(user, "PUT", "/approval/page", Map.of("pageId", pageId, "title", title, "members", members, "quorumSize", 1, "expireOnEdit", false));
        assertEquals(200, answer.status(), answer.body());
    }

    /**
     * Acts on version 1, because pages here are created once and never edited.
     */
    private static void act(String user, long pageId, String action) {
        Answer answer = rest(user, "POST", "/approval/action", Map.of("type", "page", "pageId", pageId, "version", 1, "action", action));
        assertEquals(200, answer.status(), answer.body());
    }

    /** The titles, sorted, of the search results whose title starts with the prefix (other tests' approvals are left out). */
    private static List<String> titles(String user, String path, Map<String, String> request, String prefix) {
        Answer answer = rest(user, "POST", path, request);
        assertEquals(200, answer.status(), answer.body());
        List<String> titles = new ArrayList<>();
        for (JsonNode found : answer.json()) {
            if (found.get("title").asText().startsWith(prefix)) {
                titles.add(found.get("title").asText());
            }
        }
        // Sorting in natural order makes the assertions independent of the order the server
        // returns results in.
        titles.sort(null);
        return titles;
    }

    /**
     * Returns the first result whose title matches exactly and fails with an AssertionError when
     * none does. Unlike titles, it does not check the response status.
     */
    private static JsonNode found(String user, String path, Map<String, String> request, String title) {
        for (JsonNode found : rest(user, "POST", path, request).json()) {
            if (title.equals(found.get("title").asText())) {
                return found;
            }
        }
        throw new AssertionError("no " + title + " found");
    }
}
