package co.uk.dralavan.approvals.service.events;

import co.uk.dralavan.approvals.ao.Approval;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * Event carrying an approval whose status changed and the kind of change, such as "allApproved",
 * "oneRejected" or "expired".
 */
public class ApprovalStatusEvent extends ConfluenceEvent
{
    private final String type;
    private final Approval approval;

    public ApprovalStatusEvent(Object src, String type, Approval approval)
    {
        super(src);
        this.type = type;
        this.approval = approval;
    }

    public String getType()
    {
        return type;
    }

    public Approval getApproval()
    {
        return approval;
    }
}
