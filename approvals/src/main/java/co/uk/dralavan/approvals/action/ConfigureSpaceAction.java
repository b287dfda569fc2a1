/*
 * Space admin action whose default handler only returns INPUT, showing the input view.
 */
package co.uk.dralavan.approvals.action;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

public class ConfigureSpaceAction extends SpaceAdminAction {

    @Override
    public String doDefault()
    {
        return INPUT;
    }
}
