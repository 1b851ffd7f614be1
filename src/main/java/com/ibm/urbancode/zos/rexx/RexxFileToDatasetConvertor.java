/*
 * Copies a REXX text stream into a newly allocated sequential dataset, one line per record.
 * convert first allocates and catalogs the dataset through BPXWDYN and frees the temporary DD,
 * then reopens it by name in record mode and writes each line. The reader is closed by
 * try-with-resources and the writer in a finally block.
 */
package com.ibm.urbancode.zos.rexx;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class RexxFileToDatasetConvertor {
    private static final int DATASET_LRECL = 144;

    private RexxFileToDatasetConvertor() {
    }

    /**
     * Copies the rexx program to the mainframe.
     *
     * @param inputStream     input stream that reads rexx file
     * @param dataset         dataset the program will be copied to
     * @throws IOException    if any errors occur during reading/writing of the dataset
     */
    public static void convert(InputStream inputStream, String dataset) throws IOException {
        // Allocation happens inside the try so the input reader is closed even if allocation
        // throws.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            createDataset(dataset);
            writeRexxLinesToDataset(bufferedReader, dataset);
        }
    }

    private static void createDataset(String dataset) {
        String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN(dataset, true);
        String tempDD = ZFile.allocDummyDDName();
        // Variable blocked records of length 144 in blocks of 10 × 144 = 1440 bytes, with five
        // tracks primary and five secondary; new catalog creates and catalogs the dataset.
        String command = new StringBuilder()
                .append("alloc fi(").append(tempDD).append(") da(").append(fullyQualifiedDsn)
                .append(") dsorg(ps) lrecl(").append(DATASET_LRECL).append(") recfm(v,b) tracks ")
                .append("space(5,5) blksize(").append(10 * DATASET_LRECL).append(") reuse new catalog")
                .append(" msg(wtp)").toString();
        DatasetHelper.allocateDataset(command);
        // The DD is freed at once because the writer opens the dataset by its quoted name, not by
        // DD; the cataloged dataset remains.
        ZFile.bpxwdyn("free fi(" + tempDD + ") msg(wtp)");
    }

    private static void writeRexxLinesToDataset(BufferedReader bufferedReader, String dataset) throws IOException {
        // 1 = record mode
        RecordWriter recordWriter = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(dataset, true), 1);
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators, so each record holds only the line's text,
                // decoded from UTF-8 and re-encoded in the platform default encoding.
                byte[] bytes = line.getBytes(ZUtil.getDefaultPlatformEncoding());
                recordWriter.write(bytes, 0, bytes.length);
            }
        } finally {
            recordWriter.close();
        }
    }
}
