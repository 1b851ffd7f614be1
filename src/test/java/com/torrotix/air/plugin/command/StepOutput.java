package com.torrotix.air.plugin.command;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs a step's execute with the console captured, and makes names unique to one test.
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
        System.setOut(new PrintStream(log, true));
        try {
            return new StepOutput(step.execute(), log.toString());
        } finally {
            System.setOut(console);
            System.out.print(log);
        }
    }

    static String unique(String prefix) {
        return prefix + "T" + UUID.randomUUID().toString().substring(0, 7).toUpperCase();
    }

    static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }
}
