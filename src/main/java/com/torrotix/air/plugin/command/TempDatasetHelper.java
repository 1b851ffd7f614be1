package com.torrotix.air.plugin.command;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;
import com.torrotix.air.plugin.command.utils.DatasetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Owns the temporary PDS and properties dataset for one run. Callers invoke
 * createTemporaryDatasets, then populateRexxCodeSnippets, and delete both datasets afterwards.
 */
public class TempDatasetHelper {
    public static final int LRECL = 144;
    public static final String SETPROP = "SETPROP"; //$NON-NLS-1$
    public static final String GETDLMTR = "GETDLMTR"; //$NON-NLS-1$
    public static final String DRIVER = "BUZDRVR"; //$NON-NLS-1$
    public static final String INPUT = "INPUT"; //$NON-NLS-1$
    private static final String SOURCE_TYPE_INLINE = "INLINE";
    // Block Size will always be a multiple of Logical record length
    private static final int BLK_SIZE = LRECL * (27792 / LRECL);
    public static final String TIMESTAMP_FORMAT = "HHmmss.SSS"; //$NON-NLS-1$
    public static final String MID_QUALIFIER = ".BUZREXX.R"; //$NON-NLS-1$

    private final String inputDsnPrefix;
    private final String inputSourceType;
    private final String inputSourceValue;
    private final String inputArguments;
    private String tempDataset;
    private String rexxOutputPropertiesDataset;
    private final String userProgram;

    /**
     * Creates the helper and generates a unique temporary dataset name
     */
    public TempDatasetHelper(String inputDsnPrefix, String inputSourceType, String inputSourceValue,
            String inputArguments) throws NoSuchAlgorithmException {

        this.inputDsnPrefix = inputDsnPrefix;
        this.inputSourceType = inputSourceType;
        this.inputSourceValue = inputSourceValue;
        this.inputArguments = inputArguments;
        // The name must exist before getUserProgram runs, since it embeds the name for inline
        // sources.
        generateUniqueDatasetName();
        userProgram = getUserProgram(inputSourceType, inputSourceValue);
    }

    /**
     * Get User REXX program
     *
     * @param sourceType
     * @param sourceValue
     * @return
     */
    private String getUserProgram(String sourceType, String sourceValue) {
        // An inline program runs from member INPUT of the temporary PDS, e.g.
        // 'PFX.BUZREXX.R42.T142305.M678(INPUT)'. Any other source value is used as given.
        if (sourceType.equals(SOURCE_TYPE_INLINE)) {
            return new StringBuilder()
                    .append("'").append(tempDataset).append("(").append(INPUT).append(")'").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
        return sourceValue;
    }

    /**
     * Creates two datasets. One is a PDS where REXX programs can be copied to and then executed.
     * Second, a dataset where the output properties of the REXX program are stored.
     *
     * @throws ZFileException
     */
    public void createTemporaryDatasets() throws ZFileException {
        createEmptyPDSForHelperPrograms();
        createDatasetToStoreOutputProperties();
    }

    /**
     * Creates PDS using BPXWDYN
     *
     * @throws ZFileException
     */
    private void createEmptyPDSForHelperPrograms() throws ZFileException {
        // dir(1) makes the dataset partitioned so it can hold the SETPROP, GETDLMTR, INPUT and
        // BUZDRVR members.
        String ddName = ZFile.allocDummyDDName();
        String createDatasetCmd = new StringBuilder().append("alloc fi(") //$NON-NLS-1$
                .append(ddName).append(")") //$NON-NLS-1$
                .append(" da(").append(tempDataset).append(")") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(" reuse").append(" new").append(" catalog").append(" msg(wtp)") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .append(" recfm(f,b)").append(" space(5,5)").append(" cyl").append(" dir(1)") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .append(" lrecl(").append(LRECL).append(")").append(" blksize(").append(BLK_SIZE) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(")").toString(); //$NON-NLS-1$

        createDatasetWithGivenDDStatement(createDatasetCmd, ddName);
    }

    /**
     * Creates dataset to store output properties of REXX which can be set later as Output properties
     * of this plugin step.
     *
     * @throws ZFileException
     */
    private void createDatasetToStoreOutputProperties() throws ZFileException {
        // For example, PFX.BUZREXX.R42.T142305.M678.PROP. No directory is given, so this dataset
        // is sequential, with LRECL 1000 in blocks of 27000, which is 27 records per block.
        rexxOutputPropertiesDataset = tempDataset + ".PROP"; //$NON-NLS-1$
        String ddName = ZFile.allocDummyDDName();
        String createDatasetCmd = new StringBuilder().append("alloc fi(") //$NON-NLS-1$
                .append(ddName).append(")") //$NON-NLS-1$
                .append(" da(").append(rexxOutputPropertiesDataset).append(")") //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-3$
                .append(" reuse").append(" new").append(" catalog").append(" msg(wtp)") //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-3$ //$NON-NLS-4$
                .append(" recfm(f,b)").append(" space(5,5)").append(" cyl") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(" lrecl(").append(1000).append(")").append(" blksize(").append(27000) //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$
                .append(")").toString(); //$NON-NLS-1$
        createDatasetWithGivenDDStatement(createDatasetCmd, ddName);
    }

    /**
     * Creates temporary unique dataset name
     *
     * @throws NoSuchAlgorithmException
     */
    private void generateUniqueDatasetName() throws NoSuchAlgorithmException {
        // Each numeric part gets a letter in front, since a dataset qualifier cannot start with a
        // digit. With random 42 at 14:23:05.678 the name is PFX.BUZREXX.R42.T142305.M678. The
        // random part runs from 0 to 999999, so R plus six digits stays within eight characters.
        Random rand = SecureRandom.getInstanceStrong();
        String randomizedDsnPrefix = inputDsnPrefix + TempDatasetHelper.MID_QUALIFIER
                + rand.nextInt(1000000);
        SimpleDateFormat sdfDate = new SimpleDateFormat(TempDatasetHelper.TIMESTAMP_FORMAT);
        String strDate = sdfDate.format(new Date());

        // substring(0, 6) takes HHmmss and substring(7, 10) takes the milliseconds, skipping the
        // dot.
        tempDataset = randomizedDsnPrefix + ".T" + strDate.substring(0, 6) + ".M" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + strDate.substring(7, 10);
    }

    /**
     * Creates a dataset using given DDName
     *
     * @param createDatasetCmd
     * @param ddName
     * @throws ZFileException
     */
    private void createDatasetWithGivenDDStatement(String createDatasetCmd, String ddName)
            throws ZFileException {
        // The DD is freed at once. The catalog disposition keeps the dataset available by name.
        ZFile.bpxwdyn(createDatasetCmd);
        ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!ZFile.dsExists(ZFile.getSlashSlashQuotedDSN(tempDataset, true))) {
            throw new DatasetException("Temporary dataset " + tempDataset + " couldn't be created.");
        }
    }

    /**
     * Takes a String, cleans it and writes to the dataset
     * @param memberName - PDS member
     * @param rexxStatements - REXX statements
     * @throws IOException
     */
    private void copyCodeToPDSMember(String memberName, String rexxStatements) throws IOException {
        RecordWriter writer = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(
                tempDataset + "(" + memberName + ")", true), 4); //$NON-NLS-1$
        try (BufferedReader br = new BufferedReader(new StringReader(rexxStatements))) {
            String line;
            // Each line is right-trimmed, padded to 144 characters to match LRECL, encoded in the
            // platform default encoding and written as one record.
            while ((line = br.readLine()) != null) {
                // Strictly Rexx statements should have max of 72 chars. this plugin is not
                // responsible for enforcing that.
                String formattedLine = String.format("%-" + LRECL + "s", line.replaceAll("\\s+$", "")); //$NON-NLS-1$ //$NON-NLS-2$
                byte[] buff = formattedLine.getBytes(ZUtil.getDefaultPlatformEncoding());
                writer.write(buff, 0, buff.length);
            }
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Copies all predefined code Snippets(SETPROP, GETDLMTR, DRIVER) into a Temporary PDS.
     * @throws IOException
     */
    public void populateRexxCodeSnippets() throws IOException {
        // This must run after createTemporaryDatasets, because SETPROP embeds
        // rexxOutputPropertiesDataset, which is set there.
        copyCodeToPDSMember(SETPROP, RexxCodeSnippets.getSetPropertyProgram(rexxOutputPropertiesDataset));
        copyCodeToPDSMember(GETDLMTR, RexxCodeSnippets.getDelimiterProgram());

        // if input source type is inline, input member has to be populated
        if (inputSourceType.equals(SOURCE_TYPE_INLINE)) {
            copyCodeToPDSMember(INPUT, inputSourceValue);
        }

        // Arguments follow the program after one blank, e.g. 'PFX.X(Y)' 'a b'. Empty arguments
        // leave the program name alone.
        String userRexxCommandWithArguments = inputArguments.isEmpty() ? userProgram
                : (userProgram + " " + inputArguments);
        copyCodeToPDSMember(DRIVER, RexxCodeSnippets.getDriverRexxProgramWithInputRexx(userRexxCommandWithArguments));
    }

    public String getRexxOutputPropertiesDataset() {
        return rexxOutputPropertiesDataset;
    }

    /**
     * Returns the unquoted member form, e.g. PFX.BUZREXX.R42.T142305.M678(BUZDRVR), which is
     * passed to startispf.sh.
     */
    public String getDriverProgramDataset() {
        return new StringBuilder().append(getTempDataset()).append("(").append(DRIVER).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public String getTempDataset() {
        return tempDataset;
    }
}
