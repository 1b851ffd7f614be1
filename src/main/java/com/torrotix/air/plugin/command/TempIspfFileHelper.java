/*
 * Sets up a per-run scratch directory under the agent's work area holding an ISPF.conf properties
 * file and an executable ISPZXENV script. setUpIspf must run first: it creates the directory and
 * stores it in a field, then creates both files inside it, then fills them. createFile,
 * populateIspzxenvFile and getTemporaryIspfDirectory all read that field. The conf file copies the
 * agent's ISPF.conf with the temp dataset placed at the front of sysproc.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.air.plugin.command.utils.FileException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class TempIspfFileHelper {

    private static final String SYSPROC = "sysproc";
    private final String tempDataset;
    private final String userSysprocDatasets;
    private File tempDirectoryForStoringGatewayFiles;
    private final String dsnPrefix;

    private static final String AGENT_ISPF_CONF_FILE = System.getenv("AGENT_HOME") + "/conf/toolkit/ISPF.conf";
    /**
     * The leading slash is needed because createFile appends these names directly to the directory
     * path without adding a separator.
     */
    private static final String ISPF_CONF_FILE = "/ISPF.conf";
    private static final String ISPZXENV = "/ISPZXENV";
    private static final String AGENT_HOME_ISPF_LOG_PATH = System.getenv("AGENT_HOME") + "/var/work/";

    public TempIspfFileHelper(String tempDataset, String userSysprocDatasets, String dsnPrefix) {
        this.tempDataset = tempDataset;
        this.userSysprocDatasets = userSysprocDatasets;
        this.dsnPrefix = dsnPrefix;
    }

    protected void setUpIspf() throws IOException {
        createDirectoryToStoreIspfFiles();

        File ispzxenvFile = createFile(ISPZXENV);
        File ispfConfFile = createFile(ISPF_CONF_FILE);
        // Grants execute permission to all users, not only the owner, because the second argument
        // is false.
        setExecutableOnIspzxenvFile(ispzxenvFile);

        populateIspfConfFile(ispfConfFile);
        populateIspzxenvFile(ispzxenvFile);
    }

    private void setExecutableOnIspzxenvFile(File ispzxenvFile) {
        if (!ispzxenvFile.setExecutable(true, false)) {
            throw new FileException("Unable to set executable permissions for ISPZXENV file.");
        }
    }

    private void createDirectoryToStoreIspfFiles() {
        // Format represents time from the day in the following format: HHmmss.SSS
        SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss.SSS");
        String strDate = sdfDate.format(new Date());
        // A time of 14:03:27.459 formats as "140327.459", so the name becomes
        // "140327-459-REXX-PLUGIN". Two runs in the same millisecond get the same name.
        tempDirectoryForStoringGatewayFiles = new File(AGENT_HOME_ISPF_LOG_PATH + strDate.substring(0,6) + "-" + strDate.substring(7,10) + "-REXX-PLUGIN");

        // mkdir creates no missing parent directories and fails if the name already exists; either
        // case raises FileException.
        if (!tempDirectoryForStoringGatewayFiles.mkdir()) {
            throw new FileException("Unable to create directory at " + tempDirectoryForStoringGatewayFiles);
        }
        // deleteOnExit deletes in reverse order of registration, so this directory, registered
        // before its files, is removed after them, once it is empty.
        tempDirectoryForStoringGatewayFiles.deleteOnExit();
    }

    private File createFile(String fileName) throws IOException {
        File file = new File(tempDirectoryForStoringGatewayFiles.getPath() + fileName);
        // createNewFile returns false when the file already exists.
        if (!file.createNewFile()) {
            throw new FileException("Unable to create " + file.getPath() + " file");
        }

        file.deleteOnExit();
        return file;
    }

    private void populateIspzxenvFile(File ispzxenvFile) throws IOException {
        String ispzxenvContent = RexxCodeSnippets.getCustomIspzxenvRexx(tempDirectoryForStoringGatewayFiles.getPath(), dsnPrefix);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(ispzxenvFile))) {
            writer.write(ispzxenvContent);
            writer.flush();
        }
    }

    private void populateIspfConfFile(File ispfConfFile) throws IOException {
        Properties ispfConfProperties = getPropertiesFromAgentIspfConfFile();

        String updatedSysproc = getUpdatedSysproc(ispfConfProperties.getProperty(SYSPROC));
        ispfConfProperties.put(SYSPROC, updatedSysproc);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(ispfConfFile))) {
            // store rewrites every property with a header comment and timestamp; comments and
            // ordering from the agent file are not kept.
            ispfConfProperties.store(writer, "dynamic ISPF file for this plugin execution");
            writer.flush();
        }
    }

    /**
     * With tempDataset "A.B", agent sysproc "C.D" and user datasets "E.F", this yields
     * "A.B,C.D,E.F". With an empty agent value it yields "A.B,E.F".
     */
    private String getUpdatedSysproc(String agentIspfConfSysproc) {
        String updatedSysproc;
        if (agentIspfConfSysproc.isEmpty()) {
            updatedSysproc = tempDataset;
        } else {
            updatedSysproc = tempDataset + "," + agentIspfConfSysproc;
        }
        if (!userSysprocDatasets.isEmpty()) {
            updatedSysproc += "," + userSysprocDatasets;
        }
        return updatedSysproc;
    }

    private static Properties getPropertiesFromAgentIspfConfFile() throws IOException {
        File agentIspfConfFile = new File(AGENT_ISPF_CONF_FILE);

        Properties ispfConfProperties = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(agentIspfConfFile))) {
            ispfConfProperties.load(reader);
        }
        return ispfConfProperties;
    }

    /**
     * setUpIspf must be called first, otherwise the directory field is still null. The canonical
     * path resolves symbolic links and relative segments.
     */
    public String getTemporaryIspfDirectory() throws IOException {
        return tempDirectoryForStoringGatewayFiles.getCanonicalPath();
    }
}
