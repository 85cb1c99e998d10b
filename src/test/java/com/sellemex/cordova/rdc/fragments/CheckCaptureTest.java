/*
 * Runs the check-capture flow end to end. RDCCore.takePicture starts RDCCameraActivity for a
 * result, and the test builds that activity itself from the recorded intent. It then drives the
 * navigation between the permission and camera screens and fires the camera fragment's callbacks.
 * Finally it hands the activity's result back to MainActivity so the plugin's reply can be read. A
 * back camera is registered before each test, and CameraX's process-wide provider is shut down
 * after each one. A success reply is a base64 JPEG no wider than 1920; a failure is JSON with a
 * numeric code.
 */
package com.sellemex.cordova.rdc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.util.Base64;
import android.util.Size;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.fenvito.R;
import com.sellemex.cordova.rdc.RDCCameraActivity;
import com.sellemex.cordova.rdc.RDCCore;
import com.sellemex.cordova.rdc.RDCDataResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** RDCCore.takePicture through RDCCameraActivity, its permission and camera screens, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckCaptureTest {
    /**
     * State of the current capture: the host, the takePicture call, the recorded start-for-result
     * request and the camera activity's controller, all filled by takePicture.
     */
    private AppHost host;
    private AppHost.Call call;
    private ShadowActivity.IntentForResult request;
    private ActivityController<RDCCameraActivity> screens;

    /** The device's back camera, as CameraX's camera2 layer reads it. */
    @Before
    public void addBackCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] { 0x21, 0x22, 0x23 }) { // BLOB, PRIVATE, YUV_420_888
            // Each output format is offered at three sizes, the largest being 1920x1080.
            for (Size size : new Size[] { new Size(1920, 1080), new Size(640, 480), new Size(320, 240) }) {
                streams.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        Context app = RuntimeEnvironment.getApplication();
        // Camera id 0 is the one the no-camera test removes again.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** CameraX keeps one provider per process; each test's device starts a new one. */
    @After
    public void shutDownCameraX() throws Exception {
        // Waiting up to 10 seconds for shutdown lets the next test's getInstance build a provider
        // against its own freshly registered camera.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
    }

    /**
     * Granting before start decides the first screen: CameraFragment when granted and
     * CameraPermissions otherwise, as the tests below check.
     */
    private RDCCameraActivity takePicture(boolean cameraGranted) throws Exception {
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        host = AppHost.start();
        call = host.exec("RDCCore", "takePicture", "[{\"checkFace\":\"back\"}]");
        // The host's activity only records the start request, so the test builds RDCCameraActivity
        // from that intent and keeps the request to return the result against.
        request = shadowOf(host.activity).getNextStartedActivityForResult();
        screens = Robolectric.buildActivity(RDCCameraActivity.class, request.intent).setup();
        return screens.get();
    }

    private static Fragment screen(RDCCameraActivity activity) {
        // Idling first lets pending navigation settle, so the primary navigation fragment is the
        // current screen.
        AppHost.idle();
        NavHostFragment nav = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rdc_fragment_container);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Hands RDCCameraActivity's result back to MainActivity, as Android does once it finishes. */
    private void returnResult(RDCCameraActivity activity) {
        // The activity must already be finishing with a result; receiveResult delivers it to
        // MainActivity, which Cordova routes to the plugin that started it.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(host.activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Idling runs anything the plugin posts to the main thread before the call is inspected.
        AppHost.idle();
    }

    private static Uri jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("rdc-check", "");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JPEG has exactly the requested pixel size, which the scaling checks compare
            // against.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private Bitmap capture(RDCCameraActivity activity, Uri jpeg) throws Exception {
        ((CameraFragment) screen(activity)).callback.OnImageCaptured(jpeg);
        returnResult(activity);
        assertTrue(call.ok());
        // A successful reply is base64 JPEG text, decoded back to a bitmap so its size can be
        // measured.
        byte[] image = Base64.decode(call.message(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Test
    public void takePictureShowsTheCameraScreenAndReturnsTheScaledJpeg() throws Exception {
        RDCCameraActivity activity = takePicture(true);
        assertEquals("back", request.intent.getStringExtra("checkFace"));
        assertTrue(screen(activity) instanceof CameraFragment);
        TextView title = activity.findViewById(R.id.check_face_title);
        assertEquals(activity.getString(R.string.checkface_rear), title.getText().toString());

        // Blocks until the CameraX provider future completes, so the flash button is clicked only
        // after the provider exists.
        ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
        ImageButton flash = activity.findViewById(R.id.camera_flash_button);
        // Each click advances the flash mode, auto, then on, then off, checked by the resource the
        // button background was created from.
        for (int image : new int[] { R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off }) {
            AppHost.idle();
            flash.performClick();
            assertEquals(image, shadowOf(flash.getBackground()).getCreatedFromResId());
        }

        // 3840x2160 comes back as 1920x1080: the width is capped at 1920 and the height keeps the
        // 16:9 ratio.
        Bitmap result = capture(activity, jpeg(3840, 2160));
        assertEquals(1920, result.getWidth());
        assertEquals(1080, result.getHeight());
    }

    @Test
    public void theCameraScreenFollowsTheCameraPermission() throws Exception {
        RDCCameraActivity activity = takePicture(false);
        assertTrue(screen(activity) instanceof CameraPermissions);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The app-level grant is set before the callback, so the recorded permission and the
        // callback's answer agree.
        activity.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(screen(activity) instanceof CameraFragment);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // After revoking the permission, a pause and resume returns the activity to the permission
        // screen, showing it checks again on resume.
        screens.pause().resume();
        assertTrue(screen(activity) instanceof CameraPermissions);
    }

    @Test
    public void anImageNoWiderThan1920StaysItsSize() throws Exception {
        // 1000x500 is within the 1920 limit, so it comes back unscaled.
        Bitmap result = capture(takePicture(true), jpeg(1000, 500));
        assertEquals(1000, result.getWidth());
        assertEquals(500, result.getHeight());
    }

    private int errorCode() throws Exception {
        assertFalse(call.ok());
        return new JSONObject(call.message()).getInt("code");
    }

    @Test
    public void errorCodesForADeniedCameraACaptureErrorNoArgumentAndAnUnreadableImage() throws Exception {
        RDCCameraActivity denied = takePicture(false);
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        AppHost.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        returnResult(denied);
        // A denied permission finishes with RESULT_CANCELED, which RDCCore reports as code 600.
        assertEquals(600, errorCode());

        RDCCameraActivity failed = takePicture(true);
        ((CameraFragment) screen(failed)).callback.OnCaptureError(new IllegalStateException("camera closed"));
        returnResult(failed);
        // An error reported through the fragment's capture-error callback becomes code 100.
        assertEquals(100, errorCode());

        call = host.exec("RDCCore", "takePicture", "[]");
        // A takePicture call with no argument object fails with code 1.
        assertEquals(1, errorCode());

        call = host.exec("RDCCore", "takePicture", "[{\"checkFace\":\"front\"}]");
        // A data result pointing at a missing file is sent straight to the plugin; the unreadable
        // image also gives code 100.
        new RDCDataResult(new File("no-such-image"), new Object()).sendResult((RDCCore) host.plugins().getPlugin("RDCCore"));
        AppHost.idle();
        assertEquals(100, errorCode());
    }

    @Test
    public void aDeviceWithNoCameraEndsTheCaptureWithACoreError() throws Exception {
        // With camera 0 removed no camera remains, so after CameraX initialises the activity
        // finishes on its own and the plugin reports code 100.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        RDCCameraActivity activity = takePicture(true);
        ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
        AppHost.idle();
        returnResult(activity);
        assertEquals(100, errorCode());
    }
}
