/*
 * Stand-in for the z/OS catalog and volumes: the data sets of the stand-in system are plain files
 * under the folder that ZOS_DATASETS names. A sequential data set is a file named by its data set
 * name, a partitioned one a folder of member files, and the attributes of its allocation sit
 * beside it in NAME.attr, a properties file.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Datasets {
    /** The volume that a data set is given when its allocation names none. */
    static final String DEFAULT_VOLUME = "ZVOL01";
    static final String ATTRIBUTES = ".attr";
    private static final Pattern MEMBER_OR_GENERATION = Pattern.compile("(.+)\\((.+)\\)");
    private static final Pattern RELATIVE_GENERATION = Pattern.compile("[+-]?\\d+");
    private static final Pattern GENERATION = Pattern.compile("\\.G(\\d{4})V00");

    private Datasets() {
    }

    static File root() {
        String folder = System.getenv("ZOS_DATASETS");
        if (folder == null) {
            throw new RcException("ZOS_DATASETS does not name the data set folder", 12);
        }
        File root = new File(folder);
        root.mkdirs();
        return root;
    }

    /** "//'A.B(M)'", "'a.b(m)'" and "A.B(M)" all give A.B(M); a relative generation gives its actual name. */
    static String name(String name) {
        String plain = name.startsWith("//") ? name.substring(2) : name;
        plain = plain.replace("'", "").trim().toUpperCase();
        Matcher matcher = MEMBER_OR_GENERATION.matcher(plain);
        if (matcher.matches() && RELATIVE_GENERATION.matcher(matcher.group(2)).matches()) {
            return generation(matcher.group(1), Integer.parseInt(matcher.group(2).replace("+", "")));
        }
        return plain;
    }

    /** Generation 0 is the newest, -n the n-th before it, +n the n-th after it. */
    private static String generation(String base, int relative) {
        int newest = 0;
        for (String existing : root().list()) {
            Matcher matcher = GENERATION.matcher(existing.substring(Math.min(base.length(), existing.length())));
            if (existing.startsWith(base) && matcher.matches()) {
                newest = Math.max(newest, Integer.parseInt(matcher.group(1)));
            }
        }
        return String.format("%s.G%04dV00", base, newest + relative);
    }

    /** The data set part of a resolved name: A.B(M) gives A.B. */
    static String dataset(String resolvedName) {
        int member = resolvedName.indexOf('(');
        return member < 0 ? resolvedName : resolvedName.substring(0, member);
    }

    /** The file of a data set, or of a member for A.B(M). */
    static File file(String resolvedName) {
        int member = resolvedName.indexOf('(');
        if (member < 0) {
            return new File(root(), resolvedName);
        }
        return new File(new File(root(), dataset(resolvedName)),
                resolvedName.substring(member + 1, resolvedName.length() - 1));
    }

    static Properties attributes(String dataset) {
        Properties attributes = new Properties();
        try (InputStream in = new FileInputStream(new File(root(), dataset + ATTRIBUTES))) {
            attributes.load(in);
        } catch (IOException e) {
            throw new RcException("No attributes for data set " + dataset + ": " + e.getMessage(), 8);
        }
        return attributes;
    }

    static void create(String dataset, Properties attributes) {
        File file = file(dataset);
        try (OutputStream out = new FileOutputStream(new File(root(), dataset + ATTRIBUTES))) {
            if (!("PO".equals(attributes.getProperty("dsorg")) ? file.mkdir() : file.createNewFile())) {
                throw new IOException("cannot create " + file);
            }
            attributes.store(out, dataset);
        } catch (IOException e) {
            throw new RcException("Allocation of " + dataset + " failed: " + e.getMessage(), 8);
        }
    }

    static void delete(String resolvedName) throws ZFileException {
        File file = file(resolvedName);
        File[] members = file.listFiles();
        for (File member : members == null ? new File[0] : members) {
            member.delete();
        }
        if (!file.delete()) {
            throw new ZFileException(resolvedName + " does not exist");
        }
        new File(root(), resolvedName + ATTRIBUTES).delete();
    }
}
