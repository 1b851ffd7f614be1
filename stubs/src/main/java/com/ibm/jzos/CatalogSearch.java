/*
 * Stand-in for the z/OS toolkit's catalog search over the data sets of the stand-in system. A
 * filter takes * within a qualifier, ** across qualifiers and % for one character; an invalid
 * filter ends the search with rc 4 and search code 122.
 */
package com.ibm.jzos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CatalogSearch implements Iterator<Object> {
    private static final String VALID_FILTER = "[A-Z0-9@#$%*]{1,8}(\\.[A-Z0-9@#$%*]{1,8})*";
    private final String filter;
    private final List<String> fieldNames = new ArrayList<String>();
    private Iterator<Entry> entries;
    private int rc;

    public CatalogSearch(String filter) {
        this.filter = filter.trim().toUpperCase();
    }

    public CatalogSearch(String filter, int bufferSize) {
        // This stub ignores bufferSize, whereas the z/OS toolkit uses it to size the catalog
        // search work area.
        this(filter);
    }

    /** The stand-in system holds non-VSAM data sets alone, so every type finds the same entries. */
    public void setEntryTypes(String types) {
    }

    public void addFieldName(String fieldName) {
        fieldNames.add(fieldName);
    }

    public void search() {
        if (filter.length() > 44 || !filter.matches(VALID_FILTER)) {
            rc = 122;
            throw new RcException("Invalid catalog search filter " + filter, 4);
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (filter.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else {
                regex.append(c == '*' ? "[^.]*" : c == '%' ? "[^.]" : Pattern.quote(String.valueOf(c)));
            }
        }
        List<Entry> found = new ArrayList<Entry>();
        String[] names = Datasets.root().list();
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(Datasets.ATTRIBUTES) && name.matches(regex.toString())) {
                Map<String, CatalogSearchField> fields = new HashMap<String, CatalogSearchField>();
                fields.put("ENTNAME", new CatalogSearchField(String.format("%-44s", name)));
                fields.put("VOLSER", new CatalogSearchField(Datasets.attributes(name).getProperty("vol", "")));
                // This stub can only return ENTNAME and VOLSER, so getField gives null for any
                // other requested field, unlike the z/OS toolkit, which supplies many more catalog
                // fields.
                fields.keySet().retainAll(fieldNames);
                found.add(new Entry(fields));
            }
        }
        entries = found.iterator();
    }

    public int getRc() {
        return rc;
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public Object next() {
        return entries.next();
    }

    public static class Entry {
        private final Map<String, CatalogSearchField> fields;

        Entry(Map<String, CatalogSearchField> fields) {
            this.fields = fields;
        }

        public boolean isDatasetEntry() {
            return true;
        }

        public CatalogSearchField getField(String name) {
            return fields.get(name);
        }

        public boolean hasError() {
            return false;
        }

        public int getRc() {
            return 0;
        }

        public int getReason() {
            return 0;
        }
    }
}
