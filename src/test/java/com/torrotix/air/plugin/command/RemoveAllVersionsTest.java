package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DeployServer;

class RemoveAllVersionsTest {

    @TempDir
    Path folder;
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        Path environment = Files.createDirectories(folder.resolve("server/environments/App/DEV"));
        Files.write(environment.resolve("Comp"), Arrays.asList("1.0", "1.1"));
        Files.createDirectories(folder.resolve("deploy/RES/Comp/1.0/sub"));
        server = DeployServer.start(0, folder.resolve("server").toFile(), "token");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Runs RemoveAllVersions.main in its own process, as the agent does, and returns its exit code and log. */
    private String[] run(String token, String... keysAndValues) throws Exception {
        File inputs = folder.resolve("in.properties").toFile();
        try (OutputStream out = new FileOutputStream(inputs)) {
            properties(keysAndValues).store(out, null);
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RemoveAllVersions.class.getName(), inputs.getPath(),
                folder.resolve("out.properties").toString()).redirectErrorStream(true);
        builder.environment().put("AH_WEB_URL", "http://localhost:" + server.getAddress().getPort());
        builder.environment().put("AUTH_TOKEN", token);
        File log = folder.resolve("log.txt").toFile();
        int exitCode = builder.redirectOutput(log).start().waitFor();
        return new String[] {String.valueOf(exitCode), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)};
    }

    private String[] run(String token, String dryRun, String application) throws Exception {
        return run(token, "isDryRun", dryRun, "resourceId", "RES", "applicationName", application,
                "environmentName", "DEV", "componentName", "Comp", "deployBasePath", folder.resolve("deploy").toString());
    }

    @Test
    void aDryRunListsTheVersionsAndARealRunRemovesThem() throws Exception {
        String[] dryRun = run("token", "true", "App");
        assertEquals("0", dryRun[0]);
        assertTrue(dryRun[1].contains("1.0\n1.1\n"));
        assertTrue(dryRun[1].contains("Total number of versions - 2"));
        assertTrue(Files.isDirectory(folder.resolve("deploy/RES/Comp/1.0")));

        String[] realRun = run("token", "false", "App");
        assertEquals("0", realRun[0]);
        assertTrue(realRun[1].contains("Removed version:1.0\nRemoved version:1.1\n"));
        assertTrue(realRun[1].contains("Total number of versions - 1"));
        assertFalse(Files.exists(folder.resolve("deploy/RES/Comp/1.0")));

        assertTrue(run("token", "false", "App")[1].contains("No versions to remove"));
    }

    @Test
    void anEmptyApplicationOrAWrongTokenEndsWith8() throws Exception {
        String[] empty = run("token", "false", " ");
        assertEquals("8", empty[0]);
        assertTrue(empty[1].contains("Application name is either null or empty."));
        assertEquals("8", run("wrong", "false", "App")[0]);
        assertTrue(Files.isDirectory(folder.resolve("deploy/RES/Comp/1.0")));
    }
}
