package com.torrotix.air.plugin.command;

import com.torrotix.airplugins.AirPluginTool;

import java.util.Properties;

/**
 * Starts a step as the agent does: RunStep STEP_CLASS INPUT_PROPERTIES_FILE OUTPUT_PROPERTIES_FILE,
 * where STEP_CLASS is a step of this package, such as AllocateDataset. Exits with the step's code.
 */
public class RunStep {

    public static void main(String[] args) throws Exception {
        AirPluginTool apTool = new AirPluginTool(args[1], args[2]);
        Properties outputProperties = new Properties();
        Object step = Class.forName(RunStep.class.getPackage().getName() + "." + args[0])
                .getConstructor(Properties.class, Properties.class)
                .newInstance(apTool.getStepProperties(), outputProperties);
        int exitCode = (Integer) step.getClass().getMethod("execute").invoke(step);
        apTool.storeOutputProperties(outputProperties);
        System.out.println("Output properties: " + args[2]);
        System.exit(exitCode);
    }
}
