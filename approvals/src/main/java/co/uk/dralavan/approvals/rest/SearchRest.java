/*
 * Exposes two POST searches over approvals, each filtered by the user key, status and space from a
 * SearchRequest body: /search/meta delegates to the creator/updater search and /search to the
 * member search. Both read the caller from AuthenticatedUserThreadLocal and return 401 with no
 * body for anonymous callers. Otherwise they collect the service's result stream into a list for
 * the JSON response.
 */
package co.uk.dralavan.approvals.rest;

import co.uk.dralavan.approvals.json.request.SearchRequest;
import co.uk.dralavan.approvals.json.search.ApprovalSearchResultJson;
import co.uk.dralavan.approvals.service.ApprovalSearchService;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.stream.Collectors;
import java.util.stream.Stream;

@Path("/search")
@PublicApi
public class SearchRest {

    private final ApprovalSearchService approvalSearchService;

    @Inject
    public SearchRest(ApprovalSearchService approvalSearchService) {
        this.approvalSearchService = approvalSearchService;
    }

    @POST
    @Path("/meta")
    @Produces(MediaType.APPLICATION_JSON)
    @PublicApi
    public Response searchCreatorUpdators(@Context HttpServletRequest request, SearchRequest searchRequest) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            Stream<ApprovalSearchResultJson> approvals = approvalSearchService.searchApprovalCreatorUpdator(user, searchRequest.getUserKey(), searchRequest.getStatus(), searchRequest.getSpace());
            // The stream is consumed once, within this request, by collecting it into a list that
            // can be serialised as the response entity.
            return Response.ok(approvals.collect(Collectors.toList())).build();
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @PublicApi
    public Response searchMembers(@Context HttpServletRequest request, SearchRequest searchRequest) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            Stream<ApprovalSearchResultJson> approvals = approvalSearchService.searchApprovalMembers(user, searchRequest.getUserKey(), searchRequest.getStatus(), searchRequest.getSpace());
            return Response.ok(approvals.collect(Collectors.toList())).build();
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }
}
