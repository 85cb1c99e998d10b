/*
 * Gates the camera screen on camera access: on creation it either requests the camera permission
 * or, if it is already held, navigates straight to the camera screen. The answer to the request
 * either navigates to the camera screen or finishes the activity with a permissions-error result.
 * The static hasPermissions check is shared with CameraFragment, which returns here whenever
 * access is missing.
 */
package com.sellemex.cordova.rdc.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.sellemex.cordova.rdc.RemoteDepositResultCode;

public class CameraPermissions extends Fragment {
    /**
     * Matched in onRequestPermissionsResult to recognise this fragment's own request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 10;
    private static String[] PERMISSIONS_REQUIRED = new String[] { Manifest.permission.CAMERA };

    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getId, which resolves ids through the package name.
        context = requireContext();

        if (!hasPermissions(requireContext())) {
            requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE);
        } else {
            // Navigate to the camera screen; the activity's layout is still being inflated here, so
            // the controller is found through the NavHostFragment rather than the activity's views.
            NavHostFragment.findNavController(this)
                    .navigate(new ActionOnlyNavDirections(getId("action_permissions_to_camera")));
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty result array, which occurs when the request is interrupted, counts as a
            // denial.
            Integer permission = (grantResults.length > 0 ? grantResults[0] : null);

            if (permission != null && permission == PackageManager.PERMISSION_GRANTED) {
                Navigation.findNavController(requireActivity(), getId("rdc_fragment_container"))
                    .navigate(new ActionOnlyNavDirections(getId("action_permissions_to_camera")));
            } else {
                // A denial ends the whole activity with RESULT_CANCELED and the permissions error
                // intent, so the caller learns why no image came back.
                getActivity().setResult(Activity.RESULT_CANCELED, RemoteDepositResultCode.RESULT_ERROR_PERMISSIONS.getIntent());
                getActivity().finish();
            }
        }
    }

    int getId(String name) {
        return getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Checks only CAMERA, the single entry in PERMISSIONS_REQUIRED.
     */
    public static boolean hasPermissions(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
               == PackageManager.PERMISSION_GRANTED;
    }
}
