package de.lorvenix.gba.event;

import java.io.File;

public class UploadImageEvent {

    private final File file;
    private String title;
    private String contact;
    private String comment;
    private String componentRef;
    private Double lat;
    private Double lng;

    public UploadImageEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComponentRef() {
        return componentRef;
    }

    public void setComponentRef(String componentRef) {
        this.componentRef = componentRef;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
