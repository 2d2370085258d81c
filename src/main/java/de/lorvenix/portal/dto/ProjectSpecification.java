/*
 * Read-only holder of a project's ID, name and component list; getComponents returns the stored
 * list itself.
 */
package de.lorvenix.portal.dto;

import de.lorvenix.portal.dto.component.Component;

import java.util.List;

public class ProjectSpecification {

    private String id;
    private String name;
    private List<Component> components;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Component> getComponents() {
        return components;
    }
}
