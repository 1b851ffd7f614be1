package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ContentNavigatorServer;

class ICNReloaderTest {

    private static HttpServer navigator;
    private static String url;
    private static final String PLUGIN = new File("examples/DemoPlugin.mf").getAbsolutePath();

    @BeforeAll
    static void startNavigator() throws Exception {
        // Port 0 lets the system pick a free port, so url must be built from the port the server
        // actually bound.
        navigator = ContentNavigatorServer.start(0, "admin", "secret");
        url = "http://localhost:" + navigator.getAddress().getPort();
    }

    @AfterAll
    static void stopNavigator() {
        navigator.stop(0);
    }

    @Test
    void thePluginIsReloadedAndItsConfigurationSaved() throws Exception {
        Properties outputs = new Properties();
        // StepOutput.run swaps System.out while execute runs, so result.log holds everything the
        // step printed, including its debug lines.
        StepOutput result = StepOutput.run(new ICNReloader(properties("eUrl", url, "eFile", PLUGIN,
                "eUsername", "admin", "ePassword", "secret"), outputs)::execute);

        assertEquals(0, result.exitCode);
        assertTrue(result.log.contains("Plug-in Demo Plug-in(id: DemoPlugin) successfully reloaded."));
        assertTrue(result.log.contains("\"version\":\"2.1.0\",\"configClass\":\"demo.ConfigurationPane\""));
        assertTrue(result.log.contains("[DEBUG] Configuration of plug-in DemoPlugin saved"));
        assertTrue(result.log.contains("client save Response:true"));
        // The step must write currentTime into the Properties given to its constructor, not into a
        // copy.
        assertTrue(outputs.containsKey("currentTime"));
    }

    @Test
    void aRefusedLogonStopsBeforeTheReload() throws Exception {
        StepOutput result = StepOutput.run(new ICNReloader(properties("eUrl", url, "eFile", PLUGIN,
                "eUsername", "admin", "ePassword", "wrong"), new Properties())::execute);

        // A refused logon must end with exit code 8. The log must not show the loadPlugin request,
        // which proves the step stopped after the logon and never attempted the reload.
        assertEquals(8, result.exitCode);
        assertTrue(result.log.contains("Exception while logging into ICN"));
        assertFalse(result.log.contains("POST /jaxrs/admin/loadPlugin"));
    }
}
