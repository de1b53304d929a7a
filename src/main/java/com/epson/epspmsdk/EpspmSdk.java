/*
 * Bridges Java callers to a native library through one shared object: each public EPSPM_ method
 * forwards its arguments to a private native method and returns that int result unchanged.
 * Callback objects for device search and device events are kept in fields, set before the native
 * search or registration starts and cleared before it stops. The public scanCallbackFindDevice and
 * notifyCallbackDeviceEvent methods route incoming results to whichever callback is current at
 * that moment. Before the native Open, EPSPM_Open builds a per-install application id kept in
 * shared preferences.
 */
package com.epson.epspmsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.epson.epspmsdk.data.EPSPMColorMeasurementResults;
import com.epson.epspmsdk.data.EPSPMColorMeasurementSettings;
import com.epson.epspmsdk.data.EPSPMStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class EpspmSdk {
    /**
     * Single shared instance, built on the first getInstance call.
     */
    private static EpspmSdk sInstance = null;

    /**
     * Receives device events after EPSPM_RegisterCallback until EPSPM_UnregisterCallback, but only
     * while mTempNotifyCallback is null.
     */
    private EpspmSdkNotifyCallback mAppNotifyCallback = null;
    /**
     * When non-null, this takes precedence over mAppNotifyCallback and is cleared after it
     * receives one event.
     */
    private EpspmSdkNotifyCallback mTempNotifyCallback = null;
    private EpspmSdkScanCallback mScanCallback = null;

    /**
     * Synchronized so that two threads arriving at first use cannot each build a separate
     * instance.
     */
    public static synchronized EpspmSdk getInstance() {
        if(sInstance == null){
            sInstance = new EpspmSdk();
        }
        return sInstance;
    }

    public int EPSPM_CreateInstance(Context context)             { return CreateInstance(context); }
    public int EPSPM_DeleteInstance()                            { return DeleteInstance(); }

    /**
     * Synchronized like the other conversion and settings calls, so it never overlaps another
     * synchronized method of this object in native code.
     */
    public synchronized int EPSPM_ConvertSpectrumToLab(
            int measureMode,
            double[] spectrum,
            int illuminant,
            int startWavelength,
            int endWavelength,
            int material,
            double[] lab)
    {
        return ConvertSpectrumToLab(measureMode, spectrum,
                illuminant, startWavelength, endWavelength, material, lab);
    }

    public synchronized int EPSPM_EvaluateCorrectionMethod(
            int correctionMethod,
            double[] targetLab,
            int[] measurementMethod)
    {
        return EvaluateCorrectionMethod(correctionMethod, targetLab, measurementMethod);
    }

    public int EPSPM_StartSearchDevice(EpspmSdkScanCallback callback) {
        // Stored before the native search starts, so devices reported right away already reach the
        // callback.
        mScanCallback = callback;
        return StartSearchDevice();
    }
    public int EPSPM_StopSearchDevice() {
        // Cleared before the native stop, so any result arriving during or after stopping is
        // dropped by scanCallbackFindDevice.
        mScanCallback = null;
        return StopSearchDevice();
    }

    public int EPSPM_Open(Context context, String identifier) {
        // The same 16-byte id is passed on every open from this app install, because it is kept in
        // shared preferences after the first call.
        byte[] appId = createApplicationIdForOpen(context);
        return Open(identifier, appId);
    }
    public int EPSPM_Close() { return Close(); }

    public int EPSPM_ExecuteCalibration() { return ExecuteCalibration(); }

    public int EPSPM_ExecuteColorMeasurement() { return ExecuteColorMeasurement(); }

    public int EPSPM_GetColorMeasurementResultFromCache(EPSPMColorMeasurementResults results) {
        return GetColorMeasurementResultFromCache(results);
    }

    public synchronized int EPSPM_RegisterCallback(EpspmSdkNotifyCallback callback) {
        // Set before native registration, so events raised as soon as registration succeeds
        // already find a callback.
        mAppNotifyCallback = callback;
        return RegisterCallback();
    }
    public synchronized int EPSPM_UnregisterCallback() {
        mAppNotifyCallback = null;
        return UnregisterCallback();
    }

    public synchronized int EPSPM_GetStatus(EPSPMStatus status) { return GetStatus(status); }

    public synchronized int EPSPM_SetColorMeasurementMode(EPSPMColorMeasurementSettings settings) {
        // settings must be non-null; each field is passed by value except labs, whose array
        // reference is handed to native code.
        return SetColorMeasurementMode(
                settings.measurementMethod, settings.saveResult, settings.mFactor,
                settings.lightSource, settings.viewingAngle, settings.colorDiffFormula,
                settings.colorDiffThreshold, settings.groupNo, settings.patchNum,
                settings.startPatchNo, settings.patchBorder, settings.labs, settings.lineNo);
    }

    public synchronized int EPSPM_SetCorrectionMethod(int mode) { return SetCorrectionMethod(mode); }

    public synchronized int EPSPM_NotifyColorMeasurementSuccessOrFailure(int mode) {
        return NotifyColorMeasurementSuccessOrFailure(mode);
    }

    public interface EpspmSdkNotifyCallback {
        void event(int event);
    }
    public interface  EpspmSdkScanCallback {
        void find(String name, String identifier);
    }

    static {
        // Runs when the class is first initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown and none of the native methods below can be used.
        System.loadLibrary("munsell-lib");
    }

    private native int CreateInstance(Context context);
    private native int DeleteInstance();

    private native int Close();
    private native int Open(String identifier, byte[] appOpenId);

    private native int ExecuteCalibration();

    private native int ExecuteColorMeasurement();

    private native int GetColorMeasurementResultFromCache(EPSPMColorMeasurementResults results);

    private native int ConvertSpectrumToLab(int measureMode, double[] spectrum,
                                            int illuminant, int startWavelength,
                                            int endWavelength, int material,
                                            double[] lab);

    private native int EvaluateCorrectionMethod(int correctionMethod,
                                                double[] targetLab, int[] measurementMethod);

    private native int   StartSearchDevice();
    private native int   StopSearchDevice();

    private native int RegisterCallback();
    private native int   UnregisterCallback();

    private native int   GetStatus(EPSPMStatus status);

    private native int   SetColorMeasurementMode(int measurementMethod,
                                                 int saveResult, int mFactor,
                                                 int lightSource, int viewingAngle,
                                                 int colorDiffFormula, double colorDiffThreshold,
                                                 int groupNo, int patchNum,
                                                 int startPatchNo, int patchBorder,
                                                 double[] labs, int lineNo);

    private native int SetCorrectionMethod(int mode);

    private native int   NotifyColorMeasurementSuccessOrFailure(int mode);


    /**
     * Decodes the saved Base64 id if present; otherwise it makes 16 random bytes, saves them and
     * returns them. For example, the first call stores new bytes and every later call returns
     * those same bytes.
     */
    private byte[] createApplicationIdForOpen(Context context) {
        byte[] ret;

        final String PreferenceName      = "munsellLib.Preference";
        final String PreferenceOpenIdKey = "munsellLib.ApplicationOpenID";

        SharedPreferences pref = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
        String idStr = pref.getString(PreferenceOpenIdKey, null);
        if(idStr != null) {
            ret = Base64.decode(idStr, Base64.DEFAULT);
        }
        else{
            ret = new byte[16];

            Random rnd = new Random();
            rnd.nextBytes(ret);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PreferenceOpenIdKey, Base64.encodeToString(ret, Base64.DEFAULT));
            // apply writes asynchronously, so the new id is returned at once without waiting for
            // it to reach storage.
            editor.apply();
        }
        return ret;
    }

    /**
     * Decodes the bytes from the buffer's position to its limit as UTF-8 and moves the position to
     * the limit; malformed sequences become replacement characters rather than throwing.
     */
    public String charToString(ByteBuffer buf) {
        return StandardCharsets.UTF_8.decode(buf).toString();
    }

    public void scanCallbackFindDevice(String aDeviceName, String aIdentifier){
        // The field is read once into a local, so a concurrent EPSPM_StopSearchDevice that nulls
        // it between the check and the call cannot cause a NullPointerException.
        EpspmSdkScanCallback cb = mScanCallback;

        if( cb != null ) {
            cb.find(aDeviceName, aIdentifier);
        }
    }

    /**
     * Each event is delivered on a newly started thread, so callbacks never run on the caller's
     * thread and may see events out of order.
     */
    public void notifyCallbackDeviceEvent(int event){
        new Thread(() -> {
            EpspmSdkNotifyCallback cb = mTempNotifyCallback;
            if (cb != null) {
                // a pending temperature callback only receives events 193 and 195, once
                if (event != 193 && event != 195)
                    return;
                cb.event(event);
                // After this one delivery, later events go to mAppNotifyCallback.
                mTempNotifyCallback = null;
            } else {
                cb = mAppNotifyCallback;
                if (cb != null) {
                    cb.event(event);
                }
            }
        }).start();
    }
}
