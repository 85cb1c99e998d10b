/*
 * Runs a CameraX screen that shows a live preview and saves one still photo to a temporary file,
 * handing its Uri or any failure to an OnImageCaptureListener. Once the view exists, a posted task
 * inflates the control overlay with flash and shutter buttons. It then obtains the camera provider
 * asynchronously, picks the back lens with the front one as fallback, and binds preview, capture
 * and analysis use cases sized to the screen's aspect ratio. The shutter path freezes the preview
 * as a bitmap, captures on a single-thread executor and reports the result; a volume-down
 * broadcast from the host activity presses the same shutter. Resource ids are looked up by name at
 * run time, and onResume routes to the permission screen whenever camera access is missing.
 */
package com.sellemex.cordova.rdc.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.Navigation;

import com.google.common.util.concurrent.ListenableFuture;
import com.sellemex.cordova.rdc.RDCCameraActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraFragment extends Fragment {
    private static final String TAG = "rdc.CameraFragment";


    /**
     * Single worker thread on which takePicture runs its saved and error callbacks; it is created
     * in onViewCreated and shut down in onDestroyView.
     */
    private ExecutorService cameraExecutor;

    int displayId;
    /**
     * Holds CameraSelector.LENS_FACING_BACK or LENS_FACING_FRONT, set in setUpCamera before the
     * use cases are bound; the shutter reads it to decide whether to mirror the saved photo.
     */
    int lensFacing;

    private PreviewView viewFinder;
    private ImageButton flashBtn;

    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;

    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalyzer;
    private Camera camera;

    private ConstraintLayout container;

    private LocalBroadcastManager broadcastManager;

    /**
     * Receives the captured file's Uri or an error; it is set in onAttach when the host is
     * RDCCameraActivity, or through setOnImageCaptureListener, and stays null otherwise.
     */
    OnImageCaptureListener callback;

    /**
     * Reference ratios of long side to short side that aspectRatio compares the screen against.
     */
    private static final Double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static final Double RATIO_16_9_VALUE = 16.0 / 9.0 ;

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so camera access revoked while the app was in the
        // background sends the user to the permission screen on return.
        if (!CameraPermissions.hasPermissions(requireContext())) {
            Navigation.findNavController(requireActivity(), getId("rdc_fragment_container"))
                .navigate(new ActionOnlyNavDirections(getId("action_camera_to_permissions")));
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Only an RDCCameraActivity host is cast to the listener; any other host leaves callback
        // as it was.
        if(context instanceof RDCCameraActivity) {
            callback = (OnImageCaptureListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle bundle
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(getLayout("fragment_rdc_camera"), viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's root is a ConstraintLayout, and the overlay, the frozen preview image and
        // the white flash are all applied to it.
        container = (ConstraintLayout) view;

        // Setup hardware volume down button broadcast receiver
        broadcastManager = LocalBroadcastManager.getInstance(view.getContext());
        // Volume-down presses that the host activity re-broadcasts under KEY_EVENT_ACTION reach
        // volumeDownReceiver until onDestroyView unregisters it.
        broadcastManager.registerReceiver(volumeDownReceiver, new IntentFilter(RDCCameraActivity.KEY_EVENT_ACTION));

        cameraExecutor = Executors.newSingleThreadExecutor();

        viewFinder = container.findViewById(getId("view_finder"));

        // Posting defers this work until the view is attached and laid out, so getDisplay returns
        // a display that the camera can be sized against.
        viewFinder.post(new Runnable() {
            @Override
            public void run() {
                // Keep track of the display in which this view is attached
                displayId = viewFinder.getDisplay().getDisplayId();

                // bindCameraUI runs first because it assigns flashBtn, which bindCameraUseCases
                // later hides on lenses without a flash.
                bindCameraUI();
                setUpCamera();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is gone, the executor accepts no new capture work, and volume presses no
        // longer reach a view that has been destroyed.
        cameraExecutor.shutdown();
        broadcastManager.unregisterReceiver(volumeDownReceiver);
    }

    @SuppressLint({ "MissingPermission", "RestrictedApi" })
    private void setUpCamera() {
        // getInstance returns a future, and the listener below runs on the main thread once the
        // provider is ready, so binding and view access happen on the UI thread.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this.requireContext());

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // Any failure here, whether from get, a missing camera or bindCameraUseCases,
                // falls through to the catch below.
                try {
                    // CameraProvider
                    cameraProvider = cameraProviderFuture.get();

                    // Select lens facing
                    if (hasBackCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_BACK;
                    } else if (hasFrontCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_FRONT;
                    } else {
                        // With neither lens reported, this exception is caught below and passed to
                        // the listener.
                        throw new IllegalStateException("No cameras are available");
                    }

                    // Bind Camera use cases
                    bindCameraUseCases();
                } catch (Exception ex) {
                    // A screen whose view is gone, such as one left for the permission screen, has
                    // no capture to end.
                    if (getView() != null) {
                        callback.OnCaptureError(ex);
                    }
                }
            }
        }, ContextCompat.getMainExecutor(this.requireContext()));
    }

    @SuppressLint({ "ClickableViewAccessibility" })
    private void bindCameraUI() {
        // Removing an earlier overlay keeps repeated calls from stacking duplicate control layers
        // in the container.
        View cameraUIFound = container.findViewById(getId("camera_ui_container"));

        if (cameraUIFound != null) {
            container.removeView(cameraUIFound);
        }

        // Inflating with container as the parent attaches the overlay and returns the container,
        // so the lookups below search the whole layout.
        View cameraUi = View.inflate(requireContext(), getLayout("rdc_camera_ui"), container);

        TextView title = cameraUi.findViewById(getId("check_face_title"));

        // When the activity's "checkFace" extra equals "back", the title switches to the rear-side
        // string; any other non-null value keeps the layout's default title.
        if(getActivity().getIntent().getStringExtra("checkFace").equals("back")) {
            title.setText(getStringId("checkface_rear"));
        }

        flashBtn = cameraUi.findViewById(getId("camera_flash_button"));
        // Each tap moves the flash mode from auto to on, on to off, and off back to auto, and sets
        // the icon for the new mode; imageCapture starts at FLASH_MODE_OFF, so the first tap
        // selects auto.
        flashBtn.setOnClickListener(view -> {
            switch(imageCapture.getFlashMode()) {
                case ImageCapture.FLASH_MODE_AUTO:
                    view.setBackgroundResource(getDrawableId("flash_on"));
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                    break;
                case ImageCapture.FLASH_MODE_ON:
                    view.setBackgroundResource(getDrawableId("flash_off"));
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                    break;
                case ImageCapture.FLASH_MODE_OFF:
                    view.setBackgroundResource(getDrawableId("flash_auto"));
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                    break;
            }
        });

        ImageButton shutterBtn = cameraUi.findViewById(getId("camera_capture_button"));
        shutterBtn.setOnClickListener(viewShutterBtn -> {
            // The capture use case exists only after bindCameraUseCases has run.
            if (imageCapture == null) {
                throw new IllegalStateException("");
            }

            ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            // Photos from the front lens are flagged to be saved flipped horizontally.
            metadata.setReversedHorizontal(lensFacing == CameraSelector.LENS_FACING_FRONT);

            // The controls are hidden and the last preview frame is shown as a still in
            // capture_preview, so the screen stops moving while the photo is taken.
            View cameraUIContainer = container.getViewById(getId("camera_ui_container"));
            cameraUIContainer.setVisibility(View.GONE);

            ImageView previewImage = (ImageView) container.getViewById(getId("capture_preview"));
            previewImage.setImageBitmap(viewFinder.getBitmap());
            previewImage.setVisibility(View.VISIBLE);
            viewFinder.setVisibility(View.GONE);

            try {
                // An empty suffix gives a temp-file name with no extension, created in the default
                // temp directory.
                File photoFile = File.createTempFile("rdc-check", "");

                ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                        .setMetadata(metadata)
                        .build();

                // Both callbacks run on cameraExecutor, off the main thread; onImageSaved posts to
                // the container so the listener gets the Uri on the UI thread one second later,
                // while onError calls the listener directly on the executor thread.
                imageCapture.takePicture(outputOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        container.postDelayed(() -> {
                            callback.OnImageCaptured(Uri.fromFile(photoFile));
                        }, 1000);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        callback.OnCaptureError(e);
                    }
                });
            } catch (Exception e) {
                // A synchronous failure, in creating the file or in the takePicture call, is
                // reported and skips the white flash below.
                callback.OnCaptureError(e);
                return;
            }

            // Briefly flash the screen white as capture feedback
            container.postDelayed(() -> {
                container.setForeground(new ColorDrawable(Color.WHITE));
                // The foreground stays white for 100 ms, from 200 ms to 300 ms after the press.
                container.postDelayed(() -> container.setForeground(null), 100);
            }, 200);
        });
    }

    /**
     * Expects cameraProvider and lensFacing to be set and runs on the main thread; it builds all
     * three use cases with the screen's nearest aspect ratio and display rotation, then binds them
     * to this fragment's lifecycle.
     */
    private void bindCameraUseCases() {
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        // getRealMetrics overwrites the resource metrics with the full display size, system bars
        // included; for example, 1080 x 2340 gives a ratio of about 2.17.
        viewFinder.getDisplay().getRealMetrics(metrics);
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        Log.d(TAG, String.format("Screen metrics: %s x %s", screenWidth, screenHeight));

        // For 1080 x 2340 this picks RATIO_16_9, because 2.17 is nearer to 1.78 than to 1.33.
        final int screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels);

        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio");

        final int rotation = viewFinder.getDisplay().getRotation();

        // CameraProvider
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        // CameraSelector
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // The Preview use case
        preview = new Preview.Builder().setTargetAspectRatio(screenAspectRatio)
                                       .setTargetRotation(rotation)
                                       .build();

        // The Image Capture use case
        imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                                 .setTargetAspectRatio(screenAspectRatio)
                                                 .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                                                 .setTargetRotation(rotation)
                                                 .build();

        // The Image Analyzer use case
        imageAnalyzer = new ImageAnalysis.Builder().setTargetAspectRatio(screenAspectRatio)
                                                   .setTargetRotation(rotation)
                                                   .build();

        // Must unbind bound use cases before rebinding them
        cameraProvider.unbindAll();

        try {
            // Binding to this fragment's lifecycle lets CameraX open and close the camera as the
            // fragment starts and stops.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalyzer);

            // The flash button is hidden for a lens that reports no flash unit, so flash modes are
            // never offered there.
            if(!camera.getCameraInfo().hasFlashUnit()) {
                flashBtn.setVisibility(View.GONE);
            }

            // Attach the view finder's surface provider to the preview use case
            preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
        } catch (Exception ex) {
            Log.e(TAG, "Use case binding failed", ex);
            // setUpCamera's catch reports it, only while this screen still has its view.
            throw ex;
        }
    }

    /**
     * Any exception from hasCamera counts as no camera, so setUpCamera falls through to the next
     * lens.
     */
    private Boolean hasBackCamera() {
        try {
            return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (Exception ex) {
            return false;
        }
    }

    private Boolean hasFrontCamera() {
        try {
            return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The long-to-short side ratio makes orientation irrelevant, and whichever of 4:3 or 16:9 is
     * nearer wins, with ties going to 4:3. For example, 1600 x 1200 gives 1.33, which is 4:3, and
     * 1920 x 1080 gives 1.78, which is 16:9; a zero side yields infinity and so 16:9.
     */
    private int aspectRatio(int width, int height) {
        final Double previewRatio = 1.0 * Math.max(width, height) / Math.min(width, height);

        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
           return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    /**
     * OnImageCaptured receives a file Uri for the saved temp file, and OnCaptureError receives
     * failures from camera setup or from capture.
     */
    public interface OnImageCaptureListener {
        void OnImageCaptured(Uri uri);

        void OnCaptureError(Throwable error);
    }

    /**
     * Replaces any listener set in onAttach, and must be called before setup or the shutter can
     * report.
     */
    public void setOnImageCaptureListener(OnImageCaptureListener listener) {
        callback = listener;
    }

    BroadcastReceiver volumeDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the extra default to KEYCODE_UNKNOWN and are ignored.
            int keyCode = intent.getIntExtra(RDCCameraActivity.KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN);

            switch(keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    ImageButton shutterBtn = container.findViewById(getId("camera_capture_button"));
                    // performClick runs the shutter listener exactly as a tap would, so
                    // volume-down captures through the same path.
                    shutterBtn.performClick();

                    break;
            }
        }
    };

    /**
     * Resolves a resource by name within the app's package at run time; getIdentifier returns 0
     * when no such resource exists, and getContext is non-null only while the fragment is
     * attached.
     */
    private int getId(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    private int getLayout(String name) {
        return getResources().getIdentifier(name, "layout", getContext().getPackageName());
    }

    private int getStringId(String name) {
        return getResources().getIdentifier(name, "string", getContext().getPackageName());
    }

    private int getDrawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getContext().getPackageName());
    }
}
