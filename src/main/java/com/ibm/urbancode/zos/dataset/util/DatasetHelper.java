package com.ibm.urbancode.zos.dataset.util;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers for catalog searches, DSCB lookups, dataset existence and deletion, and dynamic
 * allocation of z/OS datasets.
 */
public class DatasetHelper {
    /** Space unit blocks */
    public static final String SPACE_UNIT_BLOCKS = "BLKS";

    /** Undefined record format */
    public static final String RECORD_FORMAT_U = "U";

    private static final String SINGLE_QUOTE = "'";
    private static final String REGULAR_EXPRESSION_FOR_GDG_DATASET = ".+\\([+-]?\\d+\\)";

    /**
     * Search a dataset and return found dataset name, volume pairs. Wildcards accepted for dataset
     * name.
     *
     * @param dataset   Fully qualified dataset name (FQDN), wildcards accepted
     * @return Map<String, String>
     */
    public static Map<String, String> searchNonVsamDataset(String dataset) {
        int max = -1;
        CatalogSearch catSearch = new CatalogSearch(dataset);
        // Entry type "A" limits the catalog search to non-VSAM entries.
        catSearch.setEntryTypes("A");
        catSearch.addFieldName("ENTNAME");
        catSearch.addFieldName("VOLSER");
        catSearch.search();
        Map<String, String> result = new HashMap<String, String>();
        while (catSearch.hasNext()) {
            CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
            if (!entry.isDatasetEntry()) {
                continue;
            }
            CatalogSearchField datasetName = entry.getField("ENTNAME");
            CatalogSearchField volume = entry.getField("VOLSER");
            // If limit is specified and we have breached the limit, exit.
            if (max >= 0 && (max <= 0 || result.size() > max)) {
                break;
            }
            // Keys are trimmed names, so a name found twice keeps the last volume seen.
            result.put(datasetName.getFString().trim(), volume.getFString().trim());
        }
        return result;
    }

    /**
     * Get a list of member names for a dataset.
     *
     * @param dsn           Dataset name
     * @param volser        The volume serial value to use (or null)
     * @param memberPattern Member filtering pattern using * as wildcard
     * @return List of members as discovered by pattern match
     * @throws Exception
     */
    public static List<String> getMembers(String dsn, String volser, String memberPattern) throws Exception {
        List<String> result = new ArrayList<String>();
        String pattern = makeRegexPattern(memberPattern);
        // Only the first DSCB in the chain is read, for its DSORG. It may be format 1 or format 8,
        // so both casts are tried in turn.
        DSCB[] dscb = ZFile.readDSCBChain(getSlashSlashQuotedDSN(dsn), volser);
        int fmtDSCB = 0;
        try {
            fmtDSCB = ((Format1DSCB) dscb[0]).getDS1DSORG();
        }
        catch (Exception e1) {
            try {
                fmtDSCB = ((Format8DSCB) dscb[0]).getDS1DSORG();
            }
            catch (Exception e2) {
                System.out.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
                throw e2;
            }
        }
        // A sequential dataset returns its own quoted name as the single entry, and the member
        // pattern is ignored.
        if (fmtDSCB == 0x4000/*PS*/) {
            result.add(getSlashSlashQuotedDSN(dsn));
        } else if (fmtDSCB == 0x200/*PO*/ && !isNullOrEmpty(memberPattern.trim())) {
            PdsDirectory pds = new PdsDirectory(getSlashSlashQuotedDSN(dsn));
            Iterator iterator = pds.iterator();
            while (iterator.hasNext()) {
                PdsDirectory.MemberInfo member = (PdsDirectory.MemberInfo) iterator.next();
                String memberName = member.getName();
                // matches() needs the whole member name to fit. "AB*" becomes "AB.*", which
                // matches ABC but not XAB.
                if (memberName.matches(pattern)) {
                    result.add(getSlashSlashQuotedDSN(dsn + "(" + memberName + ")"));
                }
            }
            pds.close();
        }
        return result;
    }

    /**
     * Get a fully qualified dataset name quoted (will be enclosed in //'DSNAME')
     * @param dsn  The fully qualified dataset name
     */
    public static String getSlashSlashQuotedDSN(String dsn) {
        return ZFile.getSlashSlashQuotedDSN(dsn, true);
    }

    /**
     * Build a regular expression for member filtering.
     */
    public static String makeRegexPattern(String pattern) {
        // Only "*" acts as a wildcard. $, -, brackets and dots are escaped so they match
        // literally.
        pattern = pattern.replace("$", "\\$");
        pattern = pattern.replace("-", "\\-");
        pattern = pattern.replace("(", "\\(");
        pattern = pattern.replace(")", "\\)");
        // Dots must be escaped before "*" becomes ".*", or the inserted dot would be escaped too.
        // "A*.B" becomes "A.*\.B".
        pattern = pattern.replace(".", "\\.");
        pattern = pattern.replace("*", ".*");
        return pattern;
    }

    /**
     * Gets a dataset's RECFM.
     *
     * @param dsnName
     * @return a String representing the format, e.g., "F,B" or "U" or "V,B,S", etc.
     */
    public static String getDatasetRecFM(String dsnName) {
        final int INVALID_FILTER_KEY = 122;
        final int CATALOG_ERROR = 100;
        // These are RECFM bit sums: F=0x80, V=0x40, U=0xC0, B=0x10, S=0x08. For example FB = 0x80
        // + 0x10 = 0x90. Any extra bit, such as FBA = 0x94, falls to the default.
        final int FB = 0x90;  /*144*/
        final int VB = 0x50;  /*80*/
        final int U  = 0xC0;  /*192*/
        final int FBS = 0x98; /*152*/
        final int VBS = 0x58; /*88*/
        String recFM = "";
        Integer intRecFM = 0;
        // The filter is uppercased so lowercase input still matches catalog names.
        String filterKey = dsnName.toUpperCase();
        CatalogSearch catSearch = new CatalogSearch(filterKey, 64000);
        try {
            catSearch.addFieldName("ENTNAME");
            catSearch.addFieldName("VOLSER");
            catSearch.search();
            while (catSearch.hasNext()) {
                CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
                if (entry.isDatasetEntry()) {
                    CatalogSearchField field = entry.getField("ENTNAME");
                    String dsn = field.getFString().trim();
                    String qdsn = SINGLE_QUOTE + dsn + SINGLE_QUOTE;
                    field = entry.getField("VOLSER");
                    String volser = field.getFString().trim();
                    // Entries without a volume serial have no VTOC to read, so they are skipped.
                    if (volser == null || volser.length() == 0) {
                        continue;
                    }
                    String resolvedName = volser;
                    // A VOLSER containing '&' is a system symbol. It is resolved before the VTOC
                    // read, and skipped if it cannot be resolved.
                    if (volser.indexOf('&') != -1) {
                        try {
                            resolvedName = ZUtil.substituteSystemSymbols(volser, true);
                        } catch (RcException rce) {
                            System.out.println("Could not resolve symbolic VOLSER '"+volser+"'.  Skipping...");
                            continue;
                        }
                    }

                    try {
                        DSCB[] dscb = ZFile.readDSCBChain(qdsn, resolvedName);
                        try {
                            intRecFM = ((Format1DSCB) dscb[0]).getDS1RECFM();
                        }
                        catch (Exception e1) {
                            try {
                                intRecFM = ((Format8DSCB) dscb[0]).getDS1RECFM();
                            }
                            catch (Exception e2) {
                                System.out.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
                                throw e2;
                            }
                        }
                        // recFM is overwritten for each matching dataset, so with wildcards the
                        // last recognised format wins. An unrecognised code keeps the previous
                        // value, and the result is "" if nothing matched.
                        switch (intRecFM) {
                        case FB:
                            recFM = "F,B";
                            break;
                        case VB:
                            recFM = "V,B";
                            break;
                        case FBS:
                            recFM = "F,B,S";
                            break;
                        case VBS:
                            recFM = "V,B,S";
                            break;
                        case U:
                            recFM = "U";
                            break;
                        default:
                            break;
                        }
                    } catch (RcException rce) {
                        String reason = "";
                        if (rce.getRc() == 4) {
                            reason = " Volume not mounted";
                        } else if (rce.getRc() == 8) {
                            reason = " Volume does not contain a format 1 DSCB for dataset";
                        }
                        System.out.println(qdsn + " on " + resolvedName + reason);
                    }
                }
            }
        } catch (RcException rce) {
            // Return code 4 with search code 122 means a bad filter, which is logged instead of
            // thrown.
            if (rce.getRc() == 4 && catSearch.getRc() == INVALID_FILTER_KEY) {
                System.out.println("Invalid filter key provided: " + filterKey);
            } else if (rce.getRc() == 4 && catSearch.getRc() == CATALOG_ERROR) {
                try {
                    while (catSearch.hasNext()) {
                        CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
                        if (entry.hasError()) {
                            System.out.println("Entry Exception: ENTRY_RC=" + entry.getRc() + ", ENTRY_Reason=" + entry.getReason());
                        }
                    }
                } catch (RcException rce2) {
                    throw rce2;
                }
            } else {
                throw rce;
            }
        }
        return recFM;
    }

    /**
     * Determines if a string is null or empty.
     *
     * @param str
     */
    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * Deletes the given dataset.
     *
     * Does nothing if dataset does not exist
     * Does nothing if dataset name is null/empty
     *
     * @param dataset dataset to be deleted
     */
    public static void deleteDataset(String dataset) throws ZFileException {
        if (isNullOrEmpty(dataset)) {
            return;
        }

        String zFileDsn = ZFile.getSlashSlashQuotedDSN(dataset, true);
        // The existence check keeps a missing dataset from being an error, so this is safe to call
        // in cleanup.
        if (ZFile.dsExists(zFileDsn)) {
            ZFile.remove(zFileDsn);
        }
    }

    /**
     * Returns a list of missing datasets from the input.
     *
     * @param datasets collection of dataset names
     * @return list of datasets that are currently missing on the system
     * @throws ZFileException if an error occurs when checking if dataset exists
     */
    public static List<String> getMissingDatasets(Collection<String> datasets) throws ZFileException {
        List<String> missingDatasets = new ArrayList<>();
        for (String dataset : datasets) {
            if (isDatasetNotExist(dataset)) {
                missingDatasets.add(dataset);
            }
        }
        return missingDatasets;
    }


    /**
     * Returns true if the dataset does not exists on the system.
     *
     * @param datasetName dataset name to check
     * @return true if the dataset does not exists on the system. False otherwise.
     * @throws ZFileException if an error occurs when checking if dataset exists
     */
    public static boolean isDatasetNotExist(String datasetName) throws ZFileException {
        return !isDatasetExist(datasetName);
    }

    /**
     * Returns true if the dataset exists on the system.
     *
     * @param datasetName dataset name to check
     * @return true if the dataset exists on the system. False otherwise.
     * @throws ZFileException if an error occurs when checking if dataset exists
     */
    public static boolean isDatasetExist(String datasetName) throws ZFileException {
        return ZFile.dsExists(ZFile.getSlashSlashQuotedDSN(datasetName, true));
    }

    /**
     * Determines the fully qualified dataset based on the input.
     */
    public static String determineFullyQualifiedDsn(String inputDsn) {
        String inputDataset = inputDsn.trim();
        if (inputDataset.isEmpty()) {
            return inputDataset;
        }

        // A leading quote marks an already fully qualified name. Every quote is removed, not only
        // the outer ones: 'A.B' becomes A.B.
        if (inputDataset.startsWith(SINGLE_QUOTE)) {
            return inputDataset.replace(SINGLE_QUOTE, "");
        }

        return ZFile.getFullyQualifiedDSN(inputDataset);
    }

    /**
     * Checks if the dataset is a GDG dataset with reference. f.e. PROJECT.A.GDG.DATASET(+1)
     */
    public static boolean isGDGDatasetWithReference(String datasetName) {
        // Matches names ending in a signed or unsigned relative generation, such as A.B(+1),
        // A.B(-2) or A.B(0). A member reference like A.B(MEM) does not match.
        return Pattern.matches(REGULAR_EXPRESSION_FOR_GDG_DATASET, datasetName);
    }

    /**
     * Get the user defined GDS file name from assigned DD.
     *
     * @param ddName
     * @return GDS fully qualified dataset name
     */
    public static String getGDGNameAssignedToDD(String ddName) throws ZFileException {
        String slashSlashDDName = getSlashSlashDDName(ddName);
        ZFile zFile = null;
        try {
            zFile = new ZFile(slashSlashDDName, "rb");
            // Opening the DD makes the system resolve the relative GDG reference. The actual name
            // is read before close() in the finally block.
            return zFile.getActualFilename();
        } finally {
            if (zFile != null) {
                zFile.close();
            }
        }
    }

    private static String getSlashSlashDDName(String ddName) {
        return "//DD:" + ddName;
    }

    public static String getGDGNameFromDataset(String datasetName) throws ZFileException {
        String ddName = ZFile.allocDummyDDName();
        // Allocating the possibly relative GDG name to a dummy DD lets the system resolve the real
        // generation name.
        String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ") reuse shr msg(wtp)";
        allocateDataset(allocCommand);
        String actualName;
        try {
            actualName = getGDGNameAssignedToDD(ddName);
        } finally {
            // The DD is freed even if opening it fails, so the dummy DD name is not left
            // allocated. If allocation itself fails, nothing is freed.
            ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");
        }
        return actualName;
    }

    public static void allocateDataset(String allocateCommand) {
        try {
            // The command is logged before rethrowing, so a failed allocation shows what was
            // attempted.
            ZFile.bpxwdyn(allocateCommand);
        } catch (RcException rcException) {
            System.out.println("Allocate command: " + allocateCommand);
            throw rcException;
        }
    }
}
