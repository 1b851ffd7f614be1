/*
 * Allocates a new data set modelled on an existing one through the like() keyword of a BPXWDYN
 * alloc command. execute qualifies both names, fails when the like data set is missing, and
 * optionally replaces an existing target. It resolves a GDG relative like name to its current
 * generation with a temporary shared allocation. Space and volume are added only as overrides, and
 * as in the other allocation steps the result is confirmed by an existence check before
 * DatasetName is written to outputProperties.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.util.Properties;

public class AllocateLike {
	
	private final Properties inputProperties;
    private final Properties outputProperties;

    public AllocateLike(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }
    
    /**
     * Returns 0 on success and 1 on any rejected input or exception, including a missing property
     * whose trim throws or a non-numeric quantity.
     */
    public int execute() {
    	try {
    		String indatasetName = inputProperties.getProperty("datasetName").trim();
    		String inlikeDatasetName = inputProperties.getProperty("likeDatasetName").trim();
    		boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
    		String volumeSerial = inputProperties.getProperty("volumeSerial").trim();
    		String spaceUnit = inputProperties.getProperty("spaceUnit").trim();
    		int primaryQuantity = Integer.parseInt(inputProperties.getProperty("primaryQuantity").trim());
    		int secondaryQuantity = Integer.parseInt(inputProperties.getProperty("secondaryQuantity").trim());
    		String datasetName;
    		
    		if ( DatasetHelper.isNullOrEmpty(indatasetName) ) {
    			System.out.println(" [Error] Data set name can not be empty.");
    			return 1;
    		}

    		if(indatasetName.startsWith("'")) {
    			datasetName = indatasetName.replace('\'',  ' ').trim();
    		}else {
    			datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
    		}

    		if ( DatasetHelper.isNullOrEmpty(inlikeDatasetName) ) {
    			System.out.println(" [Error] Like data set name can not be empty.");
    			return 1;
    		}
    		
    		String likeDatasetName;
    		// Quotes are handled as for the target name: 'X.Y' becomes X.Y, while an unquoted name
    		// is qualified.
    		if (inlikeDatasetName.startsWith("'")) {
    			likeDatasetName = inlikeDatasetName.replace('\'',  ' ').trim();
    		}else {
    			likeDatasetName = ZFile.getFullyQualifiedDSN(inlikeDatasetName);
    		}
    		String zFileLikeDsn = ZFile.getSlashSlashQuotedDSN(likeDatasetName, true);
    		if(!ZFile.dsExists(zFileLikeDsn)) {
    			System.out.println(" [ERROR] Like Dataset " + likeDatasetName + " does not exist");
    			return 1;
    		}
    		
    		String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			// The existing target is removed only after the like data set is found, so a missing or
			// empty like name leaves it in place.
			if(ZFile.dsExists(zFileDsn)) {
				if (!deleteDataset) {
					System.out.println(" [ERROR] Dataset " + datasetName + " already exist");
					return 1;
				}
				System.out.println(" [INFO] Deleting existing dataset");
				ZFile.remove(zFileDsn);
			}

    		// A shared allocation of a relative name such as X.Y(0) lets getGDGNameAssignedToDD
    		// report the generation, so like() receives that real name. The DD is freed straight
    		// after.
    		if (likeDatasetName.contains("(")) {
    			//Resolve a GDG relative name to the actual generation name
    			String ddName = ZFile.allocDummyDDName();
    			String allocCommand = "alloc fi(" + ddName + ") da(" + likeDatasetName + ") reuse shr msg(wtp)";
    			ZFile.bpxwdyn(allocCommand);
    			likeDatasetName = DatasetHelper.getGDGNameAssignedToDD(ddName);
    			ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");
    		}

    		String ddName = ZFile.allocDummyDDName();
    		String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ") like(" + likeDatasetName + ")";

    		// Space is overridden only when both quantities are above 0, so primary 10 with
    		// secondary 0 adds no space clause at all. The unit keyword is appended only for
    		// TRACKS or CYL, and any other unit writes space() without one.
    		if (primaryQuantity > 0 && secondaryQuantity > 0) {
    			allocCommand += " space(" + primaryQuantity + "," + secondaryQuantity + ")";
    			if (spaceUnit.equals("TRACKS") || spaceUnit.equals("CYL")) {
    				allocCommand += " " + spaceUnit;
    			}
    		}

    		if(!DatasetHelper.isNullOrEmpty(volumeSerial)) {
    			allocCommand += " vol(" + volumeSerial + ")";
    		}

    		allocCommand = allocCommand + " reuse new catalog msg(wtp)";
    		System.out.println("Allocate Command: " + allocCommand);

    		ZFile.bpxwdyn(allocCommand);
    		
    		// For a relative target name the generation is read from the still-allocated DD before
    		// it is freed.
    		if(datasetName.contains("(")) {
    			//allocated GDG Relative Name
    			datasetName = DatasetHelper.getGDGNameAssignedToDD(ddName);
    			zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName,  true);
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
