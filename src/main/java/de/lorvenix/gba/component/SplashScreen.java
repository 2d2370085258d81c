package de.lorvenix.gba.component;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.Component;

public class SplashScreen extends AppCompatActivity {

    private static final int COMPONENT_GROUP = 1;

    private GbaApplication application;
    private ProjectSpecification specification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        application = (GbaApplication) getApplication();
        new AsyncTask<Void, Void, ProjectSpecification>() {
            @Override
            protected ProjectSpecification doInBackground(Void... params) {
                return application.getDataService().loadProjectSpecification(false);
            }

            @Override
            protected void onPostExecute(ProjectSpecification result) {
                specification = result;
                invalidateOptionsMenu();
                showComponent(getIntent().getStringExtra("componentId"));
            }
        }.execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showComponent(intent.getStringExtra("componentId"));
    }

    private void showComponent(String componentRef) {
        if (specification == null || specification.getComponents().isEmpty()) {
            return;
        }
        Component component = specification.getComponents().get(0);
        for (Component candidate : specification.getComponents()) {
            if (candidate.getComponentRef().equals(componentRef)) {
                component = candidate;
            }
        }
        Fragment fragment;
        if ("ResourceUploadComponent".equals(component.getType())) {
            fragment = new ResourceUploadFragment();
        } else if ("HelpComponent".equals(component.getType())) {
            fragment = new HelpFragment();
        } else {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("componentRef", component.getComponentRef());
        fragment.setArguments(arguments);
        setTitle(component.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.splashscreen_content, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (specification != null) {
            for (int i = 0; i < specification.getComponents().size(); i++) {
                menu.add(COMPONENT_GROUP, i, Menu.NONE, specification.getComponents().get(i).getName());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == COMPONENT_GROUP) {
            showComponent(specification.getComponents().get(item.getItemId()).getComponentRef());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        } else if (requestCode == ResourceUploadFragment.CAMERA_PERMISSION) {
            application.getEventBus().post(new CameraAccessGrantedEvent());
        } else if (requestCode == ResourceUploadFragment.EXT_STORAGE_PERMISSION) {
            application.getEventBus().post(new ExtStorageAccessGrantedEvent());
        } else if (requestCode == ResourceUploadFragment.LOCATION_PERMISSION) {
            application.getEventBus().post(new RequestLocationEvent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.getState().setRestart(false);
        application.getState().setActivityStarted(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // an activity the app started itself (camera, gallery, mail) keeps the app in front
        if (!application.getState().isActivityStarted()) {
            application.getState().setRestart(true);
        }
    }
}
