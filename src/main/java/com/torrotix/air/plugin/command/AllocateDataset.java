/*
 * Builds and runs a dynamic allocation for a new non-SMS data set from step properties. execute
 * reads and checks the name and numeric attributes, optionally removes an existing data set of
 * that name, then assembles a BPXWDYN alloc command keyword by keyword, runs it and frees the DD
 * again. A GDG relative name is resolved to the generation actually created while the DD is still
 * allocated. Success is judged by whether the data set exists afterwards, and its name is then
 * placed in outputProperties as DatasetName.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.util.Properties;

public class AllocateDataset {
	
	private final Properties inputProperties;
    private final Properties outputProperties;

    public AllocateDataset(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }
    
    /**
     * Returns 0 only when the data set exists after allocation, and 1 for every rejected input,
     * failed check or thrown exception. A missing property makes trim throw, and a blank numeric
     * field other than directoryBlocks makes parseInt throw; both end in the catch below.
     */
    public int execute() {
		try {
			String indatasetName = inputProperties.getProperty("dataSetName").trim();
			boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
			String volumeSerial = inputProperties.getProperty("volumeSerial").trim();
			int primaryQuantity = Integer.parseInt(inputProperties.getProperty("primaryQuantity").trim());
			int secondaryQuantity = Integer.parseInt(inputProperties.getProperty("secondaryQuantity").trim());
			// A blank directoryBlocks counts as 0, so dir(0) is still written into the command.
			int directoryBlocks = Integer.parseInt(inputProperties.getProperty("directoryBlocks").trim().isEmpty() ? "0" : inputProperties.getProperty("directoryBlocks").trim());
			int recordLength = Integer.parseInt(inputProperties.getProperty("recordLength").trim());
			int blockSize = Integer.parseInt(inputProperties.getProperty("blockSize").trim());
			String spaceUnit = inputProperties.getProperty("spaceUnit");
			String averageRECUnit = inputProperties.getProperty("averRecUnit");
			String recordFormat = inputProperties.getProperty("recordFormat");
			String dataSetNameType = inputProperties.getProperty("dataSetNameType");
			String datasetName;
			
			if(DatasetHelper.isNullOrEmpty(indatasetName)) {
				System.out.println(" [Error] Dataset Name can not be empty.");
				return 1;
			}

			// A leading quote marks a name taken as given: every quote becomes a space and trim
			// drops the outer ones, so 'A.B.C' becomes A.B.C. Other names go through
			// ZFile.getFullyQualifiedDSN.
			if(indatasetName.startsWith("'")) {
				datasetName = indatasetName.replace('\'',  ' ').trim();
			}else {
				datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
			}

			// Only negatives are rejected here, so zero passes every one of these checks.
			if(primaryQuantity < 0 || secondaryQuantity < 0 ) {
				System.out.println(" [Error] Primary or Secondary Quantity must be a positive integer.");
				return 1;
			}
			
			if(recordLength < 0) {
				System.out.println(" [Error] Record length must be a positive integer.");
				return 1;
			}
			
			if(blockSize < 0) {
				System.out.println(" [Error] Block size must be a positive integer.");
				return 1;
			}
			
			if(directoryBlocks < 0) {
				System.out.println(" [Error] Directory blocks must be a positive integer.");
				return 1;
			}
			
			String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			// An existing data set is removed only when deleteDataset is true. This runs after
			// the numeric checks, so a rejected step leaves it in place.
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

			if (!DatasetHelper.isNullOrEmpty(volumeSerial)) {
				allocCommand += " vol(" + volumeSerial + ")";
			}

			allocCommand += " space(" + primaryQuantity + "," + secondaryQuantity + ")"; 

			// With BLKS, the block size is the block length in block(n), or the record length when
			// the block size is 0. Any other unit is appended as a bare keyword.
			if (spaceUnit.equals("BLKS")) {
				allocCommand += " block(" + (blockSize > 0 ? blockSize : recordLength) + ")";
			}else {
				allocCommand += " " + spaceUnit;
			}

			if(blockSize > 0) {
				allocCommand += " blksize(" + blockSize + ")";
			}

			// The value --- means no average record unit was chosen, so avgrec is left out;
			// dsntype below uses the same marker.
			if (!averageRECUnit.equals("---")) {
				allocCommand += " avgrec(" + averageRECUnit + ")";
			}

			allocCommand += " dir(" + directoryBlocks + ") recfm(" + recordFormat + ")";

			// For BLKS with recfm U, lrecl is left out.
			if (!(spaceUnit.equals("BLKS") && recordFormat.equals("U"))) {
				allocCommand += " lrecl(" + recordLength + ")";
			}

			if (!dataSetNameType.equals("---")) {
				allocCommand += " dsntype(" + dataSetNameType + ")";
			}

			// Example: name 'A.B', space 10 and 5, unit TRACKS, block size 0, avgrec ---, 0
			// directory blocks, recfm FB, record length 80 and dsntype --- give alloc fi(...)
			// da(A.B) space(10,5) TRACKS dir(0) recfm(FB) lrecl(80) reuse new catalog msg(wtp),
			// with the generated DD name in fi().
			allocCommand += " reuse new catalog msg(wtp)";
			System.out.println("Allocate Command: " + allocCommand);
			ZFile.bpxwdyn(allocCommand);

			// A parenthesis marks a GDG relative name such as A.B(+1). The generation name is read
			// from the DD before the free below releases it, and the existence check then uses
			// that name.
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
