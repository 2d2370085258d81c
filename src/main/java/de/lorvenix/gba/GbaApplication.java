package de.lorvenix.gba;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.gba.event.AppSwitchEnabledEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.UserCredentialsChangedEvent;
import de.lorvenix.gba.component.loaders.DeviceInfoLoader;
import de.lorvenix.gba.services.DataServiceImpl;
import de.lorvenix.gba.services.DataStore;
import de.lorvenix.gba.utils.ImageLoader;

import io.paperdb.Paper;

import java.util.UUID;

import org.springframework.web.client.RestTemplate;

/**
 * The application: holds the event bus, the settings of res/values/config.xml and the services.
 */
public class GbaApplication extends Application {

	private EventBus eventBus;
	private GbaApplicationState state;
	private DataStore store;
	private RestTemplate restTemplate;
	private ImageLoader imageLoader;
	private DataServiceImpl dataService;
	private Activity frontActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		Paper.init(this);
		eventBus = EventBus.builder().build();
		state = new GbaApplicationState(this);
		store = new DataStore();
		// the default converters: bytes for uploads, Jackson 2 for JSON
		restTemplate = new RestTemplate(true);
		imageLoader = new ImageLoader(this);
		dataService = new DataServiceImpl(this);
		new DeviceInfoLoader(this);
		// the screen in front shows the global progress
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) { frontActivity = activity; }
			public void onActivityPaused(Activity activity) { frontActivity = null; }
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			public void onActivityStarted(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			public void onActivityDestroyed(Activity activity) { }
		});
		eventBus.register(this);
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public GbaApplicationState getState() {
		return state;
	}

	public DataStore getStore() {
		return store;
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public DataServiceImpl getDataService() {
		return dataService;
	}

	public String getServerUrl() {
		return getString(R.string.server_url);
	}

	/**
	 * a second web host that gets the device's cookies too, null if none is set
	 */
	public String getTrustedServer() {
		String server = getString(R.string.trusted_server);
		return server.isEmpty() ? null : server;
	}

	public String getAppId() {
		return getString(R.string.app_id);
	}

	public String getAppGroupId() {
		return getString(R.string.app_group_id);
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public int getAppColor() {
		return getResources().getColor(R.color.app_color);
	}

	public String getAppDeviceId() {
		String deviceId = Paper.book().read("deviceId");
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			Paper.book().write("deviceId", deviceId);
		}
		return deviceId;
	}

	public String getAppUser() {
		return Paper.book().read("user", getString(R.string.app_user));
	}

	public String getAppPassword() {
		return Paper.book().read("password", getString(R.string.app_password));
	}

	public boolean isAppSwitchEnabled() {
		return Paper.book().read("appSwitch", false);
	}

	public boolean weAreOnline() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void showToast(Activity activity, String text, int gravity) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public void showGlobalProgress(boolean visible) {
		View progress = frontActivity == null ? null : frontActivity.findViewById(R.id.global_progress);
		if (progress != null) {
			progress.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onEvent(UserCredentialsChangedEvent event) {
		Paper.book().write("user", event.user);
		Paper.book().write("password", event.pass);
	}

	public void onEvent(AppSwitchEnabledEvent event) {
		Paper.book().write("appSwitch", true);
	}

	public void onEventMainThread(RequestLocationEvent event) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				eventBus.post(new LocationUpdateEvent(location));
			}
		}, null);
	}
}
