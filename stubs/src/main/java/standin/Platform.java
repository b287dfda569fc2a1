/*
 * Stand-in for the Confluence host, written from the plugin's calls: its address and name, Bandana storage per space, and WebSudo.
 * A request that logged in with HTTP Basic counts as having passed WebSudo; one without has not.
 */
package standin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Platform implements HostApplication, ApplicationProperties, SettingsManager, WebSudoManager, BandanaManager {

    /** Request attribute set by the login filter for a request that passed WebSudo. */
    public static final String WEBSUDO = "standin.websudo";

    private final URI baseUrl;
    private final Map<BandanaContext, Map<String, Object>> bandana = new ConcurrentHashMap<>();

    public Platform(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URI getBaseUrl() {
        return baseUrl;
    }

    public ApplicationId getId() {
        return new ApplicationId(UUID.nameUUIDFromBytes(baseUrl.toString().getBytes(StandardCharsets.UTF_8)).toString());
    }

    public String getDisplayName() {
        return "Confluence";
    }

    public Settings getGlobalSettings() {
        return new Settings(baseUrl.toString());
    }

    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (!Boolean.TRUE.equals(request.getAttribute(WEBSUDO))) {
            throw new WebSudoSessionException("WebSudo authentication required");
        }
    }

    /**
     * Confluence redirects to its WebSudo page here; this stub answers 401 with a Basic challenge
     * instead.
     */
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "WebSudo authentication required");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only this context is searched, whereas Confluence's Bandana manager falls back to parent
     * contexts when the key is missing.
     */
    public Object getValue(BandanaContext context, String key) {
        return bandana.getOrDefault(context, Map.of()).get(key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        bandana.computeIfAbsent(context, ignored -> new ConcurrentHashMap<>()).put(key, value);
    }
}
