package com.torrotix.air.plugin.command;

import static com.torrotix.air.plugin.command.StepOutput.properties;
import static com.torrotix.air.plugin.command.StepOutput.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RexxExecutorTest {

    private static final String GATEWAY = new File("stubs/ispf-gateway").getAbsolutePath();

    @Test
    void anInlineProgramRunsThroughTheGatewayWithItsArgumentsAndSysproc() throws Exception {
        String prefix = unique("R.");
        Properties inputs = properties("sourceType", "INLINE", "sourceValue", "SAY 'HELLO'", "rexxArguments", "A B",
                "sysprocDatasets", "user.lib", "tempDsnPrefix", prefix, "ispfGatewayPath", GATEWAY);
        StepOutput result = StepOutput.run(new RexxExecutor(inputs, new Properties())::execute);

        assertEquals(0, result.exitCode);
        // Pulls the temporary data set name out of the EXEC line: the text starting at the prefix,
        // up to "(INPUT)".
        String temporary = result.log.replaceAll("(?s).*\"EXEC  '(" + prefix + "[^(]*)\\(INPUT\\)' 'A B'\".*", "$1");
        // That temporary data set must come first in sysproc, before ISP.SISPCLIB and the given
        // library, which appears upper-cased.
        assertTrue(result.log.contains("sysproc=" + temporary + ",ISP.SISPCLIB,USER.LIB"));
        // The filter prefix.** covers every data set under the prefix, so an empty result means
        // the step freed all it allocated.
        assertTrue(DatasetHelper.searchNonVsamDataset(prefix + ".**").isEmpty());
    }

    @Test
    void anOutputLongerThanAPipeHoldsDoesNotStallTheRun() {
        // A 100,000-character argument makes the gateway's output larger than a pipe holds. If
        // that output were not drained while the process runs, the run would hang, and
        // assertTimeoutPreemptively turns such a hang into a failure after 60 seconds.
        String arguments = String.join("", Collections.nCopies(100_000, "X"));
        Properties inputs = properties("sourceType", "INLINE", "sourceValue", "SAY 'HELLO'", "rexxArguments", arguments,
                "sysprocDatasets", "", "tempDsnPrefix", unique("R."), "ispfGatewayPath", GATEWAY);
        StepOutput result = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> StepOutput.run(new RexxExecutor(inputs, new Properties())::execute));

        assertEquals(0, result.exitCode);
        assertTrue(result.log.contains("'" + arguments + "'"));
    }

    @Test
    void aMissingDatasetSourceEndsWith8AndAllocatesNothing() throws Exception {
        String prefix = unique("R.");
        Properties inputs = properties("sourceType", "DATASET", "sourceValue", "'NO.SUCH.REXX(PROG)'", "rexxArguments", "",
                "sysprocDatasets", "", "tempDsnPrefix", prefix, "ispfGatewayPath", GATEWAY);
        StepOutput result = StepOutput.run(new RexxExecutor(inputs, new Properties())::execute);

        // A missing source must end with 8 before anything is allocated under the prefix.
        assertEquals(8, result.exitCode);
        assertTrue(result.log.contains("'NO.SUCH.REXX(PROG)' doesn't exists."));
        assertTrue(DatasetHelper.searchNonVsamDataset(prefix + ".**").isEmpty());
    }
}
