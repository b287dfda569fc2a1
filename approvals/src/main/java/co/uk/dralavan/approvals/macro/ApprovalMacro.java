/*
 * Renders an approval macro inside Confluence content, choosing the output by the conversion
 * context's output type. execute first reads the page ID, the rendered version, the macro ID, the
 * macro's uuid parameter and the latest version from the context. It then hands them to one of two
 * Velocity renderers. The display path passes only identifiers to a template, while other
 * non-preview outputs fetch the approval from ApprovalService and render its fields on the server.
 * Any exception on the way, including a missing uuid or macro ID, is shown through the error
 * template instead of failing the page.
 */
package co.uk.dralavan.approvals.macro;

import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.service.ApprovalService;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApprovalMacro implements Macro {

    private final ApprovalService approvalService;
    @ComponentImport
    private final VelocityHelperService velocityHelperService;

    @Inject
    public ApprovalMacro(ApprovalService approvalService, VelocityHelperService velocityHelperService) {
        this.approvalService = approvalService;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
        try {

            // All five context values are read before the switch, so even a preview falls into the
            // error template when the entity, macro ID or uuid is missing.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            //Get Context Parameters
            long pageId = getPageId(conversionContext);
            int pageVersion = getPageVersion(conversionContext);
            String macroId = getMacroId(conversionContext);
            String uuid = getUuid(parameters);
            int latestVersion = getLatestVersion(conversionContext);
            // Only "display" gets the identifier-only template; "preview" returns a fixed
            // placeholder without touching approval data; every other output type takes the
            // server-rendered path, which loads the approval now.
            switch (conversionContext.getOutputType()) {
                case "display" -> {
                    return getReactRendered(user, pageId, pageVersion, macroId, uuid, latestVersion);
                }
                case "preview" -> {
                    return "<p>Preview</p>";
                }
                default -> {
                    return getServerRendered(user, pageId, pageVersion, macroId, uuid);
                }
            }

        } catch (Exception ex) {
            // The message is written into the macro's own parameter map under "error", and a copy
            // of that map becomes the template context, so the error template also sees the
            // macro's other parameters.
            parameters.put("error", ex.getMessage());
            return velocityHelperService.getRenderedTemplate("/templates/display/macro/error.vm", new HashMap<>(parameters));
        }

    }

    /**
     * Returns -1 when the context has no entity.
     */
    private int getLatestVersion(ConversionContext conversionContext) {
        ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null) {
            return entity.getLatestVersion().getVersion();
        }
        return -1;
    }

    /**
     * The service may throw any of the declared page, permission, version or missing-approval
     * exceptions, and execute turns each into the error template; only the listed approval fields
     * reach the template.
     */
    private String getServerRendered(ConfluenceUser user, long pageId, int pageVersion, String macroId, String uuid) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException {
        ApprovalJson macroApproval = approvalService.getMacroApproval(user, pageId, uuid, macroId, pageVersion);

        //Render the macro using Velocity
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("creator", macroApproval.getCreatorUsername());
        parameters.put("title", macroApproval.getTitle());
        parameters.put("expireOnEdit", macroApproval.getExpireOnEdit());
        parameters.put("expiryDate", macroApproval.getExpiryDate());
        parameters.put("quorumSize", macroApproval.getQuorumSize());
        parameters.put("members", macroApproval.getMembers());
        parameters.put("version", macroApproval.getVersion());
        parameters.put("superseded", macroApproval.getSuperseded());
        return velocityHelperService.getRenderedTemplate("/templates/display/macro/server.vm", parameters);
    }

    /**
     * Makes no service call; the template gets only identifiers and two version numbers, for
     * example pageVersion 3 with latestVersion 5 when an older version of the page is displayed.
     */
    private String getReactRendered(ConfluenceUser user, long pageId, int pageVersion, String macroId, String uuid, int latestVersion) {
        //Render the macro using Velocity
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pageId", pageId);
        parameters.put("pageVersion", pageVersion);
        parameters.put("macroId", macroId);
        parameters.put("macroUuid", uuid);
        parameters.put("latestVersion", latestVersion);
        return velocityHelperService.getRenderedTemplate("/templates/display/macro/react.vm", parameters);
    }

    /**
     * Takes the entity's latest version ID rather than the rendered entity's own ID;
     * requireNonNull turns a context without an entity into a NullPointerException that execute
     * reports.
     */
    private long getPageId(ConversionContext context) throws NullPointerException {
        return Objects.requireNonNull(context.getEntity()).getLatestVersionId();
    }

    private int getPageVersion(ConversionContext context) throws NullPointerException {
        return Objects.requireNonNull(context.getEntity()).getVersion();
    }

    /**
     * A definition without an identifier raises a NullPointerException whose message, "No Macro ID
     * Found", is what the error template shows.
     */
    private String getMacroId(ConversionContext context) throws NullPointerException {
        MacroDefinition macroDefinition = (MacroDefinition) context.getProperty("macroDefinition");
        MacroId macroId = macroDefinition.getMacroIdentifier().orElseThrow(() ->
                new NullPointerException("No Macro ID Found")
        );
        return macroId.getId();
    }

    /**
     * Until the macro's uuid parameter is set, the thrown message is what the error template
     * displays.
     */
    private String getUuid(Map<String, String> parameters) {
        String uuid = parameters.get("uuid");
        if (uuid != null) {
            return uuid;
        }
        throw new NullPointerException("This Approval Macro hasn't been set up yet.");
    }

    /**
     * The macro takes no body, so execute's body argument is never read.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
