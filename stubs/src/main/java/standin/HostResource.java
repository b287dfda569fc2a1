/*
 * Stand-in for the Confluence host, written from the plugin's calls: its own operations, served under /host for the logged-in user.
 * Each page and space operation fires the event Confluence fires for it.
 */
package standin;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.web.Condition;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Confluence, whose own operations check the user's space and admin permissions, these
 * endpoints check only that someone is logged in. The one permission check made here is the
 * VIEWSPACE test in webItems, and exported services called through callService make only whatever
 * checks their own code makes.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class HostResource {

    private final Host host;
    private final ObjectMapper mapper = new ObjectMapper();

    HostResource(Host host) {
        this.host = host;
    }

    private static ConfluenceUser user() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            throw new NotAuthorizedException("Basic realm=\"Confluence\"");
        }
        return user;
    }

    private Page page(long id) {
        user();
        Page page = host.pages.getPage(id);
        if (page == null || !page.isLatestVersion()) {
            throw new NotFoundException("No current page " + id);
        }
        return page;
    }

    private Space space(String key) {
        Space space = host.directory.getSpace(key);
        if (space == null) {
            throw new NotFoundException("No space " + key);
        }
        return space;
    }

    private static Map<String, Object> describe(AbstractPage page) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", page.getId());
        out.put("version", page.getVersion());
        out.put("title", page.getTitle());
        out.put("space", page.getSpaceKey());
        out.put("status", page.getContentStatusObject());
        return out;
    }

    /** Creates a page from {space, title, body}, the body in storage format. */
    @POST
    @Path("pages")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Object> createPage(Map<String, String> request) {
        Page page = host.pages.create(space(request.get("space")), request.get("title"), request.get("body"), user());
        host.events.publish(new PageCreateEvent(this, page));
        return describe(page);
    }

    /** Saves a new version from {body} and, if given, {title}. */
    @PUT
    @Path("pages/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Object> updatePage(@PathParam("id") long id, Map<String, String> request) {
        Page page = page(id);
        host.pages.update(page, request.get("title"), request.get("body"), user());
        host.events.publish(new PageUpdateEvent(this, page));
        return describe(page);
    }

    @POST
    @Path("pages/{id}/move")
    public Map<String, Object> movePage(@PathParam("id") long id, @QueryParam("space") String spaceKey) {
        Page page = page(id);
        Space space = space(spaceKey);
        for (int version = 1; version <= page.getVersion(); version++) {
            host.pages.getPageByVersion(page, version).setSpace(space);
        }
        host.events.publish(new PageMoveEvent(this, page));
        return describe(page);
    }

    @POST
    @Path("pages/{id}/trash")
    public Map<String, Object> trashPage(@PathParam("id") long id) {
        Page page = page(id);
        page.setContentStatus(ContentStatus.TRASHED);
        host.events.publish(new PageTrashedEvent(this, page));
        return describe(page);
    }

    @POST
    @Path("pages/{id}/restore")
    public Map<String, Object> restorePage(@PathParam("id") long id) {
        Page page = page(id);
        page.setContentStatus(ContentStatus.CURRENT);
        host.events.publish(new PageRestoreEvent(this, page));
        return describe(page);
    }

    /** Purges a page and its versions. */
    @DELETE
    @Path("pages/{id}")
    public Map<String, Object> purgePage(@PathParam("id") long id) {
        // Unlike Confluence, which purges only a page already in the trash, page() checks just
        // that this is the latest version. A current page is therefore purged at once, and
        // PageRemoveEvent fires with no trash step before it.
        Page page = page(id);
        host.pages.purge(page);
        host.events.publish(new PageRemoveEvent(this, page));
        return describe(page);
    }

    @PUT
    @Path("pages/{id}/properties/{name}")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response setContentProperty(@PathParam("id") long id, @PathParam("name") String name, String value) {
        host.pages.setStringProperty(page(id), name, value);
        return Response.noContent().build();
    }

    @DELETE
    @Path("spaces/{key}")
    public Response removeSpace(@PathParam("key") String key) {
        user();
        Space space = space(key);
        host.directory.removeSpace(key);
        host.pages.purgeSpace(space);
        host.events.publish(new SpaceRemoveEvent(this, space));
        return Response.noContent().build();
    }

    @PUT
    @Path("spaces/{key}/bandana/{name}")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response setBandanaValue(@PathParam("key") String key, @PathParam("name") String name, String value) {
        user();
        host.platform.setValue(new ConfluenceBandanaContext(space(key).getKey()), name, value);
        return Response.noContent().build();
    }

    /** Runs a scheduled job now, by its job-config key. */
    @POST
    @Path("jobs/{key}")
    public Map<String, Object> runJob(@PathParam("key") String key) {
        user();
        JobRunner runner = host.jobs.get(key);
        if (runner == null) {
            throw new NotFoundException("No job " + key);
        }
        JobRunnerResponse response = Host.runJob(runner);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", response.isSuccess());
        out.put("message", response.getMessage());
        return out;
    }

    /** The logged-in user's in-app notifications. */
    @GET
    @Path("notifications")
    public Object notifications() {
        return host.notifications.findAll(user().getName());
    }

    /** The keys of the web items whose conditions show in the given space, which the user must be able to view. */
    @GET
    @Path("web-items")
    public List<String> webItems(@QueryParam("space") String spaceKey) {
        ConfluenceUser user = user();
        Space space = spaceKey == null ? null : space(spaceKey);
        if (space != null && !host.directory.hasPermission("VIEWSPACE", space, user)) {
            throw new NotFoundException("No space " + spaceKey);
        }
        // Conditions get a context holding only the space, or an empty one when no space key is
        // given, not the fuller context Confluence builds for its pages.
        Map<String, Object> context = space == null ? Map.of() : Map.of("space", space);
        List<String> shown = new ArrayList<>();
        for (Map.Entry<String, Condition> item : host.webItems.entrySet()) {
            if (item.getValue() == null || item.getValue().shouldDisplay(context)) {
                shown.add(item.getKey());
            }
        }
        return shown;
    }

    /**
     * Calls a method of an exported service as another plugin would: the body is the JSON array of
     * its arguments, leaving out each ConfluenceUser, which is the logged-in user.
     */
    @POST
    @Path("services/{service}/{method}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response callService(@PathParam("service") String service, @PathParam("method") String methodName, List<JsonNode> arguments) throws IllegalAccessException {
        ConfluenceUser user = user();
        for (Object bean : host.plugin.getBeansWithAnnotation(ExportAsService.class).values()) {
            for (Class<?> exported : bean.getClass().getAnnotation(ExportAsService.class).value()) {
                if (!exported.getName().equals(service) && !exported.getSimpleName().equals(service)) {
                    continue;
                }
                for (Method method : exported.getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    long given = List.of(types).stream().filter(type -> type != ConfluenceUser.class).count();
                    if (!method.getName().equals(methodName) || given != arguments.size()) {
                        continue;
                    }
                    Object[] values = new Object[types.length];
                    for (int i = 0, next = 0; i < types.length; i++) {
                        values[i] = types[i] == ConfluenceUser.class ? user : mapper.convertValue(arguments.get(next++), types[i]);
                    }
                    try {
                        return Response.ok(method.invoke(bean, values)).build();
                    } catch (InvocationTargetException e) {
                        Map<String, String> error = new LinkedHashMap<>();
                        error.put("exception", e.getCause().getClass().getName());
                        error.put("message", e.getCause().getMessage());
                        return Response.status(Response.Status.CONFLICT).entity(error).build();
                    }
                }
            }
        }
        throw new NotFoundException("No exported " + service + "." + methodName);
    }
}
