/*
 * Exposes REST endpoints for reading and changing approval settings at system and space level,
 * managing teams, resetting notifications, and running maintenance, statistics and migration. Each
 * endpoint first reads the current user from AuthenticatedUserThreadLocal and returns 401 when
 * there is none. Admin-only endpoints also require a Confluence administrator. The real work goes
 * to the injected services, and their checked exceptions are turned into HTTP status codes. After
 * system or space settings change, the shared ConditionCache is invalidated so that later checks
 * rebuild from the saved settings.
 */
package co.uk.dralavan.approvals.rest;

import co.uk.dralavan.approvals.cache.ConditionCache;
import co.uk.dralavan.approvals.json.request.ConsolidatedJson;
import co.uk.dralavan.approvals.json.request.SpaceSettingsCreationJson;
import co.uk.dralavan.approvals.json.request.TeamCreationJson;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;
import co.uk.dralavan.approvals.service.ApprovalMaintenanceService;
import co.uk.dralavan.approvals.service.ApprovalSpaceService;
import co.uk.dralavan.approvals.service.ApprovalSystemService;
import co.uk.dralavan.approvals.service.exception.InternalServerErrorException;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;
import co.uk.dralavan.approvals.service.exception.TeamNotFoundException;
import co.uk.dralavan.approvals.service.migration.ApprovalMigrationService;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Every endpoint path below is relative to /settings, and no endpoint shares both path and HTTP
 * method with another.
 */
@Path("/settings")
@PublicApi
public class SettingsRest {

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final PermissionManager permissionManager;
    /**
     * Shared cache that is invalidated only by the two settings updates; team, notification,
     * maintenance and migration calls leave it alone.
     */
    private final ConditionCache conditionCache;
    private final ApprovalSystemService approvalSystemService;
    private final ApprovalSpaceService approvalSpaceService;
    private final ApprovalMaintenanceService approvalMaintenanceService;
    private final ApprovalMigrationService approvalMigrationService;

    /**
     * Dependencies come only through the constructor, and the fields are final, so each reference
     * is fixed for the life of the resource.
     */
    @Inject
    public SettingsRest(ApprovalSystemService approvalSystemService,
                        ApprovalSpaceService approvalSpaceService,
                        PermissionManager permissionManager,
                        ConditionCache conditionCache,
                        UserAccessor userAccessor,
                        ApprovalMaintenanceService approvalMaintenanceService,
                        ApprovalMigrationService approvalMigrationService) {
        this.approvalSystemService = approvalSystemService;
        this.approvalSpaceService = approvalSpaceService;
        this.permissionManager = permissionManager;
        this.conditionCache = conditionCache;
        this.userAccessor = userAccessor;
        this.approvalMaintenanceService = approvalMaintenanceService;
        this.approvalMigrationService = approvalMigrationService;
    }

    @GET
    @Path("/system")
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response getSettings(@Context HttpServletRequest request) {
        // Any signed-in user may read the system settings; unlike the POST below, there is no
        // administrator check here.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(approvalSystemService.getSettings()).build();
    }

    @POST
    @Path("/system")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @WebSudoRequired
    @PublicApi
    public Response updateSettings(@Context HttpServletRequest request, SystemSettingsJson systemSettingsJson) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // A signed-in user who is not an administrator gets the same 401 as an anonymous caller,
        // so the response does not tell the two cases apart.
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        SystemSettingsJson settings = approvalSystemService.updateSettings(systemSettingsJson);

        // Invalidation runs after the update has returned, so entries rebuilt from now on see the
        // saved settings. If updateSettings throws, this line is skipped.
        conditionCache.invalidateCaches();

        return Response.ok(settings).build();
    }

    @GET
    @Path("/space")
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response getSpaceSettings(@Context HttpServletRequest request, @QueryParam("key") String key) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The service checks the user's rights to the space and raises
            // NoSpacePermissionException when they are lacking.
            return Response.ok(approvalSpaceService.getSettings(key, user)).build();
        } catch (NoSpacePermissionException e) {
            // On this GET, lacking space permission is reported as 404, while the POST for the
            // same path reports it as 401.
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (InvalidJsonException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @GET
    @Path("/consolidated")
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response getSettings(@Context HttpServletRequest request, @QueryParam("key") String key) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            SystemSettingsJson systemSettings = approvalSystemService.getSettings();
            SpaceSettingsCreationJson rawSpaceSettings = approvalSpaceService.getSettings(key, user);

            ConsolidatedJson consolidatedJson = ConsolidatedJson.map(rawSpaceSettings, true);

            // When the system is globally controlled, the system enabled flag replaces the space
            // flag. For example, global control on with the system disabled and the space enabled
            // gives a disabled result, so the merging block below is skipped.
            if (systemSettings.getGloballyControlled()) {
                consolidatedJson.setEnabled(systemSettings.getEnabled());
            }
            if (consolidatedJson.isEnabled()) {
                // To use the global space group, we need to have none for our space
                List<String> spaceGroups = consolidatedJson.getCreateApprovalGroups();
                // An empty space group list means the space inherits the system groups. For
                // example, space [] and system ["approvers"] gives ["approvers"], while a space
                // list of ["editors"] is kept as is.
                if (spaceGroups.size() == 0) {
                    consolidatedJson.setCreateApprovalGroups(systemSettings.getCreateApprovalGroups());
                }
                // The status texts always come from the system settings when approvals are
                // enabled, whatever the space settings held.
                consolidatedJson.setApprovedText(systemSettings.getApprovedText());
                consolidatedJson.setPendingText(systemSettings.getPendingText());
                consolidatedJson.setRejectedText(systemSettings.getRejectedText());
                consolidatedJson.setExpiredText(systemSettings.getExpiredText());
            }

            // In case the global ones are used
            if (consolidatedJson.getCreateApprovalGroups().size() != 0) {
                // This is computed against the merged list, so inherited system groups count as
                // well. For example, a user in "approvers" gets true when the list was inherited
                // as ["approvers"].
                consolidatedJson.setPermission(hasPermission(user, consolidatedJson.getCreateApprovalGroups()));
            }

            return Response.ok(consolidatedJson).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (InvalidJsonException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Returns true as soon as one of the user's group names is in groups. For example, a user in
     * ["staff", "approvers"] matches ["approvers"] on the second pass. An empty groups list always
     * gives false.
     */
    private boolean hasPermission(ConfluenceUser user, List<String> groups) {
        for (String groupName : userAccessor.getGroupNames(user)) {
            if (groups.contains(groupName)) {
                return true;
            }
        }
        return false;
    }

    @POST
    @Path("/space")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response updateSpaceSettings(@Context HttpServletRequest request,
                                        @QueryParam("key") String key,
                                        SpaceSettingsCreationJson spaceSettingsCreationJson) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The service both checks the user's space rights and saves the settings, then returns
            // what was stored, which is echoed back to the caller.
            SpaceSettingsCreationJson settings = approvalSpaceService.updateSettings(spaceSettingsCreationJson, key, user);
            // Reached only when the update succeeds; if either exception is thrown, the cache is
            // left untouched.
            conditionCache.invalidateCaches();
            return Response.ok(settings).build();
        } catch (InvalidJsonException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    @POST
    @Path("/team")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response updateTeam(@Context HttpServletRequest request,
                               @QueryParam("key") String key,
                               TeamCreationJson teamCreationJson) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Creates a team or updates an existing one in the space given by key. Four exception
            // types map to 400, 401, 500 and 404 respectively, and the condition cache is not
            // invalidated here.
            return Response.ok(approvalSpaceService.updateOrCreateTeam(user, key, teamCreationJson)).build();
        } catch (InvalidJsonException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (InternalServerErrorException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (TeamNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @DELETE
    @Path("/team")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response deleteTeam(@Context HttpServletRequest request, @QueryParam("id") int id) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Only internal and permission failures are mapped here; any other exception from
            // deleteTeam propagates out of this method.
            approvalSpaceService.deleteTeam(user, id);
            return Response.ok().build();
        } catch (InternalServerErrorException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (NoSpacePermissionException e) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    @POST
    @Path("/reset-my-notifications")
    @Produces({MediaType.APPLICATION_JSON})
    @PublicApi
    public Response resetMyNotifications(@Context HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Affects only the calling user, so no administrator check or web sudo is needed.
        approvalSystemService.removeMyNotifications(user);
        return Response.ok().build();
    }

    @POST
    @Path("/reset-all-notifications")
    @Produces({MediaType.APPLICATION_JSON})
    @WebSudoRequired
    @PublicApi
    public Response resetAllNotifications(@Context HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Clears notifications for all users, so this endpoint needs both administrator rights and
        // web sudo.
        approvalSystemService.removeAllNotifications();
        return Response.ok().build();
    }

    @POST
    @Path("/maintenance")
    @Produces({MediaType.APPLICATION_JSON})
    @WebSudoRequired
    @PublicApi
    public Response performMaintenance(@Context HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Runs the same cleanup as the scheduled maintenance job, but synchronously on the request
        // thread, so the response waits for it to finish.
        approvalMaintenanceService.performCleanup();
        return Response.ok().build();
    }

    @GET
    @Path("/statistics")
    @Produces({MediaType.APPLICATION_JSON})
    @WebSudoRequired
    @PublicApi
    public Response getStatistics(@Context HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A read-only endpoint, yet it still needs web sudo and administrator rights like the
        // other maintenance calls.
        return Response.ok(approvalMaintenanceService.getStatistics()).build();
    }

    @POST
    @Path("/migration")
    @Produces({MediaType.APPLICATION_JSON})
    @WebSudoRequired
    @PublicApi
    public Response migrateFromServiceRocket(@Context HttpServletRequest request,
                                             @QueryParam("deleteOldApprovals") boolean deleteOldApprovals) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The migration result object is returned as the response body with 200; the current user
        // is passed through to the service.
        return Response.ok(approvalMigrationService.migrateFromServiceRocket(user, deleteOldApprovals)).build();
    }
}
