/*
 * Calls the exported ApprovalPluginComponent over the host's services endpoint, the way another
 * plugin reaches it. The method name goes in the path and the argument list is posted as a JSON
 * array. Results come back as JSON. A failure comes back as 409 with the exception's fully
 * qualified class name. One test reads a macro approval and a page approval through the service.
 * The other test checks that lookups with nothing to return give an empty body or a named
 * exception.
 */
package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The exported ApprovalPluginComponent, called as another plugin calls it. */
class ExportedServiceTest extends HostTestSupport {

    @Test
    void anotherPluginReadsPageAndMacroApprovals() {
        long pageId = createPage("alice", "DS", "Exported", macro("m-x", Map.of("uuid", "u-x", "title", "Macro sign-off",
                "approvers", "[\"key-bob\"]", "quorumSize", "1")));
        // The page approval is created through REST, apart from the macro, so the page holds both
        // kinds of approval.
        assertEquals(200, rest("alice", "PUT", "/approval/page", Map.of("pageId", pageId, "title", "Page sign-off",
                "members", List.of("key-carol"), "quorumSize", 1, "expireOnEdit", false)).status());

        assertEquals("myComponent:Confluence", service("bob", "getName", List.of()).body());

        Answer page = service("bob", "getPageApproval", List.of(pageId, 1));
        assertEquals(200, page.status(), page.body());
        assertEquals("Page sign-off", page.json().get("title").asText());
        assertEquals("key-carol", page.json().get("members").get(0).get("userKey").asText());

        // Arguments go in the order page id, macro id, uuid, version.
        Answer macro = service("bob", "getMacroApproval", List.of(pageId, "m-x", "u-x", 1));
        assertEquals(200, macro.status(), macro.body());
        JsonNode approval = macro.json();
        assertEquals("Macro sign-off", approval.get("title").asText());
        assertEquals("m-x", approval.get("macroId").asText());
        assertEquals("u-x", approval.get("uuid").asText());
        assertEquals("pending", approval.get("status").asText());
    }

    @Test
    void lookupsAnswerNothingOrTheirExceptionWhenNoneIsFoundOrAllowed() {
        long pageId = createPage("alice", "TS", "Exported team", macro("m-t", Map.of("uuid", "u-t", "title", "Team sign-off",
                "approvers", "[\"key-bob\"]", "quorumSize", "1")));

        // The page has only a macro approval, so the page lookup answers an empty body rather than
        // an exception.
        assertEquals("", service("bob", "getPageApproval", List.of(pageId, 1)).body(), "no page approval");
        // The macro id and uuid are swapped here, so no approval matches.
        assertException("NoApprovalException", service("bob", "getMacroApproval", List.of(pageId, "u-t", "m-t", 1)));
        // The page was never edited, so it has no version 2.
        assertException("NoPageVersionException", service("bob", "getMacroApproval", List.of(pageId, "m-t", "u-t", 2)));
        assertException("NoSpacePermissionException", service("carol", "getMacroApproval", List.of(pageId, "m-t", "u-t", 1)));
    }

    private static Answer service(String user, String method, List<Object> arguments) {
        return call(user, "POST", "/host/services/ApprovalPluginComponent/" + method, arguments);
    }

    /**
     * The simple name is prefixed with the exception package to match the reported class name.
     */
    private static void assertException(String simpleName, Answer answer) {
        assertEquals(409, answer.status(), answer.body());
        assertEquals("co.uk.dralavan.approvals.service.exception." + simpleName, answer.json().get("exception").asText());
    }
}
