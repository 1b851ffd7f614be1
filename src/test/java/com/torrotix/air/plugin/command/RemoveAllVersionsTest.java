package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
        // The file named after the component lists its versions one per line, here 1.0 and 1.1.
        Files.write(environment.resolve("Comp"), Arrays.asList("1.0", "1.1"));
        // The sub folder makes the deployed version a non-empty tree, which a real run must remove
        // whole.
        Files.createDirectories(folder.resolve("deploy/RES/Comp/1.0/sub"));
        server = DeployServer.start(0, folder.resolve("server").toFile(), "token");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Runs RemoveAllVersions.main in its own process, as the agent does. */
    private StepOutput run(String token, String dryRun, String application) throws Exception {
        // The inputs file has the same path on every call, so each run overwrites the inputs of
        // the one before.
        File inputs = folder.resolve("in.properties").toFile();
        try (OutputStream out = new FileOutputStream(inputs)) {
            properties("isDryRun", dryRun, "resourceId", "RES", "applicationName", application, "environmentName", "DEV",
                    "componentName", "Comp", "deployBasePath", folder.resolve("deploy").toString()).store(out, null);
        }
        Map<String, String> environment = new HashMap<>();
        environment.put("AH_WEB_URL", "http://localhost:" + server.getAddress().getPort());
        environment.put("AUTH_TOKEN", token);
        // Like the agent, the child gets the input file and the output file path as its arguments.
        return StepOutput.process(environment, RemoveAllVersions.class.getName(), inputs.getPath(),
                folder.resolve("out.properties").toString());
    }

    @Test
    void aDryRunListsTheVersionsAndARealRunRemovesThem() throws Exception {
        StepOutput dryRun = run("token", "true", "App");
        assertEquals(0, dryRun.exitCode);
        assertTrue(dryRun.log.contains("1.0\n1.1\n"));
        assertTrue(dryRun.log.contains("Total number of versions - 2"));
        // A dry run lists both versions but must leave the deployed folder in place.
        assertTrue(Files.isDirectory(folder.resolve("deploy/RES/Comp/1.0")));

        StepOutput realRun = run("token", "false", "App");
        assertEquals(0, realRun.exitCode);
        assertTrue(realRun.log.contains("Removed version:1.0\nRemoved version:1.1\n"));
        assertTrue(realRun.log.contains("Total number of versions - 1"));
        assertFalse(Files.exists(folder.resolve("deploy/RES/Comp/1.0")));

        // After the real run, a third run finds nothing left to remove.
        assertTrue(run("token", "false", "App").log.contains("No versions to remove"));
    }

    @Test
    void anEmptyApplicationOrAWrongTokenEndsWith8() throws Exception {
        // An application name of one blank counts as empty and ends with 8. A wrong token also
        // ends with 8. Neither case touches the deployed folder.
        StepOutput empty = run("token", "false", " ");
        assertEquals(8, empty.exitCode);
        assertTrue(empty.log.contains("Application name is either null or empty."));
        assertEquals(8, run("wrong", "false", "App").exitCode);
        assertTrue(Files.isDirectory(folder.resolve("deploy/RES/Comp/1.0")));
    }
}
