/*
 * Fetches application data from a REST server through the application's RestTemplate, sending
 * basic authentication, a "Device" header and a JSON Accept header with each request. The
 * constructor registers the instance on the application event bus, so the two onEventAsync
 * handlers can answer LoadComponentEvent and UploadImageEvent by posting their results back on
 * that bus. The project specification is cached in the default Paper book and fetched again only
 * when the device is online and a reload is asked for or nothing is cached. Failures are logged
 * and swallowed, so callers see null, a cached value or no posted event.
 */
package de.lorvenix.gba.services;

import android.util.Log;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.UploadImageEvent;
import de.lorvenix.gba.event.UploadImageResult;
import de.lorvenix.portal.dto.ProjectMetadata;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class DataServiceImpl {

    private DataStore dataStore;
    private String appId;
    private GbaApplication context;
    private RestTemplate restTemplate;

    private static final String PATH_PROJECT_SPEC="configureV2/";

    public DataServiceImpl(GbaApplication context) {
        this.context = context;
        this.dataStore = context.getStore();
        this.appId = context.getAppGroupId();
        this.restTemplate = context.getRestTemplate();
        context.getEventBus().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventAsync(LoadComponentEvent event) {
        // Metadata ignores componentRef and is loaded from the "currentApp" endpoint instead.
        if (event.componentType.equals(ProjectMetadata.class)) {
            ProjectMetadata meta = getActiveProjectMetaData();
            // Posts an empty ProjectMetadata if loading failed, as the bus takes no null.
            context.getEventBus().post(meta != null ? meta : new ProjectMetadata());
        } else if (event.componentRef != null) {
            try {
                HttpEntity<?> request = new HttpEntity<>(getHttpSecurityCredentials());
                String url = context.getServerUrl() + "component/" + event.componentRef;
                // The response body is deserialized into the event's componentType and posted
                // as-is, so subscribers choose by that type.
                context.getEventBus().post(restTemplate.exchange(url, HttpMethod.GET, request, event.componentType).getBody());
            } catch (Throwable e) {
                Log.e("error loading component " + event.componentRef, e.getLocalizedMessage(), e);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventAsync(UploadImageEvent event) {
        try {
            HttpHeaders headers = getHttpSecurityCredentials();
            headers.setContentType(MediaType.IMAGE_JPEG);
            // The {…} placeholders are filled in order from the trailing exchange arguments; for
            // example ref "abc" and title "Park" give ".../upload/abc?title=Park&…". The lat/lng
            // pair is appended only when a latitude is set.
            String url = context.getServerUrl() + "upload/{ref}?title={title}&contact={contact}&comment={comment}"
                    + (event.getLat() != null ? "&lat={lat}&lng={lng}" : "");
            restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(FileUtils.readFileToByteArray(event.getFile()), headers), String.class,
                    event.getComponentRef(), event.getTitle(), event.getContact(), event.getComment(), event.getLat(), event.getLng());
            // Posted only after the upload returns without throwing; a failure only writes a log
            // entry.
            context.getEventBus().post(new UploadImageResult());
        } catch (Throwable e) {
            Log.e("error uploading image ", e.getLocalizedMessage(), e);
        }
    }

    private HttpHeaders getHttpSecurityCredentials() {
        return getHttpSecurityCredentials(context, context.getAppUser(), context.getAppPassword());
    }

    /**
     * Static so headers can be built for credentials other than the stored app user, given an
     * application for the device id.
     */
    public static HttpHeaders getHttpSecurityCredentials(GbaApplication context, String user, String pass) {
        HttpHeaders result = new HttpHeaders();
        HttpAuthentication authHeader = new HttpBasicAuthentication(user, pass);
        result.setAuthorization(authHeader);
        result.add("Device", context.getAppDeviceId());
        result.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return result;
    }

    /**
     * Returns null if the request or deserialization throws.
     */
    public ProjectMetadata getActiveProjectMetaData() {
        HttpEntity<?> request = new HttpEntity<>(getHttpSecurityCredentials());
        ProjectMetadata metadata = null;
        try {
            String url = context.getServerUrl() + "currentApp";
            ResponseEntity<ProjectMetadata> response = restTemplate.exchange(url, HttpMethod.GET, request, ProjectMetadata.class);
            metadata = response.getBody();
        } catch (Throwable e) {
            Log.e("error loading active project ", e.getLocalizedMessage(), e);
        }
        return metadata;
    }

    /**
     * loads the project specification, from the network if needed, and stores it in the Paper book
     */
    public ProjectSpecification loadProjectSpecification(final boolean reloadFromNetwork) {
        // The cache key is the class's simple name, "ProjectSpecification", and null is returned
        // if nothing is stored.
        ProjectSpecification spec = Paper.book().read(
                ProjectSpecification.class.getSimpleName(), null);
        // Offline, the cached copy is returned even when a reload was asked for, and it may be
        // null.
        if (context.weAreOnline() && (reloadFromNetwork || (spec == null))) {
            HttpEntity<?> request = new HttpEntity<>(getHttpSecurityCredentials());
            // The path ends in the default locale's toString form, e.g. server + "configureV2/" +
            // groupId + "/de_DE".
            String url = context.getServerUrl() + PATH_PROJECT_SPEC + context
                    .getAppGroupId() + "/"
                    + Locale.getDefault();
            try {
                ResponseEntity<ProjectSpecification> response = restTemplate.exchange(url,
                        HttpMethod.GET, request, ProjectSpecification.class);
                ProjectSpecification fetched = response.getBody();
                // Replaces the group id set in the constructor with the fetched specification's
                // id.
                appId = fetched.getId();
                // The cache is written before spec is reassigned, so a failed request leaves both
                // the cache and the returned value unchanged.
                Paper.book().write(ProjectSpecification.class.getSimpleName(), fetched);
                spec = fetched;

            } catch (final Throwable e) {
                Log.e(DataServiceImpl.class.getSimpleName(), e.getLocalizedMessage(), e);
            }
        }
        return spec;
    }

}
