/*
 * Runs a REXX program bundled as a class resource on z/OS through the ISPF Gateway. execute calls
 * executeProgram, which copies the resource into a temporary dataset named from the dataset
 * prefix, checks ISPF permissions, builds a TSO EX command and sends it through
 * IspfGatewayExecutor. The temporary dataset is deleted in a finally block, on success or failure.
 * execute then prints either the program output or the gateway diagnostics, and throws when the
 * return code is positive.
 */
package com.ibm.urbancode.zos.rexx;

import com.ibm.team.enterprise.automation.ispf.IspfPermissionsChecker;
import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayExecutor;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLInput;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLResponse;
import com.ibm.urbancode.zos.ispf.gateway.common.ServiceType;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RexxExecutor {
    private static final String TSO_EX = "TSO EX";
    private static final String SPACE = " ";
    private static final String SINGLE_QUOTE = "'";

    private final String dsnPrefix;
    private final String ispfGatewayBinariesPath;

    /**
     * Creates a new Rexx Executor.
     *
     * @param dsnPrefix dataset prefix
     * @param ispfGatewayBinariesPath ISPF Gateway binaries path
     */
    public RexxExecutor(String dsnPrefix, String ispfGatewayBinariesPath) {
        this.dsnPrefix = dsnPrefix;
        this.ispfGatewayBinariesPath = ispfGatewayBinariesPath;
    }

    /**
     * Executes a rexx program located at the rexxFilePath,
     * passing the rexxArguments to the program enclosed in single quotes.
     *
     * @param rexxFilePath resource path of rexx file to copy and execute on the mainframe
     * @param rexxArguments arguments to pass to the program
     */
    public void execute(String rexxFilePath, String rexxArguments) throws Exception {
        IspfGatewayXMLResponse ispfGatewayXMLResponse = executeProgram(rexxFilePath, rexxArguments);
        // Only the program output is printed when the gateway returns output text; the operations
        // log and reason codes are shown only when no output text came back.
        if (ispfGatewayXMLResponse.getOutputText().isPresent()) {
            Console.printProcessOutput(ispfGatewayXMLResponse.getOutputText().get());
        } else {
            printIspfGatewayResponse(ispfGatewayXMLResponse);
        }
        // This check runs after printing so the output or log is visible before the exception. Any
        // return code above zero is a failure, and the message names only the last path element:
        // "/rexx/run.rex" gives "run.rex".
        if (ispfGatewayXMLResponse.getReturnCode() > 0) {
            Path path = Paths.get(rexxFilePath);
            String rexxProgram = path.getFileName().toString();
            throw new RexxNonZeroRcException("Program " + rexxProgram + " failed, check ISPF logs.");
        }
    }

    private void printIspfGatewayResponse(IspfGatewayXMLResponse ispfGatewayXMLResponse) {
        Console.printActionTitle("ISPF Gateway Operation log:");
        System.out.println(ispfGatewayXMLResponse.getOperationsLog());

        Console.printActionTitle("ISPF Gateway Reason Codes:");
        for (String reasonCode : ispfGatewayXMLResponse.getReasonCodeList()) {
            System.out.println(reasonCode);
        }

        Console.printActionTitle("ISPF Gateway Return Code: " + ispfGatewayXMLResponse.getReturnCode());
    }

    IspfGatewayXMLResponse executeProgram(String rexxFilePath, String rexxArguments) throws Exception {
        String rexxDataset = TempDsnNameHelper.getRexxDsnName(dsnPrefix);
        try {
            // A path starting with a slash is resolved from the classpath root, otherwise relative
            // to this class's package.
            InputStream inputStream = getClass().getResourceAsStream(rexxFilePath);
            RexxFileToDatasetConvertor.convert(inputStream, rexxDataset);
            IspfPermissionsChecker.checkDirectoryFilePermissions();
            String command = buildCommandForIspfGateway(rexxDataset, rexxArguments);
            IspfGatewayXMLInput ispfGatewayXMLInput = new IspfGatewayXMLInput(ServiceType.ISPF, command);

            IspfGatewayExecutor ispfGatewayExecutor = new IspfGatewayExecutor(ispfGatewayBinariesPath, dsnPrefix);
            return ispfGatewayExecutor.execute(ispfGatewayXMLInput);
        } finally {
            // deleteDataset returns without action when the dataset does not exist, so this is
            // harmless if the copy failed before the dataset was allocated.
            DatasetHelper.deleteDataset(rexxDataset);
        }
    }

    /**
     * The dataset name and all arguments are each wrapped in single quotes, so several arguments
     * reach the program as one string: dataset HLQ.TMP and arguments "a b" give TSO EX 'HLQ.TMP'
     * 'a b'.
     */
    private String buildCommandForIspfGateway(String rexxDataset, String rexxArguments) {
        return new StringBuilder()
                .append(TSO_EX)
                .append(SPACE)
                .append(SINGLE_QUOTE)
                .append(rexxDataset)
                .append(SINGLE_QUOTE)
                .append(SPACE)
                .append(SINGLE_QUOTE)
                .append(rexxArguments)
                .append(SINGLE_QUOTE).toString();
    }
}
