/*
 * Reads the plugin step's properties once, in the constructor. It normalizes them: dataset names
 * are upper-cased and quoted, arguments are quoted, and a default prefix fills an empty one. Empty
 * mandatory values fail at once. validateInputs is a later, separate call that checks the
 * referenced dataset and the gateway's ISPZXML file exist, after which the getters supply the
 * normalized values.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.urbancode.zos.packaging.common.InsufficientFilePermissionsException;
import com.torrotix.air.plugin.command.utils.DatasetException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

public class PluginInputs {
    // plugin arguments
    public static final String SOURCE_TYPE = "sourceType";
    public static final String SOURCE_VALUE = "sourceValue";
    public static final String SYSPROC_DATASETS = "sysprocDatasets";
    public static final String ARGUMENTS = "rexxArguments";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    private static final String DATASET = "DATASET";

    private final String sourceType;
    private final String sourceValue;
    private final String sysprocDatasets;
    private final String rexxArguments;
    private final String dsnPrefix;
    private final String ispfGatewayPath;

    /**
     * Read the input Properties and assign instance variables with data
     *
     * @param inputProperties
     */
    public PluginInputs(Properties inputProperties) {
        // sourceType must be set first because isSourceTypeDataset, used in the next statement,
        // reads it.
        sourceType = inputProperties.getProperty(SOURCE_TYPE);
        // source value should be in quotes if it is a dataset
        sourceValue = isSourceTypeDataset() ? getFullyQualifiedSourceDataset(
                inputProperties.getProperty(SOURCE_VALUE).trim().toUpperCase())
                : inputProperties.getProperty(SOURCE_VALUE);
        // For a dataset source the value is already trimmed, upper-cased and quoted by this point;
        // other source types are checked exactly as given, untrimmed.
        if (sourceValue.isEmpty()) {
            throw new MissingInputException(" [Error] Source value is mandatory.");
        }

        sysprocDatasets = inputProperties.getProperty(SYSPROC_DATASETS).trim().toUpperCase();
        // Arguments are trimmed and wrapped in quotes, so abc becomes 'abc'; blank arguments
        // become the empty string, which TempDatasetHelper treats as no arguments.
        rexxArguments = encloseArgumentsInSingleQuotes(
                inputProperties.getProperty(ARGUMENTS).trim());

        String inputDsnPrefix = (inputProperties.getProperty(TEMP_DSN_PREFIX)).trim(); //$NON-NLS-1$
        // An empty prefix falls back to the default high-level qualifier from ZFile; a given one
        // is upper-cased, so abc.tmp becomes ABC.TMP.
        dsnPrefix = inputDsnPrefix.isEmpty() ? ZFile.getDefaultHLQ()
                : inputDsnPrefix.toUpperCase();
        ispfGatewayPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();
        if (ispfGatewayPath.isEmpty()) {
            throw new MissingInputException(" [Error] ISPF Gateway path is mandatory.");
        }
    }

    private String getFullyQualifiedSourceDataset(String sourceValue) {
        // A value already starting with a quote is left alone; otherwise ZFile expands it to a
        // fully qualified name, which is then wrapped in single quotes.
        return sourceValue.startsWith("'") ? sourceValue
                : ("'" + ZFile.getFullyQualifiedDSN(sourceValue, false) + "'");
    }

    /**
     * Checks if the required input files exist on the filesystem.
     *
     * @throws ZFileException
     * @throws FileNotFoundException
     */
    public void validateInputs() throws ZFileException, FileNotFoundException {
        // The dataset check runs only for dataset sources, and before the gateway check, so a
        // missing dataset is reported first.
        if (isSourceTypeDataset()) {
            checkIfDatasetExist();
        }
        checkIfIspfFileExists();

    }

    /**
     * Checks if the ISPZXML file exists in filesystem
     *
     * @throws FileNotFoundException
     */
    private void checkIfIspfFileExists() throws FileNotFoundException {
        // The file at the gateway path plus ISPZXML must exist and be both readable and
        // executable, with a separate exception for each failure.
        String ISPZXML = ispfGatewayPath + File.separator + "ISPZXML";
        File ispfzxmlFile = new File(ISPZXML);
        if (!ispfzxmlFile.exists()) {
            throw new FileNotFoundException(
                    " [Error] " + ISPZXML
                            + " doesn't exists. Ensure the ispf gateway value in the plugin step exists in filesystem");
        } else if (!ispfzxmlFile.canExecute() || !ispfzxmlFile.canRead()) {
            throw new InsufficientFilePermissionsException(
                    " [ERROR] ISPZXML file does not have Execute and Read permission in ISPF gateway path "
                            + ispfGatewayPath);
        }
    }

    /**
     * Checks dataset existence in MVS
     *
     * @throws ZFileException
     */
    private void checkIfDatasetExist() throws ZFileException {
        if (!ZFile.dsExists(sourceValue)) {
            throw new DatasetException(" [Error] " + sourceValue + " doesn't exists.");
        }
    }

    /**
     * Encloses the arguments with single quotes if they are neither null nor empty
     *
     * @param arguments
     * @return
     */
    private String encloseArgumentsInSingleQuotes(String arguments) {
        String enclosedArguments = "";
        if (!isNullOrEmpty(arguments)) {
            // A value that begins with a quote counts as already quoted, so 'abc stays as is
            // rather than gaining another opening quote.
            enclosedArguments = arguments.startsWith("'") ? arguments : ("'" + arguments + "'");
        }
        return enclosedArguments;
    }

    /**
     * check if string is empty or null.
     *
     * @param arguments
     * @return
     */
    private boolean isNullOrEmpty(String arguments) {
        return arguments == null || arguments.trim().isEmpty();
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getSysprocDatasets() {
        return sysprocDatasets;
    }

    public String getRexxArguments() {
        return rexxArguments;
    }

    public String getDsnPrefix() {
        return dsnPrefix;
    }

    public String getIspfGatewayPath() {
        return ispfGatewayPath;
    }

    private boolean isSourceTypeDataset() {
        // The comparison is case-sensitive, so a lower-case dataset source type takes the
        // non-dataset path.
        return sourceType.equals(DATASET);
    }
}
