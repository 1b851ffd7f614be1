/*
 * Exercises the data set helper against a live z/OS system through JZOS. It first checks name
 * parsing, which needs no I/O, then catalog searches, member listing, record formats and relative
 * generations on data sets it allocates. Every name sits under a random high-level qualifier so
 * that runs do not clash, and the tests leave the data sets in place.
 */
package com.ibm.urbancode.zos.dataset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DatasetHelperTest {

    /**
     * An 8-character qualifier made of a letter and seven uppercase hex digits, so it stays valid
     * even when the UUID starts with a digit.
     */
    private static final String HLQ = "H" + UUID.randomUUID().toString().substring(0, 7).toUpperCase();

    /**
     * Each allocation uses DD name X and frees it at once, so the next call can reuse the name.
     */
    private static void allocate(String name, String attributes) {
        DatasetHelper.allocateDataset("alloc fi(X) da(" + name + ") " + attributes + " new catalog");
        ZFile.bpxwdyn("free fi(X)");
    }

    private static void writeMember(String member) throws Exception {
        RecordWriter writer = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(member, true), 1);
        // One record is enough to create the member.
        writer.write(new byte[] {'A'}, 0, 1);
        writer.close();
    }

    @Test
    void namesArePatternsOrQualifiedAndRelativeGenerationsAreRecognised() {
        // Dots, $ and parentheses are escaped and * becomes .*; a quoted name is trimmed and taken
        // as it is, while an unquoted one is uppercased and prefixed with the default HLQ.
        assertEquals("A\\.B.*\\$\\(1\\)", DatasetHelper.makeRegexPattern("A.B*$(1)"));
        assertEquals("A.B", DatasetHelper.determineFullyQualifiedDsn(" 'A.B' "));
        assertEquals(ZFile.getDefaultHLQ() + ".A.B", DatasetHelper.determineFullyQualifiedDsn("a.b"));
        assertTrue(DatasetHelper.isGDGDatasetWithReference("A.GDG(+1)"));
        assertTrue(DatasetHelper.isGDGDatasetWithReference("A.GDG(-2)"));
        assertFalse(DatasetHelper.isGDGDatasetWithReference("A.PDS(MEMBER)"));
        assertTrue(DatasetHelper.isNullOrEmpty("  "));
    }

    @Test
    void catalogSearchFindsDataSetsByPatternWithTheirVolumes() {
        allocate(HLQ + ".SRCH.ONE", "vol(VOLA)");
        allocate(HLQ + ".SRCH.TWO", "");
        allocate(HLQ + ".SRCH.TWO.DEEP", "");

        assertEquals(Collections.singleton(HLQ + ".SRCH.ONE"), DatasetHelper.searchNonVsamDataset(HLQ + ".SRCH.O*").keySet());
        assertEquals("VOLA", DatasetHelper.searchNonVsamDataset(HLQ + ".SRCH.ONE").get(HLQ + ".SRCH.ONE"));
        // * spans one qualifier and ** any number, so TWO.DEEP appears only with **; each % is one
        // character, so %%% takes ONE and TWO.
        assertEquals(2, DatasetHelper.searchNonVsamDataset(HLQ + ".SRCH.*").size());
        assertEquals(3, DatasetHelper.searchNonVsamDataset(HLQ + ".SRCH.**").size());
        assertEquals(2, DatasetHelper.searchNonVsamDataset(HLQ + ".SRCH.%%%").size());
        // A malformed name gives an empty record format rather than an exception.
        assertEquals("", DatasetHelper.getDatasetRecFM(HLQ + ".BAD..FILTER"));
    }

    @Test
    void membersAreListedByPatternAndASequentialDataSetListsItself() throws Exception {
        allocate(HLQ + ".PDS", "dir(5) recfm(v,b,s)");
        writeMember(HLQ + ".PDS(ABC)");
        writeMember(HLQ + ".PDS(ABD)");
        writeMember(HLQ + ".PDS(XAB)");
        allocate(HLQ + ".SEQ", "recfm(u)");

        // Only members matching AB* come back, as quoted //' names; XAB fails because the pattern
        // is anchored at the start.
        assertEquals(Arrays.asList("//'" + HLQ + ".PDS(ABC)'", "//'" + HLQ + ".PDS(ABD)'"),
                DatasetHelper.getMembers(HLQ + ".PDS", null, "AB*"));
        // A sequential data set returns itself whatever the member pattern.
        assertEquals(Collections.singletonList("//'" + HLQ + ".SEQ'"), DatasetHelper.getMembers(HLQ + ".SEQ", null, "AB*"));
        assertEquals("V,B,S", DatasetHelper.getDatasetRecFM(HLQ + ".PDS"));
        assertEquals("U", DatasetHelper.getDatasetRecFM(HLQ + ".SEQ"));
    }

    @Test
    void relativeGenerationsResolveAndDataSetsAreDeletedAndMissedOnce() throws Exception {
        allocate(HLQ + ".GDG(+1)", "");
        allocate(HLQ + ".GDG(+1)", "");

        // The two (+1) allocations made G0001V00 and G0002V00; (0) names the newest and (-1) the
        // one before it.
        assertEquals(HLQ + ".GDG.G0002V00", DatasetHelper.getGDGNameFromDataset(HLQ + ".GDG(0)"));
        assertEquals(HLQ + ".GDG.G0001V00", DatasetHelper.getGDGNameFromDataset(HLQ + ".GDG(-1)"));

        DatasetHelper.deleteDataset(HLQ + ".GDG.G0002V00");
        // Deleting twice must not throw, and afterwards only the deleted generation is reported
        // missing.
        DatasetHelper.deleteDataset(HLQ + ".GDG.G0002V00");
        assertEquals(Collections.singletonList(HLQ + ".GDG.G0002V00"),
                DatasetHelper.getMissingDatasets(Arrays.asList(HLQ + ".GDG.G0001V00", HLQ + ".GDG.G0002V00")));
    }
}
