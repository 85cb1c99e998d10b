package com.sellemex.cordova.rdc;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for capture plugins. It handles takePicture, holds the request callback and turns results
 * into Cordova callbacks; subclasses supply executeTakePicture.
 */
public abstract class RemoteDepositPlugin extends CordovaPlugin {

    private static final String TAG = "RemoteDepositPlugin";
    /**
     * Result extra key for core specific result code.
     */
    public static final String REMOTE_DEPOSIT_CORE_RESULT = "rdcCoreResult";

    /**
     * reference to callback being applied to this request.
     */
    protected CallbackContext mCallback = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(TAG, "Initalizing Plugin");
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // The callback is stored before parsing so sendError can answer invalid arguments. Each
        // call replaces it, so only the latest request receives results.
        if (action.equals("takePicture")) {
            // set our callback context.
            mCallback = callbackContext;

            // parse the arguments into an object.
            RemoteDepositOptions options = new RemoteDepositOptions();
            try {
                options.parseArgs(data);

                // pass down to core to perform action
                this.executeTakePicture(options);
            } catch (RemoteDepositException e) {
                sendError(e.getReturnCode(), e.getMessage());
            }

            // Returns true even on an argument error, because the error has already gone out
            // through the callback.
            return true;
        }

        return false;
    }

    /**
     * Intended to copy the stream content and pass back to browser as a string.
     *
     * @param img the file to be converted to a base64 string and sent back to the
     *            browser.
     * @throws IOException if unable to read a copy of the file.
     */
    public void sendImage(File img) throws IOException {
        try (FileInputStream stream = new FileInputStream(img)) {
            sendImage(stream);
        }
    }

    /**
     * Intended to copy the stream content and pass back to browser as a string.
     *
     * @param stream the file to be converted to a base64 string and sent back to the
     *               browser.
     * @throws IOException if unable to read a copy of the file.
     */
    public void sendImage(InputStream stream) throws IOException {
        ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();

        // copy input stream to our bytes buffer stream.
        Utilities.copy(stream, bufferOutputStream);

        // convert to byte array and send back.
        sendImage(bufferOutputStream.toByteArray());
    }

    /**
     * Intended to copy the stream content and pass back to browser as a string.
     *
     * @param imageBytes the array of bytes to be converted to a base64 string and
     *                   sent back to the browser.
     */
    public void sendImage(byte[] imageBytes) {
        // Base64.DEFAULT inserts line breaks every 76 characters, the same as the other encoders
        // here.
        sendImage(Base64.encodeToString(imageBytes, Base64.DEFAULT));
    }

    /**
     * Intended to send the string containing the processed check image back to the
     * JS layer of Cordova.
     *
     * @param imageBase64 the processed check image encoded in a Base64 string.
     */
    public void sendImage(String imageBase64) {
        // Called directly on the current thread, unlike sendError and sendSuccess, which post to
        // the UI thread.
        mCallback.success(imageBase64);
    }

    /**
     * Intended to send the string containing the processed check image, and
     * additional information about the transaction back to the JS layer of
     * Cordova.
     *
     * @param image the processed check image.
     * @param data  additional JSON object sent alongside the image.
     */
    public void sendImageExtra(String image, JSONObject data) {
        // If building the JSON fails, no callback is sent.
        try {
            JSONObject callbackResult = new JSONObject();
            callbackResult.put("image", image);
            callbackResult.put("data", data);
            mCallback.success(callbackResult);
        } catch (Exception e) {

        }
    }

    public void sendSuccess(RemoteDepositResultCode successCode) {
        // Posted to the UI thread; JS receives the numeric code, e.g. 0 for RESULT_SUCCESS.
        cordova.getActivity().runOnUiThread(() -> mCallback.success(successCode.getValue()));
    }

    /**
     * Sends the given JSON object back to the JS layer as a success result.
     *
     * @param successObj messages to be sent
     */
    public void sendSuccess(JSONObject successObj) {
        cordova.getActivity().runOnUiThread(() -> mCallback.success(successObj));
    }

    /**
     * Sends an error back to the JS layer with the given
     * {@link RemoteDepositResultCode}'s value and message.
     *
     * @param failureCode code indicating why the capture was not successful.
     */
    public void sendError(RemoteDepositResultCode failureCode) {
        // Uses the code's own message, which only RESULT_SUCCESS defines.
        sendError(failureCode, failureCode.getMessage());
    }

    /**
     * Composes a generic JSON object containing the form
     * <p>
     * <code>{"code": tbd, "message": tbd}</code>
     * </p>
     *
     * @param failureCode failure code of type RemoteDepositResultCode
     * @param message     messages to be sent
     */
    public void sendError(RemoteDepositResultCode failureCode, final String message) {
        // Log.e throws on a null message, which every code but RESULT_SUCCESS has.
        Log.e(TAG, String.valueOf(message));
        // The callback is posted to the UI thread, so it runs after this method returns.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                JSONObject callbackResult = new JSONObject();
                callbackResult.put("code", failureCode.getValue());
                callbackResult.put("message", message);
                mCallback.error(callbackResult);
            } catch (Exception ioe) {
                Log.e(TAG, ioe.getMessage());
                ioe.printStackTrace();
            }
        });
    }


    /**
     * Performs core specific actions to take the picture
     *
     * @param options options that should be used by the core to process the image.
     */
    protected abstract void executeTakePicture(final RemoteDepositOptions options);

    public static class Utilities {
        static public void copy(InputStream in, OutputStream out) throws IOException {
            // Copies in 8 KB chunks until read returns 0 or -1; neither stream is closed here.
            byte[] buffer = new byte[8192];
            int count = 0;

            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
