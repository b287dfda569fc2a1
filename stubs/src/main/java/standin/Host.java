/*
 * Stand-in for the Confluence host, written from the plugin's calls: the runner. It does the host's part and no more: it reads the
 * plugin's atlassian-plugin.xml and Spring context from the classpath, creates each module through
 * the plugin's context, serves them on localhost where Confluence does, runs the scheduled jobs,
 * and offers the host's own operations under /host (see HostResource).
 *
 * Settings (system properties): standin.port (default 8090), standin.data (default standin-data).
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

    private static final Pattern MACRO = Pattern.compile("<ac:structured-macro\\b([^>]*)>(.*?)</ac:structured-macro>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter\\b[^>]*ac:name=\"([^\"]+)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);

    final Directory directory;
    final Pages pages = new Pages();
    final Events events = new Events();
    final Notifications notifications = new Notifications();
    final Platform platform;
    final Mail mail;
    final ConfigurableApplicationContext plugin;
    final Map<String, Condition> webItems = new LinkedHashMap<>();
    final Map<String, JobRunner> jobs = new LinkedHashMap<>();
    private final Map<String, Macro> macros = new HashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Server server;

    public static void main(String[] args) throws Exception {
        Host host = new Host(Integer.getInteger("standin.port", 8090), new File(System.getProperty("standin.data", "standin-data")));
        System.out.println("Confluence stand-in serving the plugin on " + host.platform.getBaseUrl());
        host.server.join();
    }

    public Host(int port, File dataDir) throws Exception {
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resource("atlassian-plugin.xml")).getDocumentElement();
        directory = new Directory(resource("standin/seed.json"));
        platform = new Platform(URI.create("http://localhost:" + port));
        mail = new Mail(dataDir);
        Store store = new Store(dataDir, descriptor.getAttribute("key"));

        GenericApplicationContext host = new GenericApplicationContext();
        for (Object component : List.of(directory, pages, store, events, new Caches(), notifications, mail, platform, new Licensing())) {
            host.getBeanFactory().registerSingleton(component.getClass().getSimpleName(), component);
        }
        host.refresh();

        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : children(descriptor, "entity")) {
            entities.add(loadClass(entity.getTextContent().trim()));
        }
        store.migrate(entities.toArray(new Class[0]));
        plugin = new ClassPathXmlApplicationContext(new String[]{"META-INF/spring/plugin-context.xml"}, host);

        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(login()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : children(descriptor, "rest")) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new WebSudoFilter());
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Element restPackage : children(rest, "package")) {
                scanner.findCandidateComponents(restPackage.getTextContent().trim()).forEach(bean -> config.registerInstances(create(bean.getBeanClassName())));
            }
            context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(JacksonFeature.class).registerInstances(new HostResource(this)))), "/host/*");
        for (Element servlet : children(descriptor, "servlet")) {
            // Only the first url-pattern of a servlet module is mapped, whereas the plugin
            // framework maps every url-pattern the module lists.
            context.addServlet(new ServletHolder((HttpServlet) create(servlet.getAttribute("class"))), "/plugins/servlet" + children(servlet, "url-pattern").get(0).getTextContent().trim());
        }
        for (Element macro : children(descriptor, "xhtml-macro")) {
            macros.put(macro.getAttribute("name"), (Macro) create(macro.getAttribute("class")));
        }
        context.addServlet(new ServletHolder(new PageView()), "/pages/viewpage.action");
        for (Element xwork : children(descriptor, "xwork")) {
            for (Element xworkPackage : children(xwork, "package")) {
                for (Element action : children(xworkPackage, "action")) {
                    Map<String, String> results = new HashMap<>();
                    children(action, "result").forEach(result -> results.put(result.getAttribute("name"), result.getTextContent().trim()));
                    context.addServlet(new ServletHolder(new ActionView(action.getAttribute("class"), action.getAttribute("method"), results)),
                            xworkPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
                }
            }
        }
        for (Element webItem : children(descriptor, "web-item")) {
            List<Element> condition = children(webItem, "condition");
            // Each condition is created but its init is never called, whereas the plugin framework
            // calls init with the module's parameters before asking shouldDisplay.
            webItems.put(webItem.getAttribute("key"), condition.isEmpty() ? null : (Condition) create(condition.get(0).getAttribute("class")));
        }
        for (Element job : children(descriptor, "job-config")) {
            JobRunner runner = plugin.getBean(children(job, "job").get(0).getAttribute("key"), JobRunner.class);
            jobs.put(job.getAttribute("key"), runner);
            // Only repeat-interval schedules are read, while the host also accepts cron-expression
            // schedules, which this runner does not read.
            long interval = Long.parseLong(children(job, "schedule").get(0).getAttribute("repeat-interval"));
            scheduler.scheduleAtFixedRate(() -> runJob(runner), interval, interval, TimeUnit.MILLISECONDS);
        }

        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
        scheduler.shutdownNow();
        server.stop();
        plugin.close();
    }

    private static InputStream resource(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> loadClass(String name) throws ClassNotFoundException {
        return (Class<T>) Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }

    private static List<Element> children(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /** Creates a module class through the plugin's context, with its @Inject constructor. */
    private Object create(String className) {
        try {
            return plugin.getAutowireCapableBeanFactory().createBean(loadClass(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static JobRunnerResponse runJob(JobRunner runner) {
        try {
            // The request given to each job carries nothing, whereas the host's scheduler request
            // tells the job its id, start time and parameters.
            return runner.runJob(new JobRunnerRequest() {
            });
        } catch (RuntimeException e) {
            return JobRunnerResponse.failed(e);
        }
    }

    /** HTTP Basic login against the seed users; a logged-in request has also passed WebSudo. */
    private Filter login() {
        return (request, response, chain) -> {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            ConfluenceUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? directory.authenticate(credentials[0], credentials[1]) : null;
                if (user == null) {
                    challenge((HttpServletResponse) response);
                    return;
                }
                request.setAttribute(Platform.WEBSUDO, true);
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        };
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /** Answers 401 to a @WebSudoRequired resource method when the request has not passed WebSudo. */
    public static class WebSudoFilter implements ContainerRequestFilter {
        @Context
        private ResourceInfo resourceInfo;
        @Context
        private HttpServletRequest request;

        public void filter(jakarta.ws.rs.container.ContainerRequestContext requestContext) {
            boolean required = resourceInfo.getResourceMethod().isAnnotationPresent(WebSudoRequired.class)
                    || resourceInfo.getResourceClass().isAnnotationPresent(WebSudoRequired.class);
            if (required && !Boolean.TRUE.equals(request.getAttribute(Platform.WEBSUDO))) {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
    }

    /** A page, or one of its versions, with each macro replaced by its module's output. */
    private class PageView extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Page page = pages.getPage(Long.parseLong(request.getParameter("pageId")));
            String version = request.getParameter("pageVersion");
            AbstractPage shown = page == null || version == null ? page : pages.getPageByVersion(page, Integer.parseInt(version));
            if (shown == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (!directory.hasPermission("VIEWSPACE", shown.getSpace(), AuthenticatedUserThreadLocal.get())) {
                challenge(response);
                return;
            }
            String outputType = request.getParameter("outputType") == null ? "display" : request.getParameter("outputType");
            StringBuilder body = new StringBuilder();
            Matcher macro = MACRO.matcher(shown.getBodyAsString());
            // Macros are found with a non-greedy pattern, so a macro nested in another's body ends
            // the outer match at the inner closing tag, whereas Confluence parses the nesting as
            // XML.
            while (macro.find()) {
                Map<String, String> attributes = matches(ATTRIBUTE, macro.group(1));
                Macro module = macros.get(attributes.get("ac:name"));
                String output = macro.group();
                // A macro with no module here stays in the output as raw storage markup, whereas
                // Confluence renders it through its own module or shows an unknown-macro notice.
                if (module != null) {
                    String macroId = attributes.get("ac:macro-id");
                    MacroDefinition definition = new MacroDefinition(macroId == null ? null : new MacroId(macroId));
                    // The macro body is always passed as null, whereas Confluence hands a macro
                    // that has a body that body.
                    output = module.execute(matches(PARAMETER, macro.group(2)), null, new ConversionContext(shown, outputType, Map.of("macroDefinition", definition)));
                }
                macro.appendReplacement(body, Matcher.quoteReplacement(output));
            }
            macro.appendTail(body);
            String title = StringEscapeUtils.escapeHtml4(shown.getTitle());
            response.setContentType("text/html;charset=utf-8");
            // Text outside macros is written in storage format unchanged, without the conversion
            // to view HTML that Confluence applies.
            response.getWriter().write("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n" + body + "\n</body></html>");
        }

        private static Map<String, String> matches(Pattern pattern, String text) {
            Map<String, String> found = new HashMap<>();
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                found.put(matcher.group(1), matcher.group(2));
            }
            return found;
        }
    }

    /** An xwork action: request parameters go to its setters; if it is permitted, its method's result names the view. */
    private class ActionView extends HttpServlet {
        private final String className;
        private final String method;
        private final Map<String, String> results;

        ActionView(String className, String method, Map<String, String> results) {
            this.className = className;
            this.method = method.isEmpty() ? "execute" : method;
            this.results = results;
        }

        /**
         * Only GET is overridden, so a POST to an action gets HttpServlet's default 405, whereas
         * Confluence actions also take POST.
         */
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (AuthenticatedUserThreadLocal.get() == null) {
                challenge(response);
                return;
            }
            Object action = create(className);
            BeanWrapperImpl properties = new BeanWrapperImpl(action);
            request.getParameterMap().forEach((name, values) -> {
                if (properties.isWritableProperty(name)) {
                    properties.setPropertyValue(name, values[0]);
                }
            });
            if (!((ConfluenceActionSupport) action).isPermitted()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            try {
                String view = results.get((String) action.getClass().getMethod(method).invoke(action));
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(mail.getRenderedTemplate(view, Map.of("action", action)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
