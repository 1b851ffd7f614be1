/*
 * Allocates a new data set by SMS class names instead of explicit space and record attributes.
 * execute checks the name, requires at least one of management, storage or data class, and
 * optionally replaces an existing data set. It then builds and runs a BPXWDYN alloc command that
 * holds only the classes given. As in the other allocation steps, a GDG relative name is resolved
 * before the DD is freed, and the step returns 0 and sets DatasetName only when the data set
 * exists afterwards.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.util.Properties;

public class AllocateDatasetSms {
	
	private final Properties inputProperties;
    private final Properties outputProperties;

    public AllocateDatasetSms(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }
    
    public int execute() {
    	try {
    		String indatasetName = inputProperties.getProperty("datasetName").trim();
    		boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
    		String managementClass = inputProperties.getProperty("managementClass").trim();
    		String storageClass = inputProperties.getProperty("storageClass").trim();
    		String dataClass = inputProperties.getProperty("dataClass");
    		String datasetName;

    		if ( DatasetHelper.isNullOrEmpty(indatasetName) ) {
    			System.out.println(" [Error] Data set name can not be empty.");
    			return 1;
    		}

    		// A quoted name is stripped of its quotes and used as given, so 'X.Y' becomes X.Y; an
    		// unquoted one is qualified by ZFile.getFullyQualifiedDSN.
    		if(indatasetName.startsWith("'")) {
    			datasetName = indatasetName.replace('\'',  ' ').trim();
    		}else {
    			datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
    		}
    		
    		if ( DatasetHelper.isNullOrEmpty(managementClass) && DatasetHelper.isNullOrEmpty(storageClass) && DatasetHelper.isNullOrEmpty(dataClass)){
    			System.out.println(" [Error] At least one class needs to be specified.");
    			return 1;
    		}

    		String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			// Without deleteDataset, an existing data set fails the step. With it, the data set is
			// removed after the class check above passes.
			if(ZFile.dsExists(zFileDsn)) {
				if (!deleteDataset) {
					System.out.println(" [ERROR] Dataset " + datasetName + " already exist");
					return 1;
				}
				System.out.println(" [INFO] Deleting existing dataset");
				ZFile.remove(zFileDsn);
			}

    		String ddName = ZFile.allocDummyDDName();
    		String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ")";

    		// Each class is added only when set, so with management class MC1 alone the command is
    		// alloc fi(...) da(X.Y) MGMTCLAS(MC1) reuse new catalog msg(wtp).
    		if (!DatasetHelper.isNullOrEmpty(managementClass)) {
    			allocCommand = allocCommand + " MGMTCLAS(" + managementClass + ")";
    		}

    		if (!DatasetHelper.isNullOrEmpty(storageClass)) {
    			allocCommand = allocCommand + " STORCLAS(" + storageClass + ")";
    		}

    		if (!DatasetHelper.isNullOrEmpty(dataClass)) {
    			allocCommand = allocCommand + " DATACLAS(" + dataClass + ")";
    		}

    		allocCommand = allocCommand + " reuse new catalog msg(wtp)";
    		System.out.println("Allocate Command: " + allocCommand);
    		ZFile.bpxwdyn(allocCommand);
			
    		// The generation name is read while the DD is still allocated, which is why this comes
    		// before the free.
    		if(datasetName.contains("(")) {
    			//allocated GDG Relative Name
    			datasetName = DatasetHelper.getGDGNameAssignedToDD(ddName);
    			zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
    		}
    		ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");

    		if(ZFile.dsExists(zFileDsn)) {
    			System.out.println(" [INFO] Dataset " + datasetName + " is created.");
    			outputProperties.put("DatasetName", datasetName);
    		}else {
    			System.out.println(" [Error] Failed to create dataset " + datasetName);
    			return 1;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return 1;
    	}
    	return 0;
	}
}
