/*
 * Base holder for a project component: its reference, display name and type string, which
 * subclasses extend with per-type settings.
 */
package de.lorvenix.portal.dto.component;

public class Component {

    private String componentRef;
    private String name;
    private String type;

    public String getComponentRef() {
        return componentRef;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
