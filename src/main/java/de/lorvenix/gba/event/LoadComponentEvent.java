package de.lorvenix.gba.event;

/**
 * asks the loaders for a component of the given type, by its ref, from the cache unless reload is set
 */
public class LoadComponentEvent {

    public final Class<?> componentType;
    public final String componentRef;
    public final boolean reload;

    public LoadComponentEvent(Class<?> componentType) {
        this(componentType, null);
    }

    public LoadComponentEvent(Class<?> componentType, String componentRef) {
        this(componentType, componentRef, false);
    }

    public LoadComponentEvent(Class<?> componentType, String componentRef, boolean reload) {
        this.componentType = componentType;
        this.componentRef = componentRef;
        this.reload = reload;
    }
}
