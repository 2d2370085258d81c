package de.lorvenix.gba.component.loaders;

import android.util.Log;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.services.DataServiceImpl;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

public class DeviceInfoLoader {

    private static DeviceInfoLoader instance;

    private GbaApplication context;

    public DeviceInfoLoader(GbaApplication context) {
        this.context = context;
        instance = this;
        context.getEventBus().register(this);
    }

    public static DeviceInfoLoader getInstance() {
        return instance;
    }

    @SuppressWarnings("unused")
    public void onEventAsync(LoadComponentEvent event) {
        if (event.componentType.equals(DeviceInfo.class)) {
            DeviceInfo info = Paper.book().read("deviceInfo");
            if (info == null || event.reload) {
                try {
                    info = load(context.getAppUser(), context.getAppPassword());
                } catch (Throwable e) {
                    Log.e(DeviceInfoLoader.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
            if (info != null) {
                context.getEventBus().post(info);
            }
        }
    }

    public boolean loginAsAdmin(String user, String pass) {
        try {
            DeviceInfo info = load(user, pass);
            if (info.isAdminDevice()) {
                context.getState().setAdminMode(true);
                return true;
            }
        } catch (Throwable e) {
            Log.e(DeviceInfoLoader.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        return false;
    }

    private DeviceInfo load(String user, String pass) {
        HttpEntity<?> request = new HttpEntity<>(DataServiceImpl.getHttpSecurityCredentials(context, user, pass));
        DeviceInfo info = context.getRestTemplate().exchange(context.getServerUrl() + "deviceInfo", HttpMethod.GET, request, DeviceInfo.class).getBody();
        Paper.book().write("deviceInfo", info);
        return info;
    }
}
