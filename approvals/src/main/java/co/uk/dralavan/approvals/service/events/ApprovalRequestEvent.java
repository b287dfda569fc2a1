/*
 * A Confluence event that carries one approval, the title of its macro, and a map from recipient
 * string to approver type, for event listeners to read. Either constructor passes the source
 * object to the base event. The one-argument constructor leaves all three fields null until the
 * setters fill them.
 */
package co.uk.dralavan.approvals.service.events;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.service.enumerator.ApproverType;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import java.util.Map;

public class ApprovalRequestEvent extends ConfluenceEvent
{
    /**
     * Each key maps to APPROVAL or REAPPROVAL; the map is stored as passed, not copied, so later
     * changes by the caller show through.
     */
    private Map<String, ApproverType> recipientMap;
    private Approval approval;
    private String macroTitle;

    public ApprovalRequestEvent(Object src)
    {
        super(src);
    }

    public ApprovalRequestEvent(Object src, Map<String, ApproverType> recipientMap, Approval approval, String macroTitle)
    {
        super(src);
        this.recipientMap = recipientMap;
        this.approval = approval;
        this.macroTitle = macroTitle;
    }

    public Map<String, ApproverType> getRecipientMap()
    {
        return recipientMap;
    }

    public void setRecipientMap(Map<String, ApproverType> recipientMap)
    {
        this.recipientMap = recipientMap;
    }

    public Approval getApproval()
    {
        return approval;
    }

    public void setApproval(Approval approval)
    {
        this.approval = approval;
    }

    public String getMacroTitle()
    {
        return macroTitle;
    }

    public void setMacroTitle(String macroTitle)
    {
        this.macroTitle = macroTitle;
    }
}
