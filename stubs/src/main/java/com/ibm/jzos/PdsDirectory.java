/*
 * Stand-in for the z/OS toolkit's PDS directory reader: the member names of a partitioned data set
 * of the stand-in system, in name order.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PdsDirectory {
    private final List<MemberInfo> members = new ArrayList<MemberInfo>();

    public PdsDirectory(String name) throws IOException {
        File folder = Datasets.file(Datasets.name(name));
        String[] names = folder.list();
        if (names == null) {
            throw new ZFileException(name + " is not a partitioned data set");
        }
        Arrays.sort(names);
        for (String member : names) {
            members.add(new MemberInfo(member));
        }
    }

    public Iterator<MemberInfo> iterator() {
        return members.iterator();
    }

    public void close() {
    }

    public static class MemberInfo {
        private final String name;

        MemberInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
