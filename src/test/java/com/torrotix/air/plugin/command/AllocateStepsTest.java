/*
 * Runs the allocate steps against a live z/OS system and checks exit codes, the logged command,
 * the DatasetName output and the catalog or DSCB. StepOutput.run calls a step's execute and gives
 * back its exit code and log. unique gives a fresh name on each call, so tests do not collide. A
 * refused step is expected to return 1 and log its reason.
 */
package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static com.torrotix.air.plugin.command.StepOutput.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AllocateStepsTest {

    /**
     * Every input except the name, the replace flag and the directory blocks is fixed: volume
     * VOL002, 5 and 5 tracks, record length 80, block size 3120 and format F,B.
     */
    private static Properties allocateInputs(String name, String deleteDataset, String directoryBlocks) {
        return properties("dataSetName", name, "deleteDataset", deleteDataset, "volumeSerial", "VOL002",
                "primaryQuantity", "5", "secondaryQuantity", "5", "directoryBlocks", directoryBlocks,
                "recordLength", "80", "blockSize", "3120", "spaceUnit", "TRACKS", "averRecUnit", "---",
                "recordFormat", "F,B", "dataSetNameType", "---");
    }

    private static StepOutput allocate(Properties inputs, Properties outputs) throws Exception {
        return StepOutput.run(new AllocateDataset(inputs, outputs)::execute);
    }

    @Test
    void allocateDatasetCreatesTheDataSetWithItsAttributes() throws Exception {
        String name = unique("ALLOC.");
        Properties outputs = new Properties();
        StepOutput result = allocate(allocateInputs(name, "false", "10"), outputs);

        assertEquals(0, result.exitCode);
        // An unquoted name is prefixed with the default HLQ, and the output gives the full result.
        String created = ZFile.getDefaultHLQ() + "." + name;
        assertEquals(created, outputs.getProperty("DatasetName"));
        // The log shows how each input becomes a keyword of the allocation command.
        assertTrue(result.log.contains("da(" + created + ") vol(VOL002) space(5,5) TRACKS blksize(3120) dir(10) recfm(F,B) lrecl(80)"));
        // Reads the format-1 DSCB on VOL002 to check the organisation and record format actually
        // recorded.
        Format1DSCB dscb = (Format1DSCB) ZFile.readDSCBChain("//'" + created + "'", "VOL002")[0];
        assertEquals(0x0200, dscb.getDS1DSORG());
        assertEquals(0x90, dscb.getDS1RECFM());
    }

    @Test
    void allocateDatasetReplacesAnExistingDataSetOnlyWhenAskedAndNeedsAName() throws Exception {
        // Quoted, so the name is used without an HLQ prefix.
        String name = "'" + unique("ALLOC.") + "'";
        assertEquals(0, allocate(allocateInputs(name, "false", "0"), new Properties()).exitCode);

        // Without deleteDataset a second allocation of the same name is refused with exit 1; with
        // it, the data set is replaced.
        StepOutput refused = allocate(allocateInputs(name, "false", "0"), new Properties());
        assertEquals(1, refused.exitCode);
        assertTrue(refused.log.contains("already exist"));
        assertEquals(0, allocate(allocateInputs(name, "true", "0"), new Properties()).exitCode);

        // A blank name is rejected.
        StepOutput empty = allocate(allocateInputs(" ", "false", "0"), new Properties());
        assertEquals(1, empty.exitCode);
        assertTrue(empty.log.contains("Dataset Name can not be empty."));
    }

    @Test
    void allocateLikeWithoutAModelLeavesTheExistingDataSetInPlace() throws Exception {
        String name = "'" + unique("KEEP.") + "'";
        assertEquals(0, allocate(allocateInputs(name, "false", "0"), new Properties()).exitCode);

        // A blank model is rejected even though deleteDataset is true, and the existing data set
        // must survive, so the check comes before any deletion.
        StepOutput noModel = StepOutput.run(new AllocateLike(properties("datasetName", name, "likeDatasetName", " ",
                "deleteDataset", "true", "volumeSerial", "", "spaceUnit", "CYL", "primaryQuantity", "0",
                "secondaryQuantity", "0"), new Properties())::execute);
        assertEquals(1, noModel.exitCode);
        assertTrue(DatasetHelper.isDatasetExist(name.replace("'", "")));
    }

    @Test
    void allocateDatasetNamesTheActualGenerationOfARelativeGdgName() throws Exception {
        // The base carries the opening quote and the (+1)' suffix closes it; substring(1) drops
        // that quote from the expected name. The shared outputs are overwritten, so the second run
        // must report G0002V00.
        String base = unique("'GDG.") ;
        Properties outputs = new Properties();
        allocate(allocateInputs(base + "(+1)'", "false", "0"), outputs);
        assertEquals(base.substring(1) + ".G0001V00", outputs.getProperty("DatasetName"));
        allocate(allocateInputs(base + "(+1)'", "false", "0"), outputs);
        assertEquals(base.substring(1) + ".G0002V00", outputs.getProperty("DatasetName"));
    }

    @Test
    void allocateDatasetSmsSetsTheClassesAndNeedsOne() throws Exception {
        String name = "'" + unique("SMS.") + "'";
        Properties outputs = new Properties();
        // The SMS classes appear as MGMTCLAS, STORCLAS and DATACLAS keywords in the logged
        // command.
        StepOutput result = StepOutput.run(new AllocateDatasetSms(properties("datasetName", name, "deleteDataset", "false",
                "managementClass", "MC1", "storageClass", "SC1", "dataClass", "DC1"), outputs)::execute);
        assertEquals(0, result.exitCode);
        assertTrue(result.log.contains("MGMTCLAS(MC1) STORCLAS(SC1) DATACLAS(DC1)"));
        assertTrue(DatasetHelper.isDatasetExist(outputs.getProperty("DatasetName")));

        // All three classes blank or empty is refused.
        StepOutput refused = StepOutput.run(new AllocateDatasetSms(properties("datasetName", unique("SMS."),
                "deleteDataset", "false", "managementClass", "", "storageClass", " ", "dataClass", ""), outputs)::execute);
        assertEquals(1, refused.exitCode);
        assertTrue(refused.log.contains("At least one class needs to be specified."));
    }

    @Test
    void allocateLikeTakesTheModelsAttributesWithOverridesAndNeedsTheModel() throws Exception {
        String model = "'" + unique("MODEL.") + "'";
        // The model has format F,B and 5 directory blocks on VOL002.
        allocate(allocateInputs(model, "false", "5"), new Properties());
        String copy = "'" + unique("COPY.") + "'";
        Properties outputs = new Properties();
        StepOutput result = StepOutput.run(new AllocateLike(properties("datasetName", copy, "likeDatasetName", model,
                "deleteDataset", "false", "volumeSerial", "VOL003", "spaceUnit", "CYL", "primaryQuantity", "2",
                "secondaryQuantity", "1"), outputs)::execute);

        assertEquals(0, result.exitCode);
        // The space, unit and volume inputs override the model's, while the record format and
        // organisation still come from the model.
        assertTrue(result.log.contains("space(2,1) CYL vol(VOL003)"));
        String created = outputs.getProperty("DatasetName");
        assertEquals("F,B", DatasetHelper.getDatasetRecFM(created));
        assertEquals(0x0200, ((Format1DSCB) ZFile.readDSCBChain("//'" + created + "'", "VOL003")[0]).getDS1DSORG());

        StepOutput missing = StepOutput.run(new AllocateLike(properties("datasetName", "'" + unique("COPY.") + "'",
                "likeDatasetName", "'NO.SUCH.MODEL'", "deleteDataset", "false", "volumeSerial", "", "spaceUnit", "CYL",
                "primaryQuantity", "0", "secondaryQuantity", "0"), outputs)::execute);
        assertEquals(1, missing.exitCode);
        assertTrue(missing.log.contains("Like Dataset NO.SUCH.MODEL does not exist"));
        // A missing model stops the step before any allocation command is logged.
        assertFalse(missing.log.contains("Allocate Command"));
    }
}
