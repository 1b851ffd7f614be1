package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.DeployServer;

/**
 * Runs the two forms on the example deployed version (examples/deploy) and on the example server
 * data (examples/server).
 */
class MultiGenerateArtifactInfoTest {

    /**
     * Uses all four placeholders in one line, so a single template shows every field of an item.
     */
    private static final String ALL = "${sourceContainer}(${resource}) ${targetContainer} ${deployType}";

    private static Properties inputs(String... overrides) {
        // The defaults are a Member loop in ascending order, unresolved placeholders treated as
        // errors, and version v-1.0 of DemoComponent under resource RES1. This version is present
        // under examples/deploy.
        Properties inputs = properties("loopType", "Member", "orderBy", "ASC", "templateText", "", "srcDatasetName", "",
                "datasetName", "", "memberName", "", "deployTypeName", "", "custProperties", "", "deployAction", "",
                "filters", "", "ignoreUnresolved", "false", "deployBasePath", new File("examples/deploy").getAbsolutePath(),
                "resourceId", "RES1", "componentName", "DemoComponent", "versionName", "1.0", "versionType", "FULL",
                "versionId", "v-1.0", "currentVersionId", "v-1.0");
        // putAll applies the overrides after the defaults, so an override replaces a default of
        // the same key.
        inputs.putAll(properties(overrides));
        return inputs;
    }

    private static StepOutput json(Properties outputs, String... overrides) throws Exception {
        // Each call builds a new step from fresh inputs but writes into the caller's outputs. A
        // test can therefore run twice into one Properties and see values replaced.
        return StepOutput.run(new MultiGenerateArtifactInfoJson(inputs(overrides), outputs)::execute);
    }

    private static StepOutput yaml(Properties outputs, String... overrides) throws Exception {
        return StepOutput.run(new MultiGenerateArtifactInfoYaml(inputs(overrides), outputs)::execute);
    }

    @Test
    void theJsonFormFillsTheTemplateForEachMemberOfADeployedVersion() throws Exception {
        Properties outputs = new Properties();
        assertEquals(0, json(outputs, "templateText", "{\"all\": \"" + ALL + "\"}").exitCode);
        // Items are joined with newlines in ascending member order: BILLING, PAYROLL, then RUNPAY.
        // There are three items, so all-count is 3.
        assertEquals("DEMO.SRC.COBOL(BILLING) PROD.COBOL COBOL\nDEMO.SRC.COBOL(PAYROLL) PROD.COBOL COBOL.BATCH\n"
                + "DEMO.SRC.JCL(RUNPAY) PROD.JCL JCL", outputs.getProperty("all"));
        assertEquals("3", outputs.getProperty("all-count"));
    }

    @Test
    void theYamlFormListsDeletionsInDescendingOrderAndExcludesMissingMembersAsTheRollbackSays() throws Exception {
        Properties outputs = new Properties();
        String filters = "{gone: {template: 'DELETE ${targetContainer}(${resource})'}}";
        // With DESC, the DeletedMember loop gives OLDPROG before NEVERWAS.
        assertEquals(0, yaml(outputs, "loopType", "DeletedMember", "orderBy", "DESC", "filters", filters).exitCode);
        assertEquals("DELETE PROD.COBOL(OLDPROG)\nDELETE PROD.COBOL(NEVERWAS)", outputs.getProperty("gone"));
        // This run reuses outputs, so gone is overwritten. orderBy is back at ASC here, but only
        // OLDPROG remains once missing members are excluded, so gone-count is 1.
        yaml(outputs, "loopType", "DeletedMemberExcludingMissingMembers", "filters", filters);
        assertEquals("DELETE PROD.COBOL(OLDPROG)", outputs.getProperty("gone"));
        assertEquals("1", outputs.getProperty("gone-count"));
    }

    @Test
    void eachLoopTypeLoopsOverItsItems() throws Exception {
        // Each row pairs a loop type with its expected joined output. Only the File loop has a
        // resource, so only its template prints ${resource} through ALL.
        String[][] expected = {{"PDS", "DEMO.SRC.COBOL PROD.COBOL COBOL\nDEMO.SRC.JCL PROD.JCL JCL"},
            {"Sequential", "DEMO.PARMS PROD.PARMS PARM"}, {"Directory", "/u/demo/html /var/www/demo HTML"},
            {"File", "/u/demo/html(index.html) /var/www/demo HTML"}};
        for (String[] loop : expected) {
            Properties outputs = new Properties();
            String template = loop[0].equals("File") ? ALL : "${sourceContainer} ${targetContainer} ${deployType}";
            yaml(outputs, "loopType", loop[0], "filters", "{items: {template: '" + template + "'}}");
            // The loop type is passed as the failure message, so a failure names the row that
            // broke.
            assertEquals(loop[1], outputs.getProperty("items"), loop[0]);
        }
    }

    @Test
    void eachFilterMustMatchTheWholeValue() throws Exception {
        Properties outputs = new Properties();
        // Each filter maps an output property to a pattern in which * matches the rest of the
        // value. The source pattern keeps only DEMO.SRC.JCL, so source is RUNPAY. The target
        // pattern keeps the two PROD.COBOL members. A type filter of COBOL drops PAYROLL, whose
        // type is COBOL.BATCH, which shows the pattern must match the whole value, not a prefix.
        assertEquals(0, json(outputs, "templateText", "{\"source\": \"${resource}\", \"target\": \"${resource}\", "
                + "\"resource\": \"${resource}\", \"type\": \"${resource}\", \"property\": \"${resource}\", "
                + "\"action\": \"${resource}\"}", "srcDatasetName", "{\"source\": \"DEMO.SRC.J*\"}",
                "datasetName", "{\"target\": \"PROD.COB*\"}", "memberName", "{\"resource\": \"PAY*\"}",
                "deployTypeName", "{\"type\": \"COBOL\"}", "custProperties", "{\"property\": \"owner=bill*\"}",
                "deployAction", "{\"action\": \"Created\"}").exitCode);
        assertEquals("RUNPAY", outputs.getProperty("source"));
        assertEquals("BILLING\nPAYROLL", outputs.getProperty("target"));
        assertEquals("PAYROLL", outputs.getProperty("resource"));
        assertEquals("BILLING", outputs.getProperty("type"));
        assertEquals("BILLING", outputs.getProperty("property"));
        assertEquals("BILLING\nRUNPAY", outputs.getProperty("action"));

        // In the YAML form the filter keys sit inside each property's block. On a Sequential loop,
        // updated keeps DEMO.PARMS, and the level filter matches nothing.
        yaml(outputs, "loopType", "Sequential", "filters", "{seq: {template: '${sourceContainer}', deployAction: updated}, "
                + "level: {template: '${resource}', customProperties: {level: 2}}}");
        assertEquals("DEMO.PARMS", outputs.getProperty("seq"));
        // A filter that matches nothing still writes the property, as an empty string.
        assertEquals("", outputs.getProperty("level"));
        // The inputs are rebuilt, so loopType is back to Member. Level 2 keeps only PAYROLL, and
        // ${owner} resolves from that member's custom property.
        yaml(outputs, "filters", "{level: {template: '${resource} ${owner}', customProperties: {level: 2}}}");
        assertEquals("PAYROLL payroll", outputs.getProperty("level"));
    }

    @Test
    void aVersionThatIsNotDeployedComesFromTheServerWithoutTargetOrActionFilters() throws Exception {
        HttpServer server = DeployServer.start(0, new File("examples/server"), "token");
        File inputFile = File.createTempFile("inputs", ".properties");
        Map<String, String> environment = new HashMap<>();
        environment.put("AH_WEB_URL", "http://localhost:" + server.getAddress().getPort());
        environment.put("AUTH_TOKEN", "token");
        try {
            StepOutput[] runs = new StepOutput[2];
            // The two runs differ only in ignoreUnresolved: false in run 0 and true in run 1.
            for (int run = 0; run < 2; run++) {
                try (OutputStream out = new FileOutputStream(inputFile)) {
                    // Version 1.1 is absent from examples/deploy, so the step must read it from
                    // the server. The NONE target filter would drop every item if it were applied,
                    // so BILLING in run 1's log shows the filter was skipped.
                    inputs("versionName", "1.1", "versionId", "v-1.1", "templateText", "{\"all\": \"" + ALL + "\"}",
                            "datasetName", "{\"all\": \"NONE\"}", "deployAction", "{\"all\": \"created\"}",
                            "ignoreUnresolved", String.valueOf(run == 1)).store(out, null);
                }
                // The child's arguments are the main class, the step's simple name, the input file
                // and the path of the output file.
                runs[run] = StepOutput.process(environment, RunStep.class.getName(), MultiGenerateArtifactInfoJson.class.getSimpleName(),
                        inputFile.getPath(), inputFile.getPath() + ".out");
            }
            // With no deployed version there is no target container. An unresolved
            // ${targetContainer} fails run 0 with exit 1. Run 1 leaves the placeholder in the text
            // and exits with 0.
            assertEquals(1, runs[0].exitCode);
            assertTrue(runs[0].log.contains("Target Dataset Name Filter ignored because version 1.1 is not deployed"));
            assertTrue(runs[0].log.contains("Deployment Action Filter ignored because version 1.1 is not deployed"));
            assertTrue(runs[0].log.contains("[Error] Property ${targetContainer} could not be resolved."));
            assertEquals(0, runs[1].exitCode);
            assertTrue(runs[1].log.contains("DEMO.SRC.COBOL(BILLING) ${targetContainer} COBOL\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void invalidInputsAreRejectedWithTheirMessages() throws Exception {
        String template = "{\"a\": \"${resource}\"}";
        // Each row holds the expected message first, followed by the key/value overrides that
        // should trigger it.
        String[][] jsonCases = {
            {"Template JSON cannot be empty.", "templateText", ""},
            {"Unsupported Loop Type 'PDS' found with deployment action.", "loopType", "PDS", "templateText", template,
                "deployAction", "{\"a\": \"created\"}"},
            {"Target Dataset Filter JSON is applicable for only dataset/member loop types.", "loopType", "File",
                "templateText", template, "datasetName", "{\"a\": \"X\"}"},
            {"Invalid value 'deleted' has been assigned to property 'a'", "templateText", template,
                "deployAction", "{\"a\": \"deleted\"}"},
            {"Invalid Version Type. Allowed values are [FULL, INCREMENTAL, LINKED]", "templateText", template,
                "versionType", "WEEKLY"}};
        for (String[] rejected : jsonCases) {
            // Drops the message, leaving only the key/value pairs for inputs.
            String[] overrides = Arrays.copyOfRange(rejected, 1, rejected.length);
            StepOutput result = json(new Properties(), overrides);
            assertEquals(1, result.exitCode, rejected[0]);
            assertTrue(result.log.contains(rejected[0]), rejected[0]);
        }
        // The YAML form rejects a key it does not know inside a property's block, and also a block
        // that has no template.
        StepOutput unknownKey = yaml(new Properties(), "filters", "{a: {template: x, colour: red}}");
        assertEquals(1, unknownKey.exitCode);
        assertTrue(unknownKey.log.contains("Key 'colour' for property 'a' is either incorrect or unsupported."));
        StepOutput noTemplate = yaml(new Properties(), "filters", "{a: {resource: X}}");
        assertEquals(1, noTemplate.exitCode);
        assertTrue(noTemplate.log.contains("Mandatory key 'template' not found for property 'a'"));
    }
}
