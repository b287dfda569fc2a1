/*
 * Renders the main Velocity page with no template parameters for every GET request. The injected
 * TemplateRenderer and ActiveObjects are stored on construction, but doGet reads neither.
 */
package co.uk.dralavan.approvals.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.template.TemplateRenderer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * A servlet which renders the main page template.
 */
public class MainServlet extends HttpServlet {
    @ComponentImport
    private final VelocityHelperService velocityHelperService;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public MainServlet(TemplateRenderer renderer, ActiveObjects activeObjects,  VelocityHelperService velocityHelperService) {
        super();
        this.renderer = renderer;
        this.activeObjects = activeObjects;
        this.velocityHelperService = velocityHelperService;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The content type is set before getWriter, so the writer uses UTF-8 to match the declared
        // charset.
        res.setContentType("text/html;charset=utf-8");
        // The empty map means the template sees no values supplied by this servlet.
        res.getWriter().write(velocityHelperService.getRenderedTemplate("/templates/display/main/main.vm", new HashMap<>()));
    }

}
