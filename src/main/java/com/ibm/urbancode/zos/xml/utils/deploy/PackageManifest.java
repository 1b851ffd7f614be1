/*
 * Parses the manifest in one streaming pass into two lists of containers, the current one and the
 * deleted one. Each container holds its resources and each resource holds its properties. read
 * fills everything, sort reorders both lists in place, and the getters hand out read-only views,
 * so a sort done after a get shows through.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A version's packageManifest.xml: a {@code <manifest>} of {@code <container name= type=
 * deployType= [target=]>} (type PDS, SEQ or DIR; the target only in a deployed version's copy)
 * holding {@code <resource name= [deployType=]>} with {@code <property name= value=/>}, and a
 * {@code <deleted>} of containers holding the deleted resources.
 */
public class PackageManifest {
    private final List<Container> containers = new ArrayList<>();
    private final List<Container> deletedContainers = new ArrayList<>();

    public static PackageManifest read(InputStream in) throws XMLStreamException {
        PackageManifest manifest = new PackageManifest();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
        // The list that new containers go into; it points at the deleted list only between
        // <deleted> and </deleted>.
        List<Container> containers = manifest.containers;
        Container container = null;
        Resource resource = null;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String element = reader.getLocalName();
                if (element.equals("deleted")) {
                    containers = manifest.deletedContainers;
                } else if (element.equals("container")) {
                    // A missing attribute is read as null.
                    container = new Container(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "type"),
                            reader.getAttributeValue(null, "deployType"), reader.getAttributeValue(null, "target"));
                    containers.add(container);
                } else if (element.equals("resource")) {
                    resource = new Resource(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "deployType"));
                    // A resource goes into the most recent container and a property into the most
                    // recent resource, whatever the nesting; a resource before any container has
                    // none to join and throws.
                    container.resources.add(resource);
                } else if (element.equals("property")) {
                    // A repeated property name keeps its last value.
                    resource.properties.put(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "value"));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("deleted")) {
                containers = manifest.containers;
            }
        }
        // Closing the reader does not close the stream; the caller still owns it.
        reader.close();
        return manifest;
    }

    /**
     * Sorts in place and returns this for chaining. Names compare as Java strings, so capitals
     * come first: ASC puts B before a. DESC reverses containers and resources together, and a null
     * name throws.
     */
    public PackageManifest sort(OrderBy orderBy) {
        Comparator<Container> containerOrder = Comparator.comparing(Container::getName);
        Comparator<Resource> resourceOrder = Comparator.comparing(Resource::getName);
        if (orderBy == OrderBy.DESC) {
            containerOrder = containerOrder.reversed();
            resourceOrder = resourceOrder.reversed();
        }
        // Deleted containers and their resources are sorted the same way.
        for (List<Container> list : Arrays.asList(containers, deletedContainers)) {
            list.sort(containerOrder);
            for (Container container : list) {
                container.resources.sort(resourceOrder);
            }
        }
        return this;
    }

    public List<Container> getContainers() {
        // A view rather than a copy: later sorts show through, but callers cannot add or remove.
        return Collections.unmodifiableList(containers);
    }

    public List<Container> getDeletedContainers() {
        return Collections.unmodifiableList(deletedContainers);
    }

    public static class Container {
        private final String name;
        private final String type;
        private final String deployType;
        private final String target;
        private final List<Resource> resources = new ArrayList<>();

        /**
         * Package-private, so only read builds containers; read fills the resource list
         * afterwards.
         */
        Container(String name, String type, String deployType, String target) {
            this.name = name;
            this.type = type;
            this.deployType = deployType;
            this.target = target;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getDeployType() {
            return deployType;
        }

        public String getTarget() {
            return target;
        }

        public List<Resource> getResources() {
            return Collections.unmodifiableList(resources);
        }
    }

    public static class Resource {
        private final String name;
        private final String deployType;
        /**
         * Filled by read from the resource's property elements; callers see it read-only.
         */
        private final Map<String, String> properties = new HashMap<>();

        Resource(String name, String deployType) {
            this.name = name;
            this.deployType = deployType;
        }

        public String getName() {
            return name;
        }

        public String getDeployType() {
            return deployType;
        }

        public Map<String, String> getProperties() {
            return Collections.unmodifiableMap(properties);
        }
    }
}
