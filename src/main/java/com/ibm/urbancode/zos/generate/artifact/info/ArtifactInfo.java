/*
 * Builds the text of one generated property from a package manifest. generate picks the container
 * list and the kind of item from the loop type. add runs each item through the filters and appends
 * one filled-in template line. getText and getCount read the result. The optional rollback
 * manifest supplies each item's recorded action for the action filters. Lines keep the manifest's
 * order, so sorting the manifest first sorts the output, and checkForUnresolvedProperty can then
 * reject text that still holds a placeholder.
 */
package com.ibm.urbancode.zos.generate.artifact.info;

import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest.Resource;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The artifact information of one property: a line of its template for each item of the package
 * manifest that its filters let pass, with ${sourceContainer}, ${targetContainer}, ${resource},
 * ${deployType} and the resource's custom properties filled in. A value that the item does not
 * have leaves its ${...} in place.
 */
public class ArtifactInfo {
    /**
     * Captures the name between ${ and the first closing brace, so ${a}b} captures a.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}");
    private final StringBuilder text = new StringBuilder();
    /**
     * Number of lines appended, one for each item that passed the filters.
     */
    private long count;

    public static ArtifactInfo generate(Filters filters, PackageManifest packageManifest) {
        return generate(filters, packageManifest, null);
    }

    public static ArtifactInfo generate(Filters filters, PackageManifest packageManifest, RollbackManifest rollbackManifest) {
        ArtifactInfo artifactInfo = new ArtifactInfo();
        LoopType loopType = filters.getLoopType();
        // Deletion loops take every deleted container whatever its type; the other loops keep only
        // containers of the type they need, e.g. Member and PDS take PDS, File and Directory take
        // DIR.
        boolean deletions = loopType == LoopType.DeletedMember || loopType == LoopType.DeletedMemberExcludingMissingMembers;
        String containerType = loopType == LoopType.Sequential ? "SEQ"
                : loopType == LoopType.Directory || loopType == LoopType.File ? "DIR" : "PDS";
        for (Container container : deletions ? packageManifest.getDeletedContainers() : packageManifest.getContainers()) {
            if (!deletions && !containerType.equals(container.getType())) {
                continue;
            }
            // Container-level loops add one line per container with no resource; Member, File and
            // both deletion loops add one line per resource.
            if (loopType == LoopType.PDS || loopType == LoopType.Sequential || loopType == LoopType.Directory) {
                artifactInfo.add(filters, rollbackManifest, container, null);
            } else {
                for (Resource resource : container.getResources()) {
                    artifactInfo.add(filters, rollbackManifest, container, resource);
                }
            }
        }
        return artifactInfo;
    }

    /**
     * Adds the item's line when the filters let it pass. A container item has no resource; its
     * deployment action is the first that the rollback manifest records in it.
     */
    private void add(Filters filters, RollbackManifest rollbackManifest, Container container, Resource resource) {
        String resourceName = resource == null ? null : resource.getName();
        // A resource's own deployType wins; a container item, or a resource without one, falls
        // back to the container's.
        String deployType = resource != null && resource.getDeployType() != null ? resource.getDeployType()
                : container.getDeployType();
        // Copied because the manifest hands out an unmodifiable map and the built-in values are
        // put into this one below.
        Map<String, String> values = new HashMap<>(resource == null ? Collections.<String, String>emptyMap()
                : resource.getProperties());
        // Without a rollback manifest the action is null, so the action filter and
        // DeletedMemberExcludingMissingMembers then drop every item.
        String action = rollbackManifest == null ? null : rollbackManifest.getAction(container.getName(), resourceName);

        // && binds before ||, so the first test applies only to that loop type and needs the
        // action to be exactly "deleted"; the action filter compares ignoring case, so CREATED
        // passes "created".
        if (filters.getLoopType() == LoopType.DeletedMemberExcludingMissingMembers && !"deleted".equals(action)
                || !matches(filters.getSourceContainer(), container.getName())
                || !matches(filters.getTargetDataset(), container.getTarget())
                || !matches(filters.getResource(), resourceName)
                || !matches(filters.getDeployType(), deployType)
                || filters.getDeploymentAction() != null && !filters.getDeploymentAction().name().equalsIgnoreCase(action)) {
            return;
        }
        if (filters.getCustomProperties() != null) {
            // Each custom filter needs the property to be present and its value to match; a
            // container item has no properties, so any custom filter drops it.
            for (Map.Entry<String, ?> property : filters.getCustomProperties().entrySet()) {
                if (!values.containsKey(property.getKey())
                        || !matches(String.valueOf(property.getValue()), values.get(property.getKey()))) {
                    return;
                }
            }
        }

        // Put in after the filters ran, so a custom property with one of these names is hidden
        // from the template but was still filtered on its own value.
        values.put("sourceContainer", container.getName());
        values.put("targetContainer", container.getTarget());
        values.put("resource", resourceName);
        values.put("deployType", deployType);
        Matcher matcher = PROPERTY.matcher(filters.getTemplate());
        StringBuffer line = new StringBuffer();
        // E.g. template "${sourceContainer}(${resource}) ${x}" for container A.SRC and resource
        // MEM1 gives "A.SRC(MEM1) ${x}"; quoteReplacement keeps a $ or backslash in a value from
        // being read as a group reference.
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(line, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        text.append(matcher.appendTail(line)).append('\n');
        count++;
    }

    /** An empty filter lets every value pass; any other must match the whole value. */
    private static boolean matches(String filter, String value) {
        // The filter becomes a whole-value regex, e.g. A.B* passes A.B and A.BX but not XA.B; a
        // null value fails any non-empty filter.
        return filter == null || filter.isEmpty()
                || value != null && value.matches(DatasetHelper.makeRegexPattern(filter));
    }

    /**
     * @throws IllegalArgumentException naming the first ${...} that is left in the text
     */
    public static void checkForUnresolvedProperty(String text) {
        Matcher matcher = PROPERTY.matcher(text);
        // Finds the first placeholder anywhere in the text, including one that a substituted value
        // brought in.
        if (matcher.find()) {
            throw new IllegalArgumentException("Property " + matcher.group()
                    + " could not be resolved. Set 'ignoreUnresolved' to true to keep unresolved properties.");
        }
    }

    public String getText() {
        return text.toString();
    }

    public long getCount() {
        return count;
    }
}
