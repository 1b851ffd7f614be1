/*
 * Stand-in for the Content Navigator web application, a host: a small HTTP server on a loopback
 * port that answers the three form posts of the plug-in reload step, each answer prefixed with
 * "{}&&". Logon checks the user and password given at the start and issues a fresh token;
 * loadPlugin needs that token and an existing plug-in file, and answers the name, id, version and
 * configClass read from the file (Plugin-Name, Plugin-Id, Plugin-Version and Plugin-Config-Class of
 * a JAR's manifest, or of a properties file); configuration needs the token and a loaded id.
 *
 * Start: java -cp "target/dependency/*" stubs.ContentNavigatorServer PORT USER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Each request's multipart form is read first, then logon is matched before the token check, so
 * any other path without a token from the security_token header answers 401; tokens and loaded ids
 * sit in synchronized sets shared by all requests, and no token is ever removed.
 */
public class ContentNavigatorServer implements HttpHandler {
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final String[][] PLUGIN_ATTRIBUTES = {{"name", "Plugin-Name"}, {"id", "Plugin-Id"},
        {"version", "Plugin-Version"}, {"configClass", "Plugin-Config-Class"}};
    private final String user;
    private final String password;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> loadedIds = Collections.synchronizedSet(new HashSet<String>());

    private ContentNavigatorServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static HttpServer start(int port, String user, String password) throws IOException {
        return LoopbackServer.start(port, new ContentNavigatorServer(user, password), "Content Navigator stand-in");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("[navigator stand-in] " + exchange.getRequestMethod() + " " + path);
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> form = form(exchange);
            boolean loggedOn = tokens.contains(exchange.getRequestHeaders().getFirst("security_token"));
            if (path.endsWith("/jaxrs/logon")) {
                if (user.equals(form.get("userid")) && password.equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.put("security_token", token);
                } else {
                    status = 401;
                    answer.put("errors", message("Logon failed for user " + form.get("userid")));
                }
            } else if (!loggedOn) {
                status = 401;
                answer.put("errors", message("Not logged on"));
            } else if (path.endsWith("/jaxrs/admin/loadPlugin")) {
                File plugin = new File(String.valueOf(form.get("fileName")));
                if (!plugin.isFile()) {
                    status = 404;
                    answer.put("errors", message("Plug-in file " + plugin + " not found"));
                } else {
                    Properties attributes = pluginAttributes(plugin);
                    for (String[] attribute : PLUGIN_ATTRIBUTES) {
                        answer.putOpt(attribute[0], attributes.getProperty(attribute[1]));
                    }
                    loadedIds.add(attributes.getProperty("Plugin-Id"));
                }
            } else if (path.endsWith("/jaxrs/admin/configuration") && loadedIds.contains(form.get("id"))) {
                answer.put("messages", message("Configuration of plug-in " + form.get("id") + " saved"));
            } else {
                status = 404;
                answer.put("errors", message("No such plug-in or service: " + path));
            }
        } catch (JSONException e) {
            status = 500;
        }
        LoopbackServer.answer(exchange, status, "{}&&" + answer);
    }

    private static JSONArray message(String text) throws JSONException {
        return new JSONArray().put(new JSONObject().put("text", text));
    }

    private static Properties pluginAttributes(File plugin) throws IOException {
        Properties attributes = new Properties();
        if (plugin.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(plugin)) {
                if (jar.getManifest() != null) {
                    for (Map.Entry<Object, Object> attribute : jar.getManifest().getMainAttributes().entrySet()) {
                        attributes.setProperty(attribute.getKey().toString(), attribute.getValue().toString());
                    }
                }
            }
        } else {
            try (InputStream in = new FileInputStream(plugin)) {
                attributes.load(in);
            }
        }
        return attributes;
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundary = type.indexOf("boundary=");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = exchange.getRequestBody().read(buffer)) > 0;) {
            body.write(buffer, 0, read);
        }
        if (boundary < 0) {
            return fields;
        }
        String separator = "--" + type.substring(boundary + 9).split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so splitting on the boundary and cutting the
        // value between the blank line and the part's trailing CRLF keeps the field bytes intact.
        for (String part : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote(separator))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return fields;
    }
}
