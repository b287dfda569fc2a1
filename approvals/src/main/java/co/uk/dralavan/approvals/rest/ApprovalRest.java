/*
 * Exposes approval operations over REST under /approval: reading an approval, creating or updating
 * page approvals, superseding a page's approvals, acting on an approval, and fetching statistics.
 * Handlers take the caller from AuthenticatedUserThreadLocal and delegate the work to
 * ApprovalService, or to ConfluencePageUtils for the view check before a delete. Each translates
 * the service's checked exceptions into HTTP statuses whose bodies come from getErrorJson. Several
 * request bodies carry a type of "page" or "macro" that selects which service method runs, and
 * other types get 400. Only getApproval checks the license.
 */
package co.uk.dralavan.approvals.rest;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.ErrorJson;
import co.uk.dralavan.approvals.json.request.AccessRequest;
import co.uk.dralavan.approvals.json.request.ActionRequest;
import co.uk.dralavan.approvals.json.request.ApprovalCreationJson;
import co.uk.dralavan.approvals.json.request.ApprovalCreationPageJson;
import co.uk.dralavan.approvals.service.ApprovalLicenseService;
import co.uk.dralavan.approvals.service.ApprovalService;
import co.uk.dralavan.approvals.service.enumerator.ErrorType;
import co.uk.dralavan.approvals.service.enumerator.LicenseType;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;
import co.uk.dralavan.approvals.service.exception.OutdatedApprovalException;
import co.uk.dralavan.approvals.utils.ConfluencePageUtils;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.http.HttpStatus;

import java.text.ParseException;

/**
 * <p>
 * This class will handle the REST API Requests.
 */
@Path("/approval")
@PublicApi
public class ApprovalRest {

    @ComponentImport
    private final PageManager pageManager;

    private final ApprovalService approvalService;
    private final ApprovalLicenseService approvalLicenseService;
    private final ConfluencePageUtils confluencePageUtils;

    @Inject
    public ApprovalRest(ApprovalService approvalService, PageManager pageManager, ApprovalLicenseService approvalLicenseService, ConfluencePageUtils confluencePageUtils) {
        this.approvalService = approvalService;
        this.pageManager = pageManager;
        this.approvalLicenseService = approvalLicenseService;
        this.confluencePageUtils = confluencePageUtils;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    @PublicApi
    public Response getApproval(@Context HttpServletRequest request, AccessRequest accessRequest) {
        // Checks run in this order: missing body 400, no license 403, missing page ID 400, so an
        // unlicensed site answers 403 even to a request without a page ID.
        if (accessRequest == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
        }
        if (approvalLicenseService.getLicense() == LicenseType.NO_LICENSE) {
            return Response.status(HttpStatus.SC_FORBIDDEN).entity(getErrorJson(ErrorType.UNLICENSED)).build();
        }
        if (accessRequest.getPageId() == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDPAGEID)).build();
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // An anonymous caller gets status 200 with the anonymous error body, where the write
        // handlers below answer 401.
        if (user == null) {
            return Response.ok(getErrorJson(ErrorType.ANONYMOUS)).build();
        }
        try {

            ApprovalJson approval;
            switch (accessRequest.getType()) {
                case "page" -> {
                    // A page request loads the page first so a missing page maps to 404; the
                    // service then gets the page's latest version ID, with the requested version
                    // number passed unchanged.
                    Page page = pageManager.getPage(accessRequest.getPageId());
                    if (page == null) {
                        throw new NoPageException();
                    }
                    long pageId = page.getLatestVersion().getId();
                    approval = approvalService.getPageApproval(user, pageId, accessRequest.getVersion());
                }
                case "macro" -> {
                    // Macro requests skip the page lookup and pass the request's page ID, uuid,
                    // macro ID and version straight to the service.
                    approval = approvalService.getMacroApproval(user, accessRequest.getPageId(), accessRequest.getUuid(), accessRequest.getMacroId(), accessRequest.getVersion());
                }
                default -> {
                    // An unrecognised type gets a bare 400 with no error body.
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
            }
            // A null result from the service and a NoApprovalException both end as 404 with the
            // not-found message.
            if (approval != null) {
                return Response.ok(approval).build();
            }
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (NoPageException | NoApprovalException e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (NoPagePermissionException e) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDPAGE)).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDSPACE)).build();
        } catch (NoPageVersionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PublicApi
    public Response updateApproval(@Context HttpServletRequest request, ApprovalCreationJson approvalJson) {
        // Unlike getApproval, this handler makes no license check.
        if (approvalJson == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
        }
        if (approvalJson.getPageId() == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDPAGEID)).build();
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user == null) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.ANONYMOUS)).build();
        }
        try {
            if ("page".equals(approvalJson.getType())) {
                // The approval for the version before the requested one is treated as the existing
                // approval; a request for version 7 reads the approval for version 6 and hands it
                // to postPageApproval.
                ApprovalJson existingApproval = approvalService.getPageApproval(user, approvalJson.getPageId(), approvalJson.getVersion() - 1);
                ApprovalJson newApproval = approvalService.postPageApproval(user, approvalJson.getPageId(), approvalJson, existingApproval);
                return Response.ok(newApproval).build();
            }
            // Any type other than "page", including "macro" and null, gets a bare 400.
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (NoSpacePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDSPACE)).build();
        } catch (NoPagePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDPAGE)).build();
        } catch (NoPageException | NoPageVersionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (InvalidJsonException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
        } catch (NoApprovalException e) {
            e.printStackTrace();
            // A missing approval here answers 500 with no body, where getApproval answers 404.
            return Response.serverError().build();
        }
    }

    /**
     * Does not delete records: after the view check, the service marks the page's approvals
     * superseded and the response is an empty 200.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PublicApi
    public Response deleteApproval(@Context HttpServletRequest request, AccessRequest accessRequest) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.ANONYMOUS)).build();
        }
        try {
            // Only a user who may view the page supersedes its approvals.
            confluencePageUtils.getConfluencePage(user, accessRequest.getPageId(), null);
        } catch (NoPageException | NoPageVersionException e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDSPACE)).build();
        } catch (NoPagePermissionException e) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDPAGE)).build();
        }
        // Integer.MAX_VALUE is passed as the version argument, a value no real page version
        // reaches.
        approvalService.markSupersededPageApprovals(accessRequest.getPageId(), Integer.MAX_VALUE);
        return Response.ok().build();
    }

    /**
     * Maps each ErrorType to the fixed message placed in the response body; any type not listed
     * falls through to "Unknown Error".
     */
    private ErrorJson getErrorJson(ErrorType type) {
        return switch (type) {
            case ANONYMOUS -> new ErrorJson("Anonymous Access Not Allowed");
            case INVALIDJSON -> new ErrorJson("Invalid JSON Input");
            case INVALIDPAGEID -> new ErrorJson("Invalid Page ID");
            case NOTFOUND -> new ErrorJson("No Record Found");
            case UNAUTHORIZEDSPACE -> new ErrorJson("Unauthorized Access (Space Permission)");
            case UNAUTHORIZEDPAGE -> new ErrorJson("Unauthorized Access (Page Permission)");
            case DISABLED -> new ErrorJson("Operation Disabled (Space or System level))");
            case INVALIDMEMBERS -> new ErrorJson("One or more Users are invalid");
            case UNLICENSED -> new ErrorJson("License is expired/invalid");
            default -> new ErrorJson("Unknown Error");
        };
    }

    /**
     * Dispatches on the request type to the page or macro action in ApprovalService and returns
     * whatever it produces as the entity; the user is passed on as read, with no anonymous check
     * in this handler.
     */
    @POST
    @Path("/action")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response actionApproval(@Context HttpServletRequest request, ActionRequest actionRequest) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try {
            if (actionRequest.getType().equals("page")) {
                return Response.ok().entity(approvalService.actionPageApproval(user, actionRequest)).build();
            } else if (actionRequest.getType().equals("macro")) {
                return Response.ok().entity(approvalService.actionMacroApproval(user, actionRequest)).build();
            } else {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
            }

        } catch (NoPageException | NoApprovalException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (NoSpacePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDSPACE)).build();
        } catch (NoPagePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDPAGE)).build();
        } catch (NoPageVersionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (OutdatedApprovalException e) {
            e.printStackTrace();
            // An outdated approval answers 401 with the invalid-JSON message, while a missing
            // page, version or approval answers 404.
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
        }
    }


    /**
     * Creates the page approval when none exists for the requested version and updates it
     * otherwise; the page must exist before any defaults are applied, or the answer is 404.
     */
    @PUT
    @Path("/page")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUpdatePageApproval(@Context HttpServletRequest request, ApprovalCreationPageJson approvalCreationJson) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.ANONYMOUS)).build();
        }
        Long pageId = approvalCreationJson.getPageId();
        if (pageId == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDPAGEID)).build();
        }
        Page page = pageManager.getPage(pageId);
        if (page == null) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        }
        try {
            // Set Defaults to approval
            ApprovalCreationJson approvalJson = approvalService.setPageApprovalDefaultsNoCheck(user, approvalCreationJson, page);

            // The version left on approvalJson after defaults are applied selects the existing
            // approval, while the raw entity needed by updateExistingApproval is looked up by the
            // page's current version.
            ApprovalJson existingApproval = approvalService.getPageApproval(user, approvalJson.getPageId(), approvalJson.getVersion());
            Approval rawExistingApproval = approvalService.getRawPageApproval(user, pageId, page.getVersion());
            final ApprovalJson newApproval;
            // A non-null existing approval chooses an update that passes the raw entity; otherwise
            // a new approval is posted with no predecessor.
            if (existingApproval != null) {
                newApproval = approvalService.updateExistingApproval(user, approvalJson.getPageId(), approvalJson, rawExistingApproval);
            } else {
                newApproval = approvalService.postPageApproval(user, approvalJson.getPageId(), approvalJson, null);
            }
            return Response.ok(newApproval).build();
        } catch (NoPageException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (NoSpacePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDSPACE)).build();
        } catch (NoPagePermissionException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.UNAUTHORIZEDPAGE)).build();
        } catch (NoPageVersionException | NoApprovalException e) {
            e.printStackTrace();
            // A missing version or approval answers 401 with the not-found message; invalid JSON
            // or a ParseException from the service calls answers 400.
            return Response.status(HttpStatus.SC_UNAUTHORIZED).entity(getErrorJson(ErrorType.NOTFOUND)).build();
        } catch (InvalidJsonException | ParseException e) {
            e.printStackTrace();
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(getErrorJson(ErrorType.INVALIDJSON)).build();
        }
    }

    /**
     * When limit is absent from the query string, JAX-RS supplies 0 for the primitive int, and
     * that value is passed on unchanged; anonymous callers get a bare 401.
     */
    @GET
    @Path("/stats")
    @Produces(MediaType.APPLICATION_JSON)
    @PublicApi
    public Response getStatistics(@Context HttpServletRequest request, @QueryParam("limit") int limit) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            return Response.ok(approvalService.getStatistics(limit)).build();
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }
}
