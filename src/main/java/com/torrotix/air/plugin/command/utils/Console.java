package com.torrotix.air.plugin.command.utils;

/**
 * Writes the step's log messages to the console, where the agent collects them.
 */
public final class Console {

    private Console() {
    }

    public static void printLogMessage(String message) {
        System.out.println(message);
    }
}
