/*
 * Drives an external SCM command-line tool as child processes, both to find the latest snapshot of
 * a stream and to load workspace contents into temporary folders. Each command carries
 * --non-interactive and the repository URL and credentials, is logged with the password masked,
 * and fails with an IOException on a non-zero exit status. downloadWorkspaceFiles creates a
 * randomly named workspace, records it in wsMap under its temp folder, then loads it.
 * cleanupFromDownload later uses that map entry to delete the workspace and folder, so it must
 * receive the same File that the download returned.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.processes.Processes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RTCSCMClient {
    
    private static final Logger log = Logger.getLogger(RTCSCMClient.class);

    private String url;
    private String username;
    private String password;
    private String stream;
    private String commandPath;
    private String autoGenerateName;
    private boolean includeRoot;
    
    /**
     * Maps each download folder to the workspace created for it. An entry is added once creation
     * succeeds and is removed only after both the delete command and the folder removal succeed.
     */
    private Map<File, UUID> wsMap = new HashMap<File, java.util.UUID>();
    
    public RTCSCMClient(String url, String username, String password,
            String stream, boolean includeRoot, String commandPath, String autoGenerateName) {
        
        this.url = url;
        this.username = username;
        this.password = password;
        this.stream = stream;
        
        this.commandPath = commandPath;
        
        this.includeRoot = includeRoot;
        
        this.autoGenerateName = autoGenerateName;
    }
    
    /**
     * Returns the value parsed from the snapshot listing, or null when no output line matches.
     */
    public String getLatestVersion() throws IOException {
        String result = null;

        result = getLatestSnapshot();

        return result;
    }
    
    /**
     * On success the caller owns the returned folder and should hand it to cleanupFromDownload to
     * remove both it and its workspace.
     */
    public File downloadWorkspaceFiles(String[] wsFiles) throws IOException {
        File result = null;
        
        // createTempFile reserves a unique path; deleting that file and recreating the path as a
        // directory leaves an empty folder there.
        File tempDir = File.createTempFile("rtc", "scm");
        tempDir.delete();
        tempDir.mkdirs();
        
        // A random UUID gives every download its own workspace name on the server.
        UUID wsName = UUID.randomUUID();
        
        try {
            createWorkspace(wsName.toString(), wsFiles);
            // register the workspace so a failed load can still clean it up
            wsMap.put(tempDir, wsName);
            loadWorkspace(wsName.toString(), tempDir);
            
            result = tempDir;
        }
        catch (IOException e) {
            try {
                // A workspace that was never created is not registered; only its folder is removed.
                if (wsMap.containsKey(tempDir)) {
                    cleanupFromDownload(tempDir);
                } else {
                    IO.delete(tempDir);
                }
            }
            catch (Exception ie) {
                log.error("Exception cleaning up!", ie);
            }
            // The original failure is rethrown, so the caller sees the create or load error rather
            // than any cleanup error.
            throw e;
        }
        
        return result;
    }
    
    public void cleanupFromDownload(File tempDir) throws IOException {
        deleteWorkspace(tempDir);
    }
    
    /**
     * Only wsFiles[0] and wsFiles[1] are used, as positional arguments after the workspace name;
     * an array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    private void createWorkspace(String wsName, String[] wsFiles) throws IOException {
        List<String> command = Arrays.asList(
        		new String[] {
        				commandPath,
        				"--non-interactive",
        				"create",
        				"workspace",
        				wsName, 
        				wsFiles[0], 
        				wsFiles[1],
                        "-r",
                        url,
                        "-u",
                        username,
                        "-P",
                        password
        			}    
        );
        
        runCommand(command);
    }
    
    private void loadWorkspace(String wsName, File tempDir) throws IOException {
    	List<String> command = new ArrayList<String>(); 

        command.addAll(Arrays.asList(
        		new String[]  {
        				commandPath,
        				"--non-interactive",
        				"load",
        				"--all",
        				wsName,
        				"-d",
        				tempDir.getAbsolutePath(),
        				"-r",
        				url,
        				"-u",
        				username,
        				"-P",
        				password
                }
	    	)
        );
        	
        // The optional flag is appended after the credentials.
        if(includeRoot) {
        	command.add("--include-root");
        }
        
        runCommand(command);
    }
    
    private void deleteWorkspace(File tempDir) throws IOException {
        // Precondition: tempDir must be a key in wsMap; otherwise get returns null and toString
        // throws NullPointerException.
        String wsName = wsMap.get(tempDir).toString();
        
        List<String> command = Arrays.asList(
        		new String[] { 
        				commandPath, 
        				"--non-interactive",
        				"workspace",
        				"delete",
        				wsName,
        				"-r",
        				url,
        				"-u",
        				username,
        				"-P",
        				password
        		}
        );
        
        // If the delete command fails, the folder and map entry are kept, so cleanup can be tried
        // again.
        runCommand(command);
        IO.delete(tempDir);
        wsMap.remove(tempDir);
    }
    
    private String getLatestSnapshot() throws IOException {
        String result = null;

        List<String> command = Arrays.asList(new String[] { 
                commandPath,
                "--non-interactive",
                "list",
                "snapshots",
                stream,
                "-r",
                url,
                "-u",
                username,
                "-P",
                password});

        StringBuilder logMess = new StringBuilder();
        logMess.append("Running command:");
        // previous holds the token before elem, so the value after "-P" is masked: [..., "-P",
        // "x"] logs as "-P ****".
        String previous = null;
        for (String elem : command) {
            logMess.append(" ");
            // never log the password value
            logMess.append("-P".equals(previous) ? "****" : elem);
            previous = elem;
        }
        log.info(logMess.toString());

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process proc = builder.start();
        try {
            // Closing stdin tells the tool that no input will arrive.
            IO.close(proc.getOutputStream()); // no inputs

            // Reading stdout and stderr concurrently, before waitFor, keeps the child from
            // blocking on a full pipe buffer.
            Future<String> errorFuture = processes.getErrorStringFuture(proc);
            Future<String> outputFuture = processes.getOutputStringFuture(proc);

            int status = proc.waitFor();
            String output = outputFuture.get();
            if (status != 0) {
                throw new IOException("SCM error: " + errorFuture.get());
            }
            
            BufferedReader read = new BufferedReader(new StringReader(output));
            String line = null;
            
            String regexString = null;
            
            // With "ID", a line starting with a parenthesised number is matched, so "(1234)
            // nightly" yields "1234". Any other setting takes the text inside the first pair of
            // double quotes, so a line containing "build 5" in quotes yields build 5. A null
            // autoGenerateName throws NullPointerException.
            if (autoGenerateName.equals("ID")) {
                regexString = "^\\(([0-9]+)\\)";
            }
            else {
                regexString = "\"([^\"]*)\"";
            }
            
            Pattern patt = Pattern.compile(regexString);
            
            // The first matching line wins and ends the scan; if no line matches, result stays
            // null.
            while ((line = read.readLine()) != null) {
                Matcher match = patt.matcher(line);
                if (match.find()) {
                    result = match.group(1);
                    break;
                }
            }
            
            IO.close(read);
        }
        catch (IOException e) {
            throw e;
        } 
        catch(Exception e) {
            IOException finExc = new IOException();
            finExc.initCause(e);
            throw finExc;
        }
        finally {
            // destroy runs in finally, so the child process is ended even when parsing or waiting
            // fails.
            proc.destroy();
        }
        return result;
    }

    private void runCommand(List<String> command) throws IOException {
        StringBuilder logMess = new StringBuilder();
        logMess.append("Running command:");
        String previous = null;
        for (String elem : command) {
            logMess.append(" ");
            // never log the password value
            logMess.append("-P".equals(previous) ? "****" : elem);
            previous = elem;
        }
        log.info(logMess.toString());

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process proc = builder.start();
        try {
            IO.close(proc.getOutputStream()); // no inputs

            // Both streams are copied to System.out. Waiting on these futures after waitFor
            // ensures the copying has finished before the status is checked.
            WaitFuture outFut = processes.redirectOutput(proc, System.out);
            WaitFuture errFut = processes.redirectError(proc, System.out);

            int status = proc.waitFor();

            outFut.get();
            errFut.get();
            if (status != 0) {
                // The message omits the tool's error text, which has already been copied to
                // System.out.
                throw new IOException("Error running command");
            }
        }
        catch (IOException e) {
                throw e;
        } 
        catch(Exception e) {
            IOException finExc = new IOException();
            finExc.initCause(e);
            throw finExc;
        }
        finally {
            proc.destroy();
        }
    }
}
