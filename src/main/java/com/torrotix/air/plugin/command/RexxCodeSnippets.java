package com.torrotix.air.plugin.command;

/**
 * All Rexx code programs and snippets required to run Rexx
 *
 */
public final class RexxCodeSnippets {

    /**
     * Programs are joined with the platform separator. copyCodeToPDSMember splits them again with
     * readLine, writing one record per line.
     */
    private static final String NEW_LINE = System.lineSeparator();

    private RexxCodeSnippets() {
        // The class holds only static builders, so any attempt to instantiate it fails.
        throw new IllegalStateException("Do not instantiate this class");
    }

    /**
     * REXX program to write a given property value to a PROPERTY file
     *
     * @param datasetToStoreOutputProperty - Dataset to which properties are set
     * @return
     */
    public static String getSetPropertyProgram(String datasetToStoreOutputProperty) {
        // The first word of the argument becomes the key and the rest becomes the value, written
        // as one KEY=VALUE record. MOD appends, so each call adds a line, and RexxExecutor later
        // loads the whole dataset with Properties.load.
        return "/*REXX */" + NEW_LINE //$NON-NLS-1$
                + " PARSE ARG  KEY VALUE" + NEW_LINE //$NON-NLS-1$
                + " DROP STEMR. " + NEW_LINE //$NON-NLS-1$
                + " PROPDS= '" + datasetToStoreOutputProperty + "'" + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + " /* WRITE TO PROPS DATASET */" + NEW_LINE //$NON-NLS-1$
                + " STEMR.1= KEY\"=\"VALUE" + NEW_LINE //$NON-NLS-1$
                + " ADDRESS TSO \"ALLOC F(OUTDD)  DA('\"PROPDS\"') MOD REUSE\"" + NEW_LINE //$NON-NLS-1$
                + " ADDRESS TSO \"EXECIO * DISKW OUTDD (STEM STEMR. FINIS)\"" + NEW_LINE //$NON-NLS-1$
                + " ADDRESS TSO \"FREE F(OUTDD)\"" + NEW_LINE; //$NON-NLS-1$
    }

    /**
     * Returns a delimiter program to find unique delimiter
     *
     * @return
     */
    public static String getDelimiterProgram() {
        return "  /* REXX */  " + NEW_LINE + " return 'E0'X||'95'X  " + NEW_LINE; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Driver REXX program which executes the given REXX command and stores its return code in the
     * shared ISPF variable ZISPFRC.
     *
     * @param rexxCommand - REXX command
     * @return
     */
    public static String getDriverRexxProgramWithInputRexx(String rexxCommand) {
        // rc is preset to 0 and copied into ZISPFRC after the EXEC. VPUT into the shared pool
        // keeps that value after the exec ends. The command is placed inside a double-quoted REXX
        // string.
        return "  /* REXX */ " + NEW_LINE + "rc=0 " + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + " \"EXEC  " + rexxCommand + "\" " + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + " ZISPFRC=rc " + NEW_LINE //$NON-NLS-1$
                + " ADDRESS ISPEXEC \"VPUT (ZISPFRC) SHARED\"  " + NEW_LINE //$NON-NLS-1$
                + " EXIT  " + NEW_LINE; //$NON-NLS-1$
    }

    // Customized ISPZXENV REXX: sets the ISPF gateway environment variables and calls ISPZINT.
    // The work directory is derived from $AGENT_HOME.
    public static String getCustomIspzxenvRexx(String tempDirectoryForStoringGatewayFilesPath,
            String dsnPrefix) {
        // The directory path and the prefix are placed inside single-quoted REXX literals.
        return "/* REXX */ " + NEW_LINE //$NON-NLS-1$
                + "STEPLIB = 'ISP.SISPLPA:ISP.SISPLOAD' " + NEW_LINE
                + "CGI_ISPCONF = '" + tempDirectoryForStoringGatewayFilesPath + "'" + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + "CGI_ISPWORK = '" + System.getenv("AGENT_HOME") + "/var/log/ispf'" + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + "_CMDSERV_CONF_HOME=CGI_ISPCONF  " + NEW_LINE //$NON-NLS-1$
                + "CGI_ISPPREF = '" + dsnPrefix + "'" + NEW_LINE //$NON-NLS-1$ //$NON-NLS-2$
                + "CALL ENVIRONMENT 'STEPLIB',STEPLIB                   " + NEW_LINE //$NON-NLS-1$
                + "CALL ENVIRONMENT 'CGI_ISPCONF',CGI_ISPCONF            " + NEW_LINE //$NON-NLS-1$
                + "CALL ENVIRONMENT 'CGI_ISPWORK',CGI_ISPWORK             " + NEW_LINE //$NON-NLS-1$
                + "CALL ENVIRONMENT '_CMDSERV_CONF_HOME',_CMDSERV_CONF_HOME  " + NEW_LINE //$NON-NLS-1$
                + "'ISPZINT'                                          " + NEW_LINE //$NON-NLS-1$
                + "EXIT                                                 " + NEW_LINE; //$NON-NLS-1$
    }
}
