/*
 * Shows the app version, build info and device PIN, and offers a support email and an admin login.
 * On creation it posts a request for DeviceInfo, and onEventMainThread fills the admin marker and
 * PIN when that info arrives. The admin button opens a credentials dialog whose values go to
 * AdminLoginAsyncTask through the user and pass fields. A successful login posts the new
 * credentials and, for one fixed preview package, also enables the app switch and reloads
 * DeviceInfo.
 */
package de.lorvenix.gba.component;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvenix.R;
import de.lorvenix.gba.Build;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.loaders.DeviceInfoLoader;
import de.lorvenix.gba.event.AppSwitchEnabledEvent;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.UserCredentialsChangedEvent;
import de.lorvenix.portal.dto.DeviceInfo;

/**
 * displaying stuff like revision number, support capabilities device pin etc.
 *
 */
public class HelpFragment extends GbaFragment {


	private String user;
	private String pass;
	/**
	 * Stays null until onEventMainThread runs, so the email subject falls back to an empty PIN and
	 * the app's own device id.
	 */
	private DeviceInfo deviceInfo;
	private MenuItem adminLoginMenuItem;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(false);
		
		// The DeviceInfo requested here comes back through onEventMainThread, not as a return
		// value.
		application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));

		TextView rev = (TextView) getView().findViewById(R.id.helpcomponent_revision);
		rev.setText(getString(R.string.helpfragment_app_version) + " " + application.getAppVersion() + " " + Build.getBuildInfo());
		
		FloatingActionButton emailButton = (FloatingActionButton)getView().findViewById(R.id.helpcomponet_email_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before DeviceInfo arrives the subject reads "... * PIN:  * <app device id> *";
				// afterwards it carries the loaded PIN and device id.
				throwEmailIntent(
						getString(R.string.helpfragment_app_problem_message) + " "
						+ "* App: " + application.getAppName() + " "
						+ "* PIN: " + (deviceInfo != null ? deviceInfo.getPin() : "") + " "
						+ "* " + (deviceInfo != null ? deviceInfo.getDeviceId() : application.getAppDeviceId()) + " *");
			}
		});
		
		// Called here for the initial view and again after a successful admin login that turns the
		// switch on.
		showAppSwitch();
		
		FloatingActionButton loginButton = (FloatingActionButton)getView().findViewById(R.id.helpcomponet_admin_switch);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adminLogin();
			}
		});
	}
	
	public void onEventMainThread(DeviceInfo info) { 
		// The info can arrive after the fragment is detached, when getView() would no longer give
		// the layout.
		if (isAdded()) {
			deviceInfo = info;
			
			TextView adminView = (TextView)getView().findViewById(R.id.helpcomponent_admin_mode);
			
			if (deviceInfo.isAdminDevice()) {
				adminView.setVisibility(View.VISIBLE);
			} else {
				adminView.setVisibility(View.GONE);
			}
			
			TextView pin = (TextView)getView().findViewById(R.id.helpcomponent_pin);
			pin.setText(deviceInfo.getPin());
		}
	}

	private void adminLogin() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.adminsignindialog, null);
		builder.setView(dialogView);
		builder.setPositiveButton(getText(R.string.admin_sign_in_dialog_button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText pass = (EditText)dialogView.findViewById(R.id.admin_sign_in_dialog_password);
						EditText user = (EditText)dialogView.findViewById(R.id.admin_sign_in_dialog_username);
						
						// Kept in fields because the background task reads them, and the success
						// path posts them on the event bus.
						HelpFragment.this.user = user.getText().toString();
						HelpFragment.this.pass = pass.getText().toString();
						
						// The login runs off the main thread; its result comes back in
						// onPostExecute.
						new AdminLoginAsyncTask().execute();
					}
				});
		builder.setNegativeButton(getText(R.string.admin_sign_in_dialog_button_cancel), null);
		builder.show();
	}
	
	private class AdminLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return DeviceInfoLoader.getInstance().loginAsAdmin(HelpFragment.this.user, HelpFragment.this.pass);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The fragment may have been detached while the login ran, and getActivity() would
			// then be null.
			if (isAdded()) {
				if (result) {
					application.getEventBus().post(new UserCredentialsChangedEvent(HelpFragment.this.user, HelpFragment.this.pass));
					
					// Only for this one package, and only once, while the app switch is still off;
					// every other success only shows a toast.
					if (application.getPackageName().equals("de.tellavio.project.previewapp") && !application.isAppSwitchEnabled()) {
						application.getEventBus().post(new AppSwitchEnabledEvent());
						// Requests DeviceInfo again, so the admin marker and PIN are refreshed
						// after the login.
						application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true));
						showAppSwitch();
					} else {
						application.showToast(
								getActivity(),
								getString(R.string.helpfragment_login_sucess),
								Gravity.BOTTOM);
					}
					
				} else {
					// Clears the credentials a failed login left behind, so the fields never hold
					// an unaccepted pair.
					HelpFragment.this.user = null;
					HelpFragment.this.pass = null;
					
					application.showToast(
							getActivity(),
							getString(R.string.helpfragment_login_failed),
							Gravity.BOTTOM);
				}
				
				// Hidden only inside the isAdded branch, since getActivity() is needed to reach
				// the progress indicator.
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	private void showAppSwitch() {
		if (isAdded() && application.isAppSwitchEnabled()) {
			TextView button = (TextView)getView().findViewById(R.id.helpcomponent_switch_on);
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.helpcomponent, container, false);
	}

	private void throwEmailIntent(String subject) {
		String[] email = {"support@app-helpdesk.example"};
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/html");
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
		
		// The flag is written to the persisted "appState" book before the mail app is opened.
		application.getState().setActivityStarted(true);
		startActivity(emailIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so portrait is forced again whenever the fragment returns.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
