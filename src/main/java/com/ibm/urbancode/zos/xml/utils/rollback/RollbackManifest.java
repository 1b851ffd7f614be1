package com.ibm.urbancode.zos.xml.utils.rollback;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A deployed version's rollbackManifest.xml: a {@code <rollback>} of {@code <container name=>}
 * (the source container) holding {@code <resource name= action=>}, the action being created,
 * updated or deleted (a deleted member that existed and was backed up).
 */
public class RollbackManifest {
    private final Map<String, Map<String, String>> actions = new LinkedHashMap<>();

    public static RollbackManifest read(InputStream in) throws XMLStreamException {
        RollbackManifest manifest = new RollbackManifest();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
        Map<String, String> container = null;
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                if (reader.getLocalName().equals("container")) {
                    container = new LinkedHashMap<>();
                    manifest.actions.put(reader.getAttributeValue(null, "name"), container);
                } else if (reader.getLocalName().equals("resource")) {
                    container.put(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "action"));
                }
            }
        }
        reader.close();
        return manifest;
    }

    /**
     * The action recorded for the resource of the container, or null; for no resource, the first
     * action recorded in the container.
     */
    public String getAction(String container, String resource) {
        Map<String, String> resources = actions.get(container);
        if (resources == null || resources.isEmpty()) {
            return null;
        }
        return resource == null ? resources.values().iterator().next() : resources.get(resource);
    }
}
