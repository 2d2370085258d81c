/*
 * Settings of an upload component: background color and image, labels, a help page URL, image
 * scaling and compression, a geo-tracking switch and a confirm text. The three numeric settings
 * are boxed Integers and can be null when unset, while geoTracking is a primitive and reads false.
 */
package de.lorvenix.portal.dto.component;

public class ResourceUploadComponent extends Component {

    private String backgroundColor;
    private String backgroundImageUrl;
    private String chooseCameraLabel;
    private String chooseLibraryLabel;
    private String uploadLabel;
    private String htmlHelpUrl;
    private String titleLabel;
    private String contactLabel;
    /**
     * These bound the scaled picture; with the 1024 by 768 used in the tests, a 2400x1200 image
     * becomes 1024x512, because 1024/2400 is the smaller factor.
     */
    private Integer imageScaleHeight;
    private Integer imageScaleWidth;
    private Integer imageCompression;
    private boolean geoTracking;
    private String confirmtext;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getChooseCameraLabel() {
        return chooseCameraLabel;
    }

    public String getChooseLibraryLabel() {
        return chooseLibraryLabel;
    }

    public String getUploadLabel() {
        return uploadLabel;
    }

    public String getHtmlHelpUrl() {
        return htmlHelpUrl;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public String getContactLabel() {
        return contactLabel;
    }

    public Integer getImageScaleHeight() {
        return imageScaleHeight;
    }

    public Integer getImageScaleWidth() {
        return imageScaleWidth;
    }

    public Integer getImageCompression() {
        return imageCompression;
    }

    public boolean isGeoTracking() {
        return geoTracking;
    }

    public String getConfirmtext() {
        return confirmtext;
    }
}
