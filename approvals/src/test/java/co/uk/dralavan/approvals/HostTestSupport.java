package co.uk.dralavan.approvals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Starts the stand-in host with the plugin loaded, on a free port and a fresh data folder, once
 * per test class, and calls it over HTTP as a seed user.
 */
public abstract class HostTestSupport {

    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @TempDir
    protected static File dataDir;
    protected static Host host;
    private static int port;

    /** An HTTP answer: its status and body. */
    public record Answer(int status, String body) {
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @BeforeAll
    static void startHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = new Host(port, dataDir);
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
    }

    /** Calls the host as the user whose password is their name; a null user calls anonymously. */
    protected static Answer call(String user, String method, String path, Object body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
            if (user != null) {
                request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
            }
            String text = body == null ? "" : body instanceof String ? (String) body : JSON.writeValueAsString(body);
            request.header("Content-Type", body instanceof String ? "text/plain" : "application/json");
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Answer(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    protected static Answer rest(String user, String method, String path, Object body) {
        return call(user, method, "/rest/approvals/1.0" + path, body);
    }

    /** Storage format of an approval macro with the given parameters. */
    protected static String macro(String macroId, Map<String, String> parameters) {
        StringBuilder xml = new StringBuilder("<ac:structured-macro ac:name=\"approval\" ac:schema-version=\"1\" ac:macro-id=\"" + macroId + "\">");
        parameters.forEach((name, value) -> xml.append("<ac:parameter ac:name=\"").append(name).append("\">").append(value).append("</ac:parameter>"));
        return xml.append("</ac:structured-macro>").toString();
    }

    /** Creates a page as the user through the host and answers its id. */
    protected static long createPage(String user, String space, String title, String body) {
        Answer answer = call(user, "POST", "/host/pages", Map.of("space", space, "title", title, "body", body));
        if (answer.status() != 200) {
            throw new IllegalStateException(answer.toString());
        }
        return answer.json().get("id").asLong();
    }

    protected static Answer updatePage(String user, long pageId, String body) {
        return call(user, "PUT", "/host/pages/" + pageId, Map.of("body", body));
    }

    /** The mails written so far, each as its file's text. */
    protected static String[] mails() throws IOException {
        File[] files = new File(dataDir, "mail").listFiles();
        java.util.Arrays.sort(files);
        String[] texts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = Files.readString(files[i].toPath());
        }
        return texts;
    }
}
