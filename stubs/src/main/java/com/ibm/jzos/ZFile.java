/*
 * Stand-in for the z/OS toolkit's data set access: dynamic allocation (BPXWDYN), names, existence,
 * removal and DSCBs of the data sets kept by Datasets under ZOS_DATASETS. DD names live as long as
 * the process, as they do in an address space.
 */
package com.ibm.jzos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class ZFile {
    private static final Map<String, String> DD_NAMES = new HashMap<String, String>();
    private static final AtomicInteger DD_COUNTER = new AtomicInteger();
    private final String dataset;

    /**
     * This stub ignores mode and only checks that the data set exists, whereas the toolkit opens
     * the data set in that mode.
     */
    public ZFile(String name, String mode) throws ZFileException {
        if (name.toUpperCase().startsWith("//DD:")) {
            dataset = DD_NAMES.get(name.substring(5).toUpperCase());
        } else {
            dataset = Datasets.name(name);
        }
        if (dataset == null || !Datasets.file(dataset).exists()) {
            throw new ZFileException(name + " cannot be opened");
        }
    }

    public String getActualFilename() {
        return dataset;
    }

    /**
     * This stub leaves the body empty because it holds nothing open, whereas the toolkit's close
     * releases the opened data set.
     */
    public void close() throws ZFileException {
    }

    /**
     * Runs "alloc fi(DD) da(NAME) ... new|shr" or "free fi(DD)". Keywords with a value are kept as
     * attributes of a new data set; like(MODEL) copies the model's attributes first.
     */
    public static void bpxwdyn(String command) {
        Map<String, String> keywords = new HashMap<String, String>();
        List<String> words = new ArrayList<String>();
        parse(command, keywords, words);
        String dd = keywords.remove("fi");
        if (words.contains("FREE")) {
            if (dd == null || DD_NAMES.remove(dd.toUpperCase()) == null) {
                throw new RcException("free: " + dd + " is not allocated", 1);
            }
            return;
        }
        // This stub handles only alloc and free and fails any other command with rc 2, whereas
        // BPXWDYN also takes requests such as concat and info.
        if (!words.contains("ALLOC") || dd == null || !keywords.containsKey("da")) {
            throw new RcException("Unsupported command: " + command, 2);
        }
        String dataset = Datasets.name(keywords.remove("da"));
        if (words.contains("NEW")) {
            allocateNew(dataset, keywords, words);
        } else if (!Datasets.file(dataset).exists()) {
            throw new RcException("Data set " + dataset + " not in catalog", 4);
        }
        DD_NAMES.put(dd.toUpperCase(), dataset);
    }

    private static void allocateNew(String dataset, Map<String, String> keywords, List<String> words) {
        if (Datasets.file(dataset).exists() || dataset.contains("(")) {
            throw new RcException("Data set " + dataset + " already exists", 4);
        }
        Properties attributes = new Properties();
        String like = keywords.remove("like");
        if (like != null) {
            String model = Datasets.name(like);
            if (!Datasets.file(model).exists()) {
                throw new RcException("Model data set " + model + " not in catalog", 4);
            }
            attributes.putAll(Datasets.attributes(model));
        }
        keywords.remove("msg");
        for (Map.Entry<String, String> keyword : keywords.entrySet()) {
            attributes.setProperty(keyword.getKey(), keyword.getValue().toUpperCase());
        }
        for (String unit : new String[] {"TRACKS", "CYL", "BLKS"}) {
            if (words.contains(unit)) {
                attributes.setProperty("spaceunit", unit);
            }
        }
        if (!keywords.containsKey("dsorg") && (keywords.containsKey("dir") || keywords.containsKey("dsntype"))) {
            boolean library = attributes.getProperty("dsntype", "").matches("LIBRARY|PDS");
            boolean directory = Integer.parseInt(attributes.getProperty("dir", "0")) > 0;
            attributes.setProperty("dsorg", library || directory ? "PO" : "PS");
        }
        if (!attributes.containsKey("dsorg")) {
            attributes.setProperty("dsorg", "PS");
        }
        if (!attributes.containsKey("vol")) {
            attributes.setProperty("vol", Datasets.DEFAULT_VOLUME);
        }
        Datasets.create(dataset, attributes);
    }

    /** Splits "alloc fi(X) da(A.B(+1)) new" into keywords with values and plain words. */
    private static void parse(String command, Map<String, String> keywords, List<String> words) {
        int i = 0;
        while (i < command.length()) {
            if (Character.isWhitespace(command.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < command.length() && !Character.isWhitespace(command.charAt(i)) && command.charAt(i) != '(') {
                i++;
            }
            String word = command.substring(start, i);
            if (i < command.length() && command.charAt(i) == '(') {
                int depth = 0;
                int valueStart = i + 1;
                do {
                    depth += command.charAt(i) == '(' ? 1 : command.charAt(i) == ')' ? -1 : 0;
                    i++;
                } while (depth > 0 && i < command.length());
                keywords.put(word.toLowerCase(), command.substring(valueStart, i - 1));
            } else {
                words.add(word.toUpperCase());
            }
        }
    }

    /**
     * This stub only numbers the name and does not allocate or record it in DD_NAMES, so "//DD:"
     * with it fails, whereas the toolkit allocates a DUMMY DD.
     */
    public static String allocDummyDDName() {
        return String.format("SYS%05d", DD_COUNTER.incrementAndGet());
    }

    public static String getDefaultHLQ() {
        return System.getProperty("user.name").toUpperCase();
    }

    /** A quoted name is already qualified; any other name gets the default high level qualifier. */
    public static String getFullyQualifiedDSN(String name) {
        return getFullyQualifiedDSN(name, false);
    }

    public static String getFullyQualifiedDSN(String name, boolean quoted) {
        String trimmed = name.trim();
        String qualified = trimmed.startsWith("'") ? trimmed.replace("'", "") : getDefaultHLQ() + "." + trimmed;
        return quoted ? "'" + qualified.toUpperCase() + "'" : qualified.toUpperCase();
    }

    public static String getSlashSlashQuotedDSN(String name, boolean fullyQualified) {
        return "//" + getFullyQualifiedDSN(fullyQualified ? "'" + name.replace("'", "") + "'" : name, true);
    }

    public static boolean dsExists(String name) throws ZFileException {
        return Datasets.file(Datasets.name(name)).exists();
    }

    public static boolean exists(String name) throws ZFileException {
        return dsExists(name);
    }

    public static void remove(String name) throws ZFileException {
        Datasets.delete(Datasets.name(name));
    }

    /** The DSCB of a data set on the given volume (any volume when null); rc 8 when not there. */
    public static DSCB[] readDSCBChain(String name, String volser) {
        String dataset = Datasets.dataset(Datasets.name(name));
        if (!Datasets.file(dataset).exists()) {
            throw new RcException("No format 1 DSCB for " + dataset, 8);
        }
        Properties attributes = Datasets.attributes(dataset);
        String volume = attributes.getProperty("vol");
        if (volser != null && !volser.equals(volume.contains("&") ? ZUtil.substituteSystemSymbols(volume, true) : volume)) {
            throw new RcException("No format 1 DSCB for " + dataset + " on " + volser, 8);
        }
        // This stub always returns one Format1DSCB, never a Format8DSCB or further DSCBs of the
        // chain.
        return new DSCB[] {new Format1DSCB(attributes.getProperty("dsorg"), attributes.getProperty("recfm", ""))};
    }
}
