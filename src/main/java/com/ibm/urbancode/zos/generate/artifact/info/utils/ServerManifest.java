/*
 * Downloads a version's package manifest over HTTP. from builds the request from the server
 * address and the token in the environment, sends it with basic authentication, and parses a 200
 * response into a PackageManifest.
 */
package com.ibm.urbancode.zos.generate.artifact.info.utils;

import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.stream.XMLStreamException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Gets the package manifest of a version that is not deployed from the server ($AH_WEB_URL), with
 * the step's token ($AUTH_TOKEN).
 */
public final class ServerManifest {

    private ServerManifest() {
    }

    public static PackageManifest from(ServerInputs inputs) throws IOException, XMLStreamException {
        HttpGet request = new HttpGet(System.getenv("AH_WEB_URL").replaceAll("/$", "")
                + "/cli/version/packageManifest?version=" + URLEncoder.encode(inputs.getVersionId(), "UTF-8"));
        // The user is the JVM's user.name and the password is the token, joined as user:token and
        // Base64-encoded.
        String credentials = System.getProperty("user.name") + ":" + System.getenv("AUTH_TOKEN");
        request.setHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpResponse response = client.execute(request);
            // Any status other than 200 fails, with the status line and the response body in the
            // message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Package manifest of version " + inputs.getVersionName() + " could not be read from the server: "
                        + response.getStatusLine() + " " + EntityUtils.toString(response.getEntity()));
            }
            // Parsed inside the client's try, since closing the client ends the connection that
            // the content stream reads from.
            try (InputStream in = response.getEntity().getContent()) {
                return PackageManifest.read(in);
            }
        }
    }
}
