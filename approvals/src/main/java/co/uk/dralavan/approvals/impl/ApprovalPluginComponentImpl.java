/*
 * Offers approval lookups to other plugins as a service registered under the
 * ApprovalPluginComponent interface. Each lookup goes straight to ApprovalService with no checks
 * of its own. Permission and existence rules, and the checked exceptions of the macro lookup,
 * therefore come from that service. getName only reports a label built from the host application's
 * display name.
 */
package co.uk.dralavan.approvals.impl;

import co.uk.dralavan.approvals.api.ApprovalPluginComponent;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.service.ApprovalService;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@ExportAsService({ApprovalPluginComponent.class})
@Named("approvalPluginComponent")
public class ApprovalPluginComponentImpl implements ApprovalPluginComponent {
    @ComponentImport
    private final ApplicationProperties applicationProperties;

    private final ApprovalService approvalService;

    @Inject
    public ApprovalPluginComponentImpl(final ApplicationProperties applicationProperties, final ApprovalService approvalService) {
        this.applicationProperties = applicationProperties;
        this.approvalService = approvalService;
    }

    // Adds the display name when application properties were injected, so a display name of
    // Confluence gives myComponent:Confluence. Otherwise the bare label is returned.
    @Override
    public String getName() {
        if(null != applicationProperties) {
            return "myComponent:" + applicationProperties.getDisplayName();
        }
        
        return "myComponent";
    }

    @Override
    public ApprovalJson getPageApproval(ConfluenceUser user, long pageId, int version) {
        return this.approvalService.getPageApproval(user, pageId, version);
    }

    // The checked exceptions are declared so that those raised by the service reach the caller
    // unchanged.
    @Override
    public ApprovalJson getMacroApproval(ConfluenceUser user, long pageId, String macroId, String uuid, int version) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException {
        return this.approvalService.getMacroApproval(user, pageId, uuid, macroId, version);
    }
}
