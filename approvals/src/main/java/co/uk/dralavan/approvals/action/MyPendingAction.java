/*
 * User profile action whose default handler just returns INPUT, rendering the input view.
 */
package co.uk.dralavan.approvals.action;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

public class MyPendingAction extends AbstractUserProfileAction {

    @Override
    public String doDefault()
    {
        return INPUT;
    }
}
