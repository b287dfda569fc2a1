package co.uk.dralavan.approvals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmokeTest extends HostTestSupport {
    @Test
    void systemSettingsAreServed() {
        assertEquals("Pending", rest("alice", "GET", "/settings/system", null).json().get("pendingText").asText());
    }
}
