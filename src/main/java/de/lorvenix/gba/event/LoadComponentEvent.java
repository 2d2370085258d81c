package de.lorvenix.gba.event;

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
