/*
 * Lets the user pick or take one photo, fill in title, contact and comment, optionally attach a
 * GPS position, and post the result as an upload event for a resource-upload component. The
 * component's settings arrive on the event bus after onViewCreated asks for them, and they restyle
 * the screen and set the image scale and compression. Camera and gallery results are shrunk and
 * written to the file that lastImageFile() resolves from Paper under componentRef, and onResume
 * shows that file as the preview. Sending disables the upload button until an UploadImageResult
 * re-enables it, deletes the file and clears the preview.
 */
package de.lorvenix.gba.component;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import de.lorvenix.R;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.UploadImageEvent;
import de.lorvenix.gba.event.UploadImageResult;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import io.paperdb.Paper;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class ResourceUploadFragment extends GbaFragment {

    /**
     * Permission request codes. The requests go through the hosting activity, so the grant results
     * arrive there rather than here; this fragment only reacts to the granted events it later
     * receives on the bus.
     */
    public static final int CAMERA_PERMISSION = 9765;
    public static final int EXT_STORAGE_PERMISSION = 9665;
    public static final int LOCATION_PERMISSION = 9865;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; any other code, such
     * as the 200 used for the help page, is ignored there.
     */
    static final int CAMERA_RESULT = 8976;
    static final int GALLERY_RESULT = 7654;
    /**
     * Stays null until the component arrives on the bus, so every use checks for null or falls
     * back to componentRef.
     */
    private ResourceUploadComponent uploadComponent;
    private ImageView backgroundImage;
    private ImageView previewImage;
    private EditText comment;
    private EditText contact;
    private EditText title;
    private TextView uploadLabel;
    private MenuItem helpMenuItem;
    private String helpPageUrl;
    private FloatingActionButton uploadButton;
    /**
     * Taken as is from the component, so it can be null; the upload result handler then replaces
     * it with the default confirmation string.
     */
    private String confirmMessage;
    private TextView checkSendLabel;
    private Switch checkSendPosition;
    /**
     * Both stay null until a LocationUpdateEvent arrives; a null latitude blocks sending while the
     * position switch is on.
     */
    private Double latitude = null;
    private Double longitude = null;

    /**
     * Defaults of 1200 x 900 pixels and quality 90, used whenever the component leaves these
     * values null.
     */
    private Integer userScaleHeight = 900;
    private Integer userScaleWidth = 1200;

    private Integer userImageCompression = 90;
    private TextView labelCamera;
    private TextView labelGallery;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Hidden again only once the ResourceUploadComponent arrives on the bus.
        application.showGlobalProgress(true);

        backgroundImage = (ImageView) getView().findViewById(R.id.upload_background);
        previewImage = (ImageView) getView().findViewById(R.id.imagePreview);

        comment = (EditText) getView().findViewById(R.id.uploadImageComment);
        title = (EditText) getView().findViewById(R.id.uploadImageTitle);
        contact = (EditText) getView().findViewById(R.id.uploadImageContact);

        //FAB photo button
        FloatingActionButton cameraButton = (FloatingActionButton) getView().findViewById(R.id.resource_upload_camera_button);
        cameraButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });
        //colored label for camera
        labelCamera = (TextView) getView().findViewById(R.id.resource_upload_label_camera);
        labelCamera.setTextColor(application.getAppColor());

        //FAB gallery button
        FloatingActionButton imageSelectGalleryButton = (FloatingActionButton) getView().findViewById(R.id.resource_upload_gallery_button);
        imageSelectGalleryButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        imageSelectGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        //colored label for gallery
        labelGallery = (TextView) getView().findViewById(R.id.resource_upload_label_gallery);
        labelGallery.setTextColor(application.getAppColor());

        checkSendPosition = (Switch) getView().findViewById(R.id.resource_upload_gps);
        // Switching on asks for a location fix right away, so the position is usually known before
        // the user presses send.
        checkSendPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestLocation();
                } else {
                    stopLocationTracking();
                }
            }
        });
        checkSendLabel = (TextView) getView().findViewById(R.id.resource_upload_gps_label);
        checkSendLabel.setTextColor(application.getAppColor());

        uploadLabel = (TextView) getView().findViewById(R.id.resource_upload_send_label);
        uploadLabel.setTextColor(application.getAppColor());

        //FAB upload button
        uploadButton = (FloatingActionButton) getView().findViewById(R.id.uploadImageButton);
        uploadButton.setBackgroundTintList(ColorStateList.valueOf(application.getAppColor()));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order (image, title, contact, comment, position) and only
                // the first failing one is reported; all of them must pass before an event is
                // posted.
                if (!lastImageFile().exists()) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_select_image), Gravity.BOTTOM);
                } else if (StringUtils.isEmpty(title.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_title), Gravity.BOTTOM);
                } else if (StringUtils.isEmpty(contact.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_contact), Gravity.BOTTOM);
                } else if (StringUtils.isEmpty(comment.getText().toString())) {
                    application.showToast(getActivity(), getString(R.string.resourceuploadfragment_insert_comment), Gravity.BOTTOM);
                } else if (checkSendPosition.isChecked() && latitude == null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.resource_upload_gps_unknown)
                            .positiveText(R.string.default_ok).show();
                } else {
                    UploadImageEvent evt = new UploadImageEvent(lastImageFile());
                    evt.setComment(comment.getText().toString());
                    evt.setTitle(title.getText().toString());
                    evt.setContact(contact.getText().toString());
                    // If the component has not loaded yet, the fragment's own componentRef is used
                    // as the reference.
                    evt.setComponentRef(uploadComponent != null ? uploadComponent.getComponentRef() : componentRef);

                    //append position if given
                    if (checkSendPosition.isChecked()) {
                        evt.setLat(latitude);
                        evt.setLng(longitude);
                    }

                    getActivity().setProgressBarIndeterminateVisibility(true);
                    // Blocks duplicate posts; only the UploadImageResult handler enables the
                    // button again.
                    uploadButton.setEnabled(false);
                    application.getEventBus().post(evt);
                }
            }
        });
    }

    /**
     * Needs only storage permission. Without it the activity shows the request, and pickImage is
     * called again from the ExtStorageAccessGrantedEvent handler.
     */
    private void pickImage() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = CameraHelper.createGalleryIntent(componentRef);

            // Marks in the shared application state that an external activity is being started.
            application.getState().setActivityStarted(true);
            startActivityForResult(intent, GALLERY_RESULT);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), EXT_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Needs both camera and storage permission. The target file is created before the intent is
     * built, so the camera writes to it and onActivityResult can process it through
     * lastImageFile().
     */
    private void openCamera() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //create file to store to
            File lastfile = CameraHelper.createImageFile(componentRef);
            Intent intent = CameraHelper.createCameraIntent(componentRef, lastfile);
            application.getState().setActivityStarted(true);
            startActivityForResult(intent, CAMERA_RESULT);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.resourceuploadfragment_camera_rationale), CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * With permission granted, a RequestLocationEvent is posted and the position comes back as a
     * LocationUpdateEvent; otherwise only the permission request is made here.
     */
    private void requestLocation() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            application.getEventBus().post(new RequestLocationEvent());
        } else {
            EasyPermissions.requestPermissions(getActivity(), "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    private void stopLocationTracking() {

    }

    /**
     * Re-runs the action once permission is granted, but only while the fragment is still
     * attached, because openCamera needs getActivity().
     */
    public void onEventMainThread(CameraAccessGrantedEvent result) {
        if (isAdded()) {
            openCamera();
        }
    }

    public void onEventMainThread(ExtStorageAccessGrantedEvent result) {
        if (isAdded()) {
            pickImage();
        }
    }

    /**
     * Reads the image path that Paper stores under componentRef, or the relative name first.jpg
     * when there is no entry. The file may not exist, so callers check exists() before using it.
     */
    private File lastImageFile() {
        String name = Paper.get(componentRef, "first.jpg");
        File lastImgFile = new File(name);
        return lastImgFile;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Locks the screen to portrait on every resume, including the return from the camera or
        // the gallery.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // onActivityResult runs before onResume, so a freshly written camera or gallery image is
        // already on disk here and appears as the preview.
        if (lastImageFile().exists()) {

            Glide.with(this)
                    .load(lastImageFile())
                    .into(previewImage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts loading the component; the answer arrives in
        // onEventMainThread(ResourceUploadComponent).
        application.getEventBus().post(new LoadComponentEvent(ResourceUploadComponent.class, componentRef));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The help item is created hidden and becomes visible only after the component with a help
        // URL has loaded and invalidateOptionsMenu has run.
        if (uploadComponent != null && StringUtils.isNotEmpty(uploadComponent.getHtmlHelpUrl())) {
            helpMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(R.drawable.ic_info_outline_white_48dp);
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpMenuItem.setVisible(false);
        helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the help page in MapLinkActivity, passing the URL as the "link" extra;
                // helpPageUrl can still be null if the component had no help URL.
                Intent intent = new Intent(getActivity(), MapLinkActivity.class);
                intent.putExtra("link", helpPageUrl);
                startActivityForResult(intent, 200);
                // Returning false does not mark the click as consumed.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_upload, container, false);
    }

    public void onEventMainThread(ResourceUploadComponent result) {
        // Stored even when the fragment is detached, so the component reference stays available
        // for later uploads, while all view updates below run only while the fragment is attached.
        uploadComponent = result;
        if (isAdded()) {
            application.showGlobalProgress(false);

            // Each label, hint and colour is replaced only when the component gives a non-blank
            // value, so the layout defaults remain otherwise. Color.parseColor expects a form like
            // #RRGGBB.
            if (StringUtils.isNotBlank(result.getBackgroundColor())) {
                getActivity().findViewById(R.id.resource_upload_root_view).setBackgroundColor(Color.parseColor(result.getBackgroundColor()));
            }
            if (StringUtils.isNotBlank(result.getBackgroundImageUrl())) {
                application.getImageLoader().load(backgroundImage, uploadComponent.getBackgroundImageUrl(), false);
            }
            if (StringUtils.isNotBlank(result.getChooseCameraLabel())) {
                labelCamera.setText(result.getChooseCameraLabel());
            }
            if (StringUtils.isNotBlank(result.getChooseLibraryLabel())) {
                labelGallery.setText(result.getChooseLibraryLabel());
            }

            if (StringUtils.isNotBlank(result.getUploadLabel())) {
                uploadLabel.setText(result.getUploadLabel());
            }
            if (StringUtils.isNotBlank(result.getHtmlHelpUrl())) {
                helpPageUrl = result.getHtmlHelpUrl();
            }
            if (StringUtils.isNotBlank(result.getTitleLabel())) {
                title.setHint(result.getTitleLabel());
            }
            if (StringUtils.isNotBlank(result.getContactLabel())) {
                contact.setHint(result.getContactLabel());
            }

            //apply scaling and compression given by the component
            if (result.getImageScaleHeight() != null) {
                userScaleHeight = result.getImageScaleHeight();
            }

            if (result.getImageScaleWidth() != null) {
                userScaleWidth = result.getImageScaleWidth();
            }

            if (result.getImageCompression() != null) {
                userImageCompression = result.getImageCompression();
            }

            // INVISIBLE rather than GONE keeps the space in the layout. The switch's checked state
            // is left as it is.
            if (result.isGeoTracking()) {
                checkSendPosition.setVisibility(View.VISIBLE);
                checkSendLabel.setVisibility(View.VISIBLE);
            } else {
                checkSendPosition.setVisibility(View.INVISIBLE);
                checkSendLabel.setVisibility(View.INVISIBLE);
            }

            confirmMessage = result.getConfirmtext();

            // Makes onPrepareOptionsMenu run again so that the help item can be shown.
            getActivity().invalidateOptionsMenu();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled or failed pick leaves any earlier image file untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // Match the request 'pic id with requestCode
            if (requestCode == GALLERY_RESULT) {
                // A provider is passed instead of an open stream, so the decoder opens the content
                // URI itself whenever it needs the data.
                CameraHelper.StreamProvider provider = new CameraHelper.StreamProvider() {
                    @Override
                    public InputStream getInputStream() throws Exception {
                        return application.getContentResolver().openInputStream(data.getData());
                    }
                };

                // A new target file is created for the gallery image, and the decoded bitmap is
                // scaled to fit the width and height limits, for example 1200 x 900 by default,
                // before being written at the set quality.
                final File myFile = CameraHelper.createImageFile(componentRef);
                //use static parameters to scale to acceptable size
                Bitmap bitmap = CameraHelper.decodeSampledBitmapFromStream(provider, userScaleWidth, userScaleHeight);
                //write to disk
                CameraHelper.compressToFile(bitmap, myFile, userImageCompression);
            }


            if (requestCode == CAMERA_RESULT) {
                // The camera has already written to the file created in openCamera, and that file
                // is rescaled and recompressed in place.
                CameraHelper.processCameraResult(lastImageFile(), userScaleWidth, userScaleHeight, userImageCompression);
            }


        } catch (Exception exc) {
            // Any failure to open, decode or write is reported with the same prompt to select an
            // image.
            application.showToast(getActivity(), getString(R.string.resourceuploadfragment_select_image), Gravity.BOTTOM);
        }
    }

    /**
     * Called when the upload finishes. It does not check isAdded, and unlike the send path it
     * hides the global progress indicator rather than the activity's title-bar spinner.
     */
    public void onEventMainThread(final UploadImageResult result) {
        application.showGlobalProgress(false);
        if (confirmMessage == null) {
            // The fallback is stored in the field, so later uploads reuse it without looking it up
            // again.
            confirmMessage = getString(R.string.resourceuploadfragment_confirm);
        }
        application.showToast(getActivity(), confirmMessage, Gravity.CENTER);
        uploadButton.setEnabled(true);
        //delete stored file
        FileUtils.deleteQuietly(lastImageFile());
        //remove preview image
        previewImage.setImageDrawable(null);
    }

    /**
     * Every fix overwrites the previous one, so the last position received before sending is the
     * one that gets uploaded.
     */
    public void onEventMainThread(LocationUpdateEvent event) {
        if (isAdded()) {
            application.showToast(getActivity(), "Position bestimmt", Gravity.CENTER);
            this.latitude = event.location.getLatitude();
            this.longitude = event.location.getLongitude();
        }
    }
}
