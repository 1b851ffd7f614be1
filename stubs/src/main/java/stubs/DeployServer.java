/*
 * Stand-in for the deploy server, a host: a small HTTP server on a loopback port that serves only
 * the calls that the plugin makes, with data from the folder given at its start, and refuses a
 * request whose basic authentication password is not the token given at its start.
 *   <data>/environments/<application>/<environment>/<component>: the names of the versions of the
 *       component in that environment, one a line.
 *   <data>/versions/<versionId>/packageManifest.xml: a version's package manifest.
 * PUT /cli/environment/removeAllVersions?application=&environment=&component=&delete= answers the
 * JSON array of those versions (objects with "name") and forgets them when delete is true;
 * GET /cli/version/packageManifest?version= answers the version's package manifest.
 *
 * Start: java -cp "target/dependency/*" stubs.DeployServer PORT DATA_FOLDER TOKEN
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployServer implements HttpHandler {
    private final File data;
    private final String token;

    private DeployServer(File data, String token) {
        this.data = data;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    }

    public static HttpServer start(int port, File data, String token) throws IOException {
        return LoopbackServer.start(port, new DeployServer(data, token), "Deploy server stand-in");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("[deploy server stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = parameter.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", "UTF-8"));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String credentials = authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
        if (!credentials.substring(credentials.indexOf(':') + 1).equals(token)) {
            LoopbackServer.answer(exchange, 401, "Invalid token");
        } else if (path.equals("/cli/environment/removeAllVersions")) {
            removeAllVersions(exchange, query);
        } else if (path.equals("/cli/version/packageManifest")) {
            File manifest = new File(data, "versions/" + query.get("version") + "/packageManifest.xml");
            if (manifest.isFile()) {
                LoopbackServer.answer(exchange, 200, new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            } else {
                LoopbackServer.answer(exchange, 404, "No version with id " + query.get("version"));
            }
        } else {
            LoopbackServer.answer(exchange, 404, "No such service " + path);
        }
    }

    private void removeAllVersions(HttpExchange exchange, Map<String, String> query) throws IOException {
        File application = new File(data, "environments/" + query.get("application"));
        File environment = new File(application, String.valueOf(query.get("environment")));
        if (!application.isDirectory()) {
            LoopbackServer.answer(exchange, 404, "No application " + query.get("application"));
        } else if (!environment.isDirectory()) {
            LoopbackServer.answer(exchange, 404, "No environment " + query.get("environment") + " in " + query.get("application"));
        } else {
            File component = new File(environment, String.valueOf(query.get("component")));
            JSONArray versions = new JSONArray();
            try {
                for (String name : component.isFile() ? Files.readAllLines(component.toPath())
                        : Collections.<String>emptyList()) {
                    if (!name.trim().isEmpty()) {
                        versions.put(new JSONObject().put("name", name.trim()));
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (Boolean.parseBoolean(query.get("delete"))) {
                component.delete();
            }
            LoopbackServer.answer(exchange, 200, versions.toString());
        }
    }
}
