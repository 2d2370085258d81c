/*
 * Read-only holder of a project's ID and name, with getters only.
 */
package de.lorvenix.portal.dto;

public class ProjectMetadata {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
