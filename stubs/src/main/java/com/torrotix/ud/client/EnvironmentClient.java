/*
 * Stand-in for the deploy server's environment client: sends one request to the server stand-in
 * (stubs.DeployServer) with the user and password (the step's token) as basic authentication.
 */
package com.torrotix.ud.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Strips a trailing slash from the base URI, sends the removeAllVersions PUT with basic
 * authentication, reads the body from the success or error stream, and parses it as a JSON array
 * only on status 200, otherwise throwing an IOException with the body.
 */
public class EnvironmentClient {
    private final URI url;
    private final String user;
    private final String password;

    public EnvironmentClient(URI url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The versions of the component in the environment; the server forgets them when delete is true. */
    public JSONArray deleteAllVersions(String environment, String application, String component, boolean delete)
            throws IOException, JSONException {
        String query = "application=" + URLEncoder.encode(application, "UTF-8") + "&environment="
                + URLEncoder.encode(environment, "UTF-8") + "&component=" + URLEncoder.encode(component, "UTF-8")
                + "&delete=" + delete;
        HttpURLConnection connection = (HttpURLConnection) new URL(
                url.toString().replaceAll("/$", "") + "/cli/environment/removeAllVersions?" + query).openConnection();
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; in != null && (read = in.read(buffer)) > 0;) {
            body.write(buffer, 0, read);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        if (status != 200) {
            throw new IOException("The server answered " + status + ": " + text);
        }
        return new JSONArray(text);
    }
}
