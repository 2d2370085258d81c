/*
 * Read-only holder of the portal's device record: device ID, PIN, admin flag, a connect token and
 * a nested web token, exposed through getters without setters.
 */
package de.lorvenix.portal.dto;

public class DeviceInfo {

    private String deviceId;
    private String pin;
    private boolean adminDevice;
    private String connectToken;
    private WebToken webToken;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPin() {
        return pin;
    }

    public boolean isAdminDevice() {
        return adminDevice;
    }

    public String getConnectToken() {
        return connectToken;
    }

    public WebToken getWebToken() {
        return webToken;
    }
}
