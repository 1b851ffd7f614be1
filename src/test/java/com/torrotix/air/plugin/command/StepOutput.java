/*
 * Lets the tests run a step either in this JVM or in a child process, capturing its exit code and
 * all console text either way. run calls execute with System.out redirected to a buffer. process
 * starts a new java with this JVM's java.home and class path. unique and properties help build
 * inputs.
 */
package com.torrotix.air.plugin.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs a step's execute with the console captured, or a main class in its own process, and makes
 * names unique to one test.
 */
final class StepOutput {
    final int exitCode;
    final String log;

    private StepOutput(int exitCode, String log) {
        this.exitCode = exitCode;
        this.log = log;
    }

    interface Step {
        int execute() throws Exception;
    }

    static StepOutput run(Step step) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The second argument, true, flushes on each println, so nothing printed stays behind in
        // the PrintStream.
        System.setOut(new PrintStream(log, true));
        try {
            return new StepOutput(step.execute(), log.toString());
        } finally {
            System.setOut(console);
            System.out.print(log);
        }
    }

    /** Runs a main class in its own process, as the agent does, with the given environment. */
    static StepOutput process(Map<String, String> environment, String... mainClassAndArguments) throws Exception {
        // The child uses this JVM's java binary and class path, so it loads the same step classes
        // and stubs.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainClassAndArguments));
        File log = File.createTempFile("step", ".log");
        // stderr is merged into stdout and sent to a temp file rather than a pipe, so the child
        // can never block on a full pipe while waitFor waits for it to exit.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(environment);
        int exitCode = builder.start().waitFor();
        return new StepOutput(exitCode, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    static String unique(String prefix) {
        // The "T" and seven upper-cased UUID characters form one more qualifier. For example, "R."
        // gives "R.T" plus seven characters, a qualifier of eight characters that starts with a
        // letter.
        return prefix + "T" + UUID.randomUUID().toString().substring(0, 7).toUpperCase();
    }

    static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        // Reads keys and values in pairs, and a later duplicate key replaces an earlier one. An
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }
}
