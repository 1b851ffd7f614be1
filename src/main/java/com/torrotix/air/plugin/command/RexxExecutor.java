/*
 * Runs a user REXX program on z/OS through the ISPF gateway as one plugin step and reports the
 * result as an exit code. execute drives the sequence: it builds and validates PluginInputs,
 * creates and fills the temporary datasets, and sets up the ISPF files. It then launches the
 * gateway shell script with the driver member and loads the key=value records the REXX wrote into
 * the output properties. Any failure yields exit code 8, and the temporary datasets are removed
 * afterwards whenever the dataset helper was built.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.FileFactory;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.torrotix.air.plugin.command.utils.Console;
import com.torrotix.air.plugin.command.utils.NonZeroReturnCodeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class RexxExecutor {
    private final Properties inputProperties;
    private final Properties outputProperties;
    /**
     * This single failure code is returned for every error path: validation, gateway run or
     * cleanup.
     */
    private static final int ERROR_CODE = 8;

    public RexxExecutor(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    /**
     * Runs the REXX program and loads the properties it writes to the output properties dataset
     * into the output properties.
     *
     * @return exit code, 0 on success
     */
    public int execute() {
        int exitCode = 0;
        // Declared outside the try so the finally block can tell whether datasets may exist; it
        // stays null when the inputs are invalid or the helper constructor throws.
        TempDatasetHelper tempDatasetHelper = null;
        try {
            PluginInputs pluginInputs = new PluginInputs(inputProperties);
            pluginInputs.validateInputs();
            // The order matters: the helper names the datasets, createTemporaryDatasets allocates
            // them, and only then can the snippets, which embed the properties dataset name, be
            // written.
            tempDatasetHelper = new TempDatasetHelper(pluginInputs.getDsnPrefix(),
                    pluginInputs.getSourceType(), pluginInputs.getSourceValue(),
                    pluginInputs.getRexxArguments());
            tempDatasetHelper.createTemporaryDatasets();
            tempDatasetHelper.populateRexxCodeSnippets();
            TempIspfFileHelper tempIspfFileHelper = new TempIspfFileHelper(
                    tempDatasetHelper.getTempDataset(), pluginInputs.getSysprocDatasets(),
                    pluginInputs.getDsnPrefix());
            tempIspfFileHelper.setUpIspf();
            Console.printLogMessage("About to execute REXX program");
            System.out.println("********************************************************************");
            // <temporaryIspfDirectory>:<ispfGatewayPath>
            String ispfPaths = tempIspfFileHelper.getTemporaryIspfDirectory() + ":" //$NON-NLS-1$
                    + pluginInputs.getIspfGatewayPath();

            // The temporary ISPF directory comes first in the colon-separated list, so once the
            // list is prepended to PATH its files are found ahead of the gateway directory's.
            executeRexxUsingISPFGateway(tempDatasetHelper.getDriverProgramDataset(), ispfPaths);
            setOutputPropertiesFromDataset(tempDatasetHelper.getRexxOutputPropertiesDataset());
        } catch (RuntimeException runtimeException) {
            // Runtime exceptions are reported by message only, while checked ones get a full stack
            // trace; both set exit code 8.
            Console.printLogMessage(runtimeException.getMessage());
            exitCode = ERROR_CODE;
        } catch (Exception e) {
            e.printStackTrace();
            exitCode = ERROR_CODE;
        } finally {
            try {
                if (tempDatasetHelper != null) {
                    deleteTemporaryDatasets(tempDatasetHelper);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A cleanup failure turns an otherwise successful run into exit code 8;
                // ZFileException is caught here as an IOException.
                exitCode = ERROR_CODE;
            }
        }
        return exitCode;
    }

    /**
     * Reads a dataset and sets properties in the dataset to output property file.
     *
     * @param rexxOutputPropertiesDataset
     * @throws IOException
     */
    private void setOutputPropertiesFromDataset(String rexxOutputPropertiesDataset)
            throws IOException {
        try (BufferedReader factoryReader = FileFactory.newBufferedReader(
                ZFile.getSlashSlashQuotedDSN(rexxOutputPropertiesDataset, true))) {
            // Reads the dataset through its quoted //'name' form, so each KEY=VALUE record
            // appended by the SETPROP member becomes an output property.
            outputProperties.load(factoryReader);
        }
    }

    private void deleteTemporaryDatasets(TempDatasetHelper tempDatasetHelper)
            throws ZFileException {
        deleteDataset(tempDatasetHelper.getTempDataset());
        deleteDataset(tempDatasetHelper.getRexxOutputPropertiesDataset());
    }

    private void deleteDataset(String dataset) throws ZFileException {
        // Existence is checked first so that cleanup after a partial failure, when only one
        // dataset was allocated, does not throw.
        if (ZFile.exists(ZFile.getSlashSlashQuotedDSN(dataset, true))) {
            ZFile.remove(ZFile.getSlashSlashQuotedDSN(dataset, true));
        }
    }

    /**
     * Executes the provided REXX code using the ISPF Gateway provided by Mainframe.
     *
     * @param driverRexxProgram - Program which drives the REXX we need to run
     * @param ispfPath - Directories prepended to PATH for the ISPF shell script
     * @throws IOException
     */
    private void executeRexxUsingISPFGateway(String driverRexxProgram, String ispfPath)
            throws IOException {
        String pathToIspfShellScript = System.getenv("PLUGIN_HOME") + File.separator //$NON-NLS-1$
                + "startispf.sh"; //$NON-NLS-1$

        ProcessBuilder processBuilder = new ProcessBuilder(pathToIspfShellScript, driverRexxProgram);
        // The ISPF directories are prepended to PATH for the child process only; the script itself
        // is located through PLUGIN_HOME.
        processBuilder.environment().put("PATH", ispfPath + ":" + System.getenv("PATH")); //$NON-NLS-1$ //$NON-NLS-2$
        // The gateway writes to files, so a long output cannot fill a pipe and stall it.
        File output = File.createTempFile("rexx", ".out"); //$NON-NLS-1$ //$NON-NLS-2$
        File error = File.createTempFile("rexx", ".err"); //$NON-NLS-1$ //$NON-NLS-2$
        processBuilder.redirectOutput(output).redirectError(error);

        Process process = processBuilder.start();
        try {
            // An interrupt only restores the thread's interrupt flag, and reading the output
            // continues afterwards.
            process.waitFor();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        try (InputStream outputStream = new FileInputStream(output);
                InputStream errorStream = new FileInputStream(error)) {
            // Standard output is always echoed; standard error is echoed only when the exit value
            // is non-zero, just before the failure exception.
            printFromInputStream(outputStream);
            int result = process.exitValue();
            if (result != 0) {
                printFromInputStream(errorStream);
                throw new NonZeroReturnCodeException(
                        "Error executing REXX statements, see log and take actions"); //$NON-NLS-1$
            }
        } finally {
            // The temporary files are removed whether or not the run failed.
            output.delete();
            error.delete();
        }
    }

    /**
     * Prints from the given InputStream till a particular string is read
     *
     * @param inputStream
     * @throws IOException
     */
    private void printFromInputStream(InputStream inputStream) throws IOException {
        // An empty file is skipped; otherwise lines are echoed up to the first one containing the
        // closing SERVICE-RESPONSE tag, and anything after it is not printed.
        if (inputStream.available() > 0) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    if (line.contains("</SERVICE-RESPONSE>")) { //$NON-NLS-1$
                        break;
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
}
