/*
 * Serves the admin page by rendering a Velocity template, but only inside a WebSudo-elevated
 * session. The last path segment of the request decides whether the template is told to inject
 * bootstrap content.
 */
package co.uk.dralavan.approvals.servlet;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.template.TemplateRenderer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A servlet which provides URL path mapping and renders a template.
 */
public class AdminServlet extends HttpServlet {
    @ComponentImport
    private final VelocityHelperService velocityHelperService;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final WebSudoManager webSudoManager;

    @Inject
    public AdminServlet(TemplateRenderer renderer, WebSudoManager webSudoManager, VelocityHelperService velocityHelperService) {
        super();
        this.renderer = renderer;
        this.webSudoManager = webSudoManager;
        this.velocityHelperService = velocityHelperService;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        try {
            // Throws WebSudoSessionException when the session is not elevated. Control then skips
            // all rendering and goes to the catch block.
            webSudoManager.willExecuteWebSudoRequest(req);
            resp.setContentType("text/html;charset=utf-8");
            Map<String, Object> params = new HashMap<>();
            String[] split = req.getRequestURI().split("/");
            // The last URI segment is used. For "/x/y/introduction", injectBootstrap is true; for
            // "/x/y/settings", it is false. Trailing empty segments are dropped by split, so
            // "/x/y/introduction/" also matches.
            String subPath = split[split.length - 1];
            params.put("injectBootstrap", subPath.equals("introduction"));
            try {
                resp.getWriter().write(velocityHelperService.getRenderedTemplate("/templates/display/admin/approvals-page.vm", params));
            } catch (IOException e) {
                // Only a write or render IOException becomes a 500. A WebSudo failure is handled
                // by the outer catch.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        } catch (WebSudoSessionException wes) {
            // Hands the request and response to SAL, which applies its WebSudo protection instead
            // of rendering the page.
            webSudoManager.enforceWebSudoProtection(req, resp);
        }

    }


}
