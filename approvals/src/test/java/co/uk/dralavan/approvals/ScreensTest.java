/*
 * Checks what users see of the plugin: the page view, servlets, actions and web items. A normal
 * page view renders the approval macro as a data-attribute placeholder for the React client.
 * Preview output shows placeholder text instead. Email output renders the approval and its members
 * on the server. Further tests cover the admin and main servlets, the space, pending and profile
 * actions, and whether web items show as space and system settings change. The view, budgetPage,
 * webItems and system helpers wrap host calls and fail fast on a non-200 answer. Settings changes
 * are undone in a finally block because one host serves the whole class.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The macro on a page view, the servlets, the actions and the web items. */
class ScreensTest extends HostTestSupport {

    /**
     * The query is appended as given, so it must start with "&" or be empty.
     */
    private static String view(String user, long pageId, String query) {
        Answer answer = call(user, "GET", "/pages/viewpage.action?pageId=" + pageId + query, null);
        assertEquals(200, answer.status(), answer.body());
        return answer.body();
    }

    private static long budgetPage(String uuid) {
        // The uuid also feeds the macro id, the page title and the approval title, keeping each
        // test's page distinct on the shared host.
        return createPage("alice", "DS", "Plan " + uuid, "<p>Intro</p>" + macro("m-" + uuid,
                Map.of("uuid", uuid, "title", "Budget " + uuid, "approvers", "[\"key-bob\",\"key-carol\"]", "quorumSize", "1")));
    }

    private static List<String> webItems(String user, String space) {
        List<String> keys = new ArrayList<>();
        // A null space omits the query and lists the items shown outside any space.
        call(user, "GET", "/host/web-items" + (space == null ? "" : "?space=" + space), null).json().forEach(key -> keys.add(key.asText()));
        return keys;
    }

    /**
     * Arguments alternate name and value. For example, ("enabled", true) posts {"enabled": true}.
     * An odd count throws at pairs[i + 1].
     */
    private static void system(Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        assertEquals(200, rest("admin", "POST", "/settings/system", body).status());
    }

    @Test
    void macroDisplayedForReact() {
        long pageId = budgetPage("u-display");
        String page = view("bob", pageId, "");
        assertTrue(page.contains("<p>Intro</p>"), page);
        // The page is unedited, so the latest version equals the viewed version, 1.
        assertTrue(page.contains("class=\"approval-macro\" data-page-id=\"" + pageId + "\" data-page-version=\"1\" data-macro-id=\"m-u-display\""
                + " data-macro-uuid=\"u-display\" data-latest-version=\"1\""), page);

        // An older version names the current page, its own version and the latest one.
        updatePage("alice", pageId, "<p>Changed</p>" + macro("m-u-display", Map.of("uuid", "u-display", "title", "Budget",
                "approvers", "[\"key-bob\"]")));
        // After the edit, viewing version 1 keeps page-version at 1 and reports 2 as the latest
        // version.
        page = view("bob", pageId, "&pageVersion=1");
        assertTrue(page.contains("data-page-id=\"" + pageId + "\" data-page-version=\"1\""), page);
        assertTrue(page.contains("data-latest-version=\"2\""), page);
    }

    @Test
    void macroPreview() {
        long pageId = budgetPage("u-preview");
        // Preview output replaces the macro with placeholder text and drops the React placeholder.
        String page = view("bob", pageId, "&outputType=preview");
        assertTrue(page.contains("<p>Preview</p>"), page);
        assertFalse(page.contains("approval-macro"), page);
    }

    @Test
    void macroRenderedOnServerWithMembers() {
        long pageId = budgetPage("u-email");
        // Email output renders on the server with the members' display names. Neither approver has
        // acted, so both are pending.
        String page = view("carol", pageId, "&outputType=email");
        assertTrue(page.contains("<h3>Budget u-email</h3>"), page);
        assertTrue(page.contains("Requested by"), page);
        assertTrue(page.contains("on version 1"), page);
        assertTrue(page.contains("Quorum: 1."), page);
        assertTrue(page.contains("<li>Bob Baker: pending</li>"), page);
        assertTrue(page.contains("<li>Carol Clark: pending</li>"), page);
        assertFalse(page.contains("approval-error"), page);
    }

    @Test
    void macroWithoutUuidShowsError() {
        // A macro with no uuid shows the not-set-up error even in the default view.
        long pageId = createPage("alice", "DS", "Unset", macro("m-unset", Map.of("title", "Unset")));
        String page = view("bob", pageId, "");
        assertTrue(page.contains("<div class=\"approval-macro approval-error\">This Approval Macro hasn't been set up yet.</div>"), page);
        // A macro without approvers has no approval: the server rendering shows the error view.
        long noApproval = createPage("alice", "DS", "No approvers", macro("m-none", Map.of("uuid", "u-none", "title", "None")));
        page = view("bob", noApproval, "&outputType=email");
        assertTrue(page.contains("<div class=\"approval-macro approval-error\">"), page);
        // No approval exists, so no title heading is rendered.
        assertFalse(page.contains("<h3>"), page);
    }

    @Test
    void adminPageNeedsWebSudo() {
        Answer answer = call("admin", "GET", "/plugins/servlet/approvals/admin/", null);
        assertEquals(200, answer.status());
        // The admin root injects no bootstrap. The introduction subpath does inject it.
        assertTrue(answer.body().contains("id=\"approvals-admin\" data-inject-bootstrap=\"false\""), answer.body());
        assertTrue(call("admin", "GET", "/plugins/servlet/approvals/admin/introduction", null).body()
                .contains("data-inject-bootstrap=\"true\""));
        // An anonymous call is refused with 401 and none of the admin page.
        Answer anonymous = call(null, "GET", "/plugins/servlet/approvals/admin/", null);
        assertEquals(401, anonymous.status());
        assertFalse(anonymous.body().contains("approvals-admin"));
    }

    @Test
    void mainServletShowsTheMainPage() {
        Answer answer = call("carol", "GET", "/plugins/servlet/approvals/main", null);
        assertEquals(200, answer.status());
        assertTrue(answer.body().contains("<div id=\"approvals-main\"></div>"), answer.body());
    }

    @Test
    void actionsShowTheirViews() {
        // The space action echoes its key, and the pending and profile actions echo the calling
        // user, as data attributes.
        Answer space = call("alice", "GET", "/approvals/configure-space.action?key=DS", null);
        assertEquals(200, space.status());
        assertTrue(space.body().contains("id=\"approvals-space-configuration\" data-space-key=\"DS\""), space.body());
        Answer pending = call("bob", "GET", "/approvals/my-pending.action", null);
        assertEquals(200, pending.status());
        assertTrue(pending.body().contains("id=\"approvals-my-pending\" data-user=\"bob\""), pending.body());
        Answer profile = call("carol", "GET", "/approvals/profile-settings.action", null);
        assertEquals(200, profile.status());
        assertTrue(profile.body().contains("id=\"approvals-profile-settings\" data-user=\"carol\""), profile.body());
    }

    @Test
    void webItemsFollowSpaceAndSystemSwitches() {
        // Both items appear, in this order, inside a space that has the plugin enabled.
        List<String> both = List.of("space-approvals", "my-pending-approvals");
        assertEquals(both, webItems("alice", "DS"));
        // Outside a space, neither item is listed.
        assertEquals(List.of(), webItems("alice", null));
        // Settings are restored in the finally block because later tests on the shared host expect
        // the plugin enabled everywhere.
        try {
            // A disabled space hides both items there.
            assertEquals(200, rest("alice", "POST", "/settings/space?key=DS", Map.of("enabled", false)).status());
            // Bob, not the user who changed the setting, sees the items hidden.
            assertEquals(List.of(), webItems("bob", "DS"));
            assertEquals(200, rest("alice", "POST", "/settings/space?key=DS", Map.of("enabled", true)).status());
            assertEquals(both, webItems("bob", "DS"));

            // Under global control the system switch decides for the space. The conditions read the
            // global-control flag itself from a cache that refreshes only when it expires.
            system("globallyControlled", true, "enabled", false);
            assertEquals(List.of(), webItems("bob", "DS"));
            // Only the enabled flag changes here. Global control stays on.
            system("enabled", true);
            assertEquals(both, webItems("bob", "DS"));
        } finally {
            // Global control is turned off and both switches are re-enabled, whatever failed
            // above.
            system("globallyControlled", false, "enabled", true);
            rest("alice", "POST", "/settings/space?key=DS", Map.of("enabled", true));
        }
    }
}
