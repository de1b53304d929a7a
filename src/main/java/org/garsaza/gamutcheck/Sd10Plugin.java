/*
 * Connects a web view to a Bluetooth spectrometer through EpspmSdk. initialize checks the
 * hardware, the permissions and the adapter, then creates the SDK instance. startScan reports
 * devices as deviceFound events, and connect opens one device, registers the event callback and
 * reads its status. All SDK work is posted to one background handler, so connectedId, operation
 * and operationToken are only read and written on that thread and need no locking. A measurement
 * or calibration is one running operation, tracked by operation, operationCall and a token. Device
 * events or delayed watchdog tasks end it, and the result goes either to the pending call or, for
 * button-started measurements, to listener events.
 */
package org.garsaza.gamutcheck;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;

import com.epson.epspmsdk.EpspmSdk;
import com.epson.epspmsdk.data.EPSPMColorMeasurementResult;
import com.epson.epspmsdk.data.EPSPMColorMeasurementResults;
import com.epson.epspmsdk.data.EPSPMColorMeasurementSettings;
import com.epson.epspmsdk.data.EPSPMStatus;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

/**
 * Capacitor-Plugin für das Spektrometer Epson SD-10 über das Epson-SDK.
 *
 * <p>Alle SDK-Aufrufe – auch die Behandlung der SDK-Callbacks – laufen auf
 * einem gemeinsamen Hintergrund-Thread.</p>
 *
 * <p>Messungen können sowohl durch die App (measure) als auch am Gerät per
 * Knopf ausgelöst werden.</p>
 */
@CapacitorPlugin(
    name = "Sd10",
    permissions = {
        @Permission(
            alias = Sd10Plugin.ALIAS_BLUETOOTH,
            strings = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            }
        ),
        @Permission(
            alias = Sd10Plugin.ALIAS_LOCATION,
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
    }
)
public class Sd10Plugin extends Plugin {

    // These aliases must match the alias values in the @Permission annotation above, because
    // permissionAlias picks one of them for getPermissionState and requestPermissionForAlias.
    static final String ALIAS_BLUETOOTH = "bluetooth";
    static final String ALIAS_LOCATION = "location";

    private static final String TAG = "Sd10Plugin";
    // Every SDK call is compared with this value; anything else counts as failure, and the raw
    // code is put into the error message.
    private static final int OK = 0;

    /** Wartezeit nach einem Moduswechsel, bevor die Auslösung erfolgt. */
    private static final long MODE_SETTLE_MS = 150;
    /** Obergrenzen für Messung und Kalibrierung, nach denen die Operation
     *  abgebrochen bzw. abschließend geprüft wird. */
    private static final long MEASURE_TIMEOUT_MS = 8000;
    // The two limits behave differently: when the measurement limit runs out, the operation fails
    // with TIMEOUT, while the calibration limit runs finishCalibration(true), which may still
    // accept the run after reading the device status.
    private static final long CALIBRATION_TIMEOUT_MS = 15000;

    /** Der Handler-Thread, auf dem sämtliche SDK-Aufrufe laufen. Er ist
     *  prozessweit geteilt und wird nicht beendet. */
    private static HandlerThread sharedThread;

    // Starts the thread lazily under the class lock, so concurrent loads start only one. Each call
    // returns a new Handler, but all of them share one looper, so tasks from every plugin instance
    // run one at a time in posting order.
    private static synchronized Handler sharedHandler() {
        if (sharedThread == null) {
            sharedThread = new HandlerThread("sd10-sdk");
            sharedThread.start();
        }
        return new Handler(sharedThread.getLooper());
    }

    /** Singleton des SDK. Wird erst in createInstance geholt. */
    private EpspmSdk epspm;
    // Set in load. Every plugin method and device event posts its SDK work through this handler,
    // which is what keeps the unsynchronized fields below consistent.
    private Handler sdk;
    /** Ob EPSPM_CreateInstance für die Instanz bereits erfolgreich ausgeführt wurde. */
    private boolean created = false;
    // Records that a search is running, so stopScanInternal only reaches the SDK when there is
    // something to stop; it becomes true only after a successful start.
    private boolean scanning = false;
    // Set after a successful EPSPM_RegisterCallback, so closeConnection unregisters at most once
    // per registration.
    private boolean callbackRegistered = false;
    // Non-null exactly while a device is open; getStatus, measure, calibrate and onDeviceEvent all
    // treat null as not connected.
    private @Nullable String connectedId = null;
    /** Aktueller M-Faktor (0 = M0, 1 = M1, 2 = M2). Standard ist M1. Die
     *  WebView überträgt den gewählten Faktor beim Verbinden bzw. über setMFactor. */
    private int mFactor = 1;

    // Only one operation can run at a time. While it is not NONE, getStatus, measure and calibrate
    // reject with BUSY, and button presses are ignored.
    private enum Operation { NONE, MEASURE, CALIBRATE }

    private Operation operation = Operation.NONE;
    // The call to resolve or reject when the running operation ends. It is null for a measurement
    // started by the device button, and then results and errors go out as listener events instead.
    private @Nullable PluginCall operationCall = null;
    /** Woher eine gestartete Messung angestoßen wurde ("app" oder "button");
     *  wird im Messergebnis mitgeliefert. */
    private String operationSource = "app";
    /** Identifiziert die Operation, damit eine nach Operationsende noch ausstehende
     *  Verzögerung keine inzwischen gestartete Operation abbrechen kann. */
    private int operationToken = 0;
    /** Ob das Gerät unmittelbar vor der Kalibrierung eine Kalibrierung verlangte. */
    private boolean calibrationNeededBefore = false;

    /** Meldet beim Suchlauf gefundene Geräte an die WebView. */
    private final EpspmSdk.EpspmSdkScanCallback scanCallback = new EpspmSdk.EpspmSdkScanCallback() {
        // Only builds a payload and notifies listeners; it touches no plugin state. An id is
        // passed through unchanged, and a null or empty name is replaced with a fixed label.
        @Override
        public void find(String name, String id) {
            JSObject payload = new JSObject();
            payload.put("id", id);
            payload.put("name", name == null || name.isEmpty() ? "SD-10" : name);
            notifyListeners("deviceFound", payload);
        }
    };

    /** Meldungen des verbundenen SD-10; sie werden auf dem SDK-Thread behandelt. */
    private final EpspmSdk.EpspmSdkNotifyCallback notifyCallback = new EpspmSdk.EpspmSdkNotifyCallback() {
        @Override
        public void event(int event) {
            // Hands the raw event code to the SDK thread, so onDeviceEvent changes operation state
            // in the same order as the posted plugin methods.
            sdk.post(() -> onDeviceEvent(event));
        }
    };

    @Override
    public void load() {
        // Every plugin method posts to sdk, so it has to be assigned here before any of them runs.
        sdk = sharedHandler();
    }

    @Override
    protected void handleOnDestroy() {
        // Verbindung und Suchlauf beenden und die SDK-Instanz löschen.
        if (sdk == null) return;
        // Runs after any tasks already queued. closeConnection also fails a running operation, so
        // its call is answered before the instance is deleted, and created is reset so a later
        // initialize would create the instance again.
        sdk.post(() -> {
            closeConnection();
            stopScanInternal();
            if (created) {
                epspm.EPSPM_DeleteInstance();
                created = false;
            }
        });
    }

    // From API 31 (S) the Bluetooth runtime permissions apply; on older versions scanning depends
    // on location permission. The alias selects which group is checked and requested.
    private String permissionAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? ALIAS_BLUETOOTH
            : ALIAS_LOCATION;
    }

    /**
     * Stellt sicher, dass Bluetooth bereit ist: verfügbar, berechtigt und
     * eingeschaltet. Fehlt die Berechtigung, wird sie angefragt; ist Bluetooth
     * aus, wird der Nutzer gebeten, es zu aktivieren.
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        // initialize never rejects. Every outcome resolves with ready and, on failure, a reason,
        // starting here with "unsupported" when there is no BLE.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            notReady(call, "unsupported", null);
            return;
        }
        if (getPermissionState(permissionAlias()) != PermissionState.GRANTED) {
            // The prompt's outcome arrives in permissionResult with this same call, which then
            // continues with ensureBluetoothEnabled.
            requestPermissionForAlias(permissionAlias(), call, "permissionResult");
            return;
        }
        ensureBluetoothEnabled(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // Without a saved call there is nothing to answer, so the callback stops here.
        if (call == null) return;
        // Checks the state again after the prompt; a denial resolves with reason "permission".
        if (getPermissionState(permissionAlias()) != PermissionState.GRANTED) {
            notReady(call, "permission", null);
            return;
        }
        ensureBluetoothEnabled(call);
    }

    private void ensureBluetoothEnabled(PluginCall call) {
        // Vor Android 12 müssen die Standortdienste eingeschaltet sein; ist das
        // nicht der Fall, wird ein lesbarer Hinweis gemeldet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // If there is no LocationManager, the check is skipped and the flow continues as if
            // location were on.
            if (lm != null && !lm.isLocationEnabled()) {
                notReady(call, "error",
                    "Unter Android 11 findet die Bluetooth-Suche nur Geräte, wenn die Standortdienste eingeschaltet sind. Bitte den Standort aktivieren.");
                return;
            }
        }

        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        // Resolves as "unsupported" when there is no BluetoothManager or no adapter.
        if (adapter == null) {
            notReady(call, "unsupported", null);
            return;
        }
        if (!adapter.isEnabled()) {
            // Asks the user to turn Bluetooth on. bluetoothEnableResult receives the answer and
            // either creates the instance or resolves with "bluetoothOff".
            startActivityForResult(call, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), "bluetoothEnableResult");
            return;
        }
        createInstance(call);
    }

    @ActivityCallback
    private void bluetoothEnableResult(PluginCall call, ActivityResult result) {
        // Same as in permissionResult: without a saved call nothing can be resolved.
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            createInstance(call);
        } else {
            notReady(call, "bluetoothOff", null);
        }
    }

    private void createInstance(PluginCall call) {
        // Posted because epspm and created are only touched on the SDK thread. A repeated
        // initialize after success skips creation and just resolves ready true again.
        sdk.post(() -> {
            // Die Instanz wird nur einmal angelegt.
            if (!created) {
                // Ein Ladefehler des SDK wird als "error" gemeldet statt das Plugin abstürzen zu lassen.
                try {
                    if (epspm == null) {
                        // epspm is kept once obtained, so after a failed EPSPM_CreateInstance a
                        // later initialize only retries that call.
                        epspm = EpspmSdk.getInstance();
                    }
                } catch (Throwable t) {
                    notReady(call, "error", "Das Epson-SDK konnte nicht geladen werden: " + t);
                    return;
                }
                // On failure created stays false, so startScan and connect keep rejecting with
                // NOT_READY until an initialize succeeds.
                int ret = epspm.EPSPM_CreateInstance(getActivity());
                if (ret != OK) {
                    notReady(call, "error", "EPSPM_CreateInstance lieferte Code " + ret);
                    return;
                }
                created = true;
            }
            JSObject out = new JSObject();
            out.put("ready", true);
            call.resolve(out);
        });
    }

    // The web view reads ready, a reason ("unsupported", "permission", "bluetoothOff" or "error")
    // and, only for "error", a message.
    private void notReady(PluginCall call, String reason, @Nullable String message) {
        JSObject out = new JSObject();
        out.put("ready", false);
        out.put("reason", reason);
        if (message != null) out.put("message", message);
        call.resolve(out);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        sdk.post(() -> {
            if (!created) {
                call.reject("Bluetooth ist noch nicht bereit.", "NOT_READY");
                return;
            }
            // While a device is connected, no search starts, but the call still resolves.
            if (connectedId != null) {
                call.resolve();
                return;
            }
            // Stops any running search first, so a repeated startScan restarts the search instead
            // of starting a second one.
            stopScanInternal();
            int ret = epspm.EPSPM_StartSearchDevice(scanCallback);
            if (ret != OK) {
                call.reject("Die Gerätesuche konnte nicht gestartet werden (Code " + ret + ").", "SDK_ERROR");
                return;
            }
            scanning = true;
            call.resolve();
        });
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        sdk.post(() -> {
            stopScanInternal();
            call.resolve();
        });
    }

    // scanning is only true after a successful start, so epspm is always set when the SDK is
    // reached here. Calling this while idle does nothing.
    private void stopScanInternal() {
        if (scanning) {
            epspm.EPSPM_StopSearchDevice();
            scanning = false;
        }
    }

    // ---------------------------------------------------------------------
    // Verbindung

    @PluginMethod
    public void connect(PluginCall call) {
        // Parameters are read on the calling thread. A missing or empty id is rejected at once,
        // without posting anything.
        String id = call.getString("id");
        // Der M-Faktor wird mit der Verbindung übertragen.
        String mFactor = call.getString("mFactor", "M1");
        if (id == null || id.isEmpty()) {
            call.reject("Kein Gerät angegeben.", "SDK_ERROR");
            return;
        }
        sdk.post(() -> {
            if (!created) {
                call.reject("Bluetooth ist noch nicht bereit.", "NOT_READY");
                return;
            }
            // The factor is stored before the open is attempted, so it stays in effect even if
            // connecting fails. Unknown strings become 1.
            this.mFactor = parseMFactor(mFactor);
            // Ist bereits ein Gerät offen, wird es geschlossen.
            if (connectedId != null) {
                // If the same id is already open and its status is readable, the call resolves
                // with that status without reopening. If the status read fails, the code falls
                // through, closes the device and opens it again.
                if (connectedId.equals(id)) {
                    // Dasselbe Gerät ist schon verbunden: den aktuellen Status liefern.
                    EPSPMStatus status = readStatus();
                    if (status != null) {
                        call.resolve(statusToJs(status));
                        return;
                    }
                }
                closeConnection();
            }
            int ret = epspm.EPSPM_Open(getActivity(), id);
            if (ret != OK) {
                // Code 8 maps to the TIMEOUT error code and every other code to SDK_ERROR;
                // openErrorMessage supplies the text.
                call.reject(openErrorMessage(ret), ret == 8 ? "TIMEOUT" : "SDK_ERROR");
                return;
            }
            // connectedId is set before the callback is registered, so closeConnection in the
            // failure paths below also closes the device. Any running search is stopped once a
            // device is open.
            connectedId = id;
            stopScanInternal();

            int regRet = epspm.EPSPM_RegisterCallback(notifyCallback);
            if (regRet != OK) {
                closeConnection();
                call.reject("Die Ereignismeldungen des SD-10 konnten nicht aktiviert werden (Code " + regRet + ").", "SDK_ERROR");
                return;
            }
            callbackRegistered = true;

            // A status that cannot be read closes the connection again, so the web view never gets
            // a half-open device.
            EPSPMStatus status = readStatus();
            if (status == null) {
                closeConnection();
                call.reject("Der Status des SD-10 konnte nicht gelesen werden.", "SDK_ERROR");
                return;
            }

            // Einzelmessmodus setzen; ein Fehler hier wird nur protokolliert.
            int spotMode = epspm.EPSPM_SetColorMeasurementMode(spotSettings());
            if (spotMode != OK) {
                Log.w(TAG, "EPSPM_SetColorMeasurementMode nach dem Verbinden: " + spotMode);
            }

            // Resolves even when setting spot mode failed, because beginMeasurement sets the mode
            // again before every measurement.
            call.resolve(statusToJs(status));
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        sdk.post(() -> {
            closeConnection();
            call.resolve();
        });
    }

    // Each step is guarded by its own flag, so repeated calls do nothing. The operation is failed
    // last, so its call is rejected with NOT_CONNECTED after the device is closed; a button
    // measurement gets a measureError event instead.
    private void closeConnection() {
        if (connectedId != null) {
            epspm.EPSPM_Close();
            connectedId = null;
        }
        if (callbackRegistered) {
            epspm.EPSPM_UnregisterCallback();
            callbackRegistered = false;
        }
        if (operation != Operation.NONE) {
            failOperation("NOT_CONNECTED", "Die Verbindung zum SD-10 wurde getrennt.");
        }
    }

    /** Verständliche Fehlermeldungen zu den Rückgabecodes von EPSPM_Open. */
    private String openErrorMessage(int code) {
        // 7 is reported as a refusal and 8 as a timeout; every other code gets the generic text
        // with the number.
        if (code == 7) {
            return "Das SD-10 hat die Verbindung abgelehnt.";
        }
        if (code == 8) {
            return "Zeitüberschreitung beim Verbinden mit dem SD-10.";
        }
        return "Die Verbindung zum SD-10 ist fehlgeschlagen (Code " + code + ").";
    }

    // ---------------------------------------------------------------------
    // Status

    @PluginMethod
    public void getStatus(PluginCall call) {
        sdk.post(() -> {
            if (connectedId == null) {
                call.reject("Kein SD-10 verbunden.", "NOT_CONNECTED");
                return;
            }
            // Status reads are refused during an operation so they do not interleave with a
            // running measurement or calibration.
            if (operation != Operation.NONE) {
                call.reject("Das SD-10 ist beschäftigt.", "BUSY");
                return;
            }
            EPSPMStatus status = readStatus();
            if (status == null) {
                call.reject("Der Status des SD-10 konnte nicht gelesen werden.", "SDK_ERROR");
                return;
            }
            call.resolve(statusToJs(status));
        });
    }

    /** Übernimmt den M-Faktor, ohne die Verbindung zu berühren. */
    @PluginMethod
    public void setMFactor(PluginCall call) {
        // Only stores the factor. It takes effect the next time spotSettings builds a settings
        // object, which happens at the next measurement or after a calibration.
        String m = call.getString("mFactor", "M1");
        sdk.post(() -> {
            mFactor = parseMFactor(m);
            call.resolve();
        });
    }

    @Nullable
    private EPSPMStatus readStatus() {
        // Fills a fresh object. Any non-OK code is logged and returns null; callers turn null into
        // SDK_ERROR or just skip a status notification.
        EPSPMStatus status = new EPSPMStatus();
        int ret = epspm.EPSPM_GetStatus(status);
        if (ret != OK) {
            Log.w(TAG, "EPSPM_GetStatus: " + ret);
            return null;
        }
        return status;
    }

    private JSObject statusToJs(EPSPMStatus status) {
        JSObject out = new JSObject();
        // The boolean mappings here (calibrationStatus 0 means calibration required, shutterStatus
        // 1 means closed) are the same comparisons beginMeasurement and calibrate use. errorStatus
        // goes out as an unsigned decimal string.
        out.put("battery", status.buttery);
        out.put("charging", status.chargingStatus == 1);
        out.put("calibrationRequired", status.calibrationStatus == 0);
        out.put("shutterClosed", status.shutterStatus == 1);
        out.put("errorStatus", Long.toUnsignedString(status.errorStatus));
        return out;
    }

    // Anything other than exactly "M0" or "M2", including null or "m2", yields 1.
    private int parseMFactor(String m) {
        if ("M0".equals(m)) return 0;
        if ("M2".equals(m)) return 2;
        return 1;
    }

    // The inverse of parseMFactor; each measurement result reports the current factor under this
    // name.
    private String mFactorName() {
        if (mFactor == 0) return "M0";
        if (mFactor == 2) return "M2";
        return "M1";
    }

    /** Einstellungen für die Einzelmessung; werden vor jeder Messung und nach
     *  dem Kalibrieren gesetzt. */
    private EPSPMColorMeasurementSettings spotSettings() {
        // Builds a new object on every call and copies the current mFactor into it, so a changed
        // factor applies from the next mode change on.
        EPSPMColorMeasurementSettings settings = new EPSPMColorMeasurementSettings();
        settings.measurementMethod = 1;
        settings.saveResult = 0;
        settings.mFactor = mFactor;
        settings.lightSource = 0;
        settings.viewingAngle = 2;
        return settings;
    }

    // ---------------------------------------------------------------------
    // Geräteereignisse

    private void onDeviceEvent(int event) {
        // Events that arrive after a disconnect are dropped. Events that do not match the running
        // operation are also ignored, such as a completion event while idle.
        if (connectedId == null) return;
        if (event == 193) {
            // Messung abgeschlossen
            if (operation == Operation.MEASURE) finishMeasurement();
        } else if (event == 194) {
            // Messung per Knopf am Gerät
            if (operation == Operation.NONE) {
                // A button press while idle first emits measuring, then starts a measurement with
                // no call, so any failure reaches the web view as measureError. Presses during an
                // operation are ignored.
                notifyListeners("measuring", new JSObject());
                beginMeasurement(null, "button");
            }
        } else if (event == 195) {
            // Kalibrierung abgeschlossen
            if (operation == Operation.CALIBRATE) finishCalibration(false);
        } else if (event == 196) {
            // Statusänderung
            if (operation == Operation.NONE) {
                // Status pushes are suppressed during an operation; both finish paths send a
                // status event themselves.
                EPSPMStatus status = readStatus();
                if (status != null) notifyListeners("status", statusToJs(status));
            }
        } else if (event == 160) {
            // Verbindung vom Gerät getrennt
            closeConnection();
            // closeConnection runs first, so a pending operation is failed before listeners hear
            // about the disconnect.
            notifyListeners("disconnected", new JSObject());
        } else if (event == 254) {
            Log.w(TAG, "SD-10 meldet NG (Befehl nicht unterstützt oder Parameter außerhalb des Bereichs)");
        }
    }

    // ---------------------------------------------------------------------
    // Messung

    @PluginMethod
    public void measure(PluginCall call) {
        // The call stays open until finishMeasurement resolves it or failOperation rejects it;
        // start-up failures reject it directly.
        sdk.post(() -> beginMeasurement(call, "app"));
    }

    // Before an operation exists, a failure goes to the caller if there is one; otherwise, on the
    // button path, it goes to measureError listeners.
    private void rejectStart(@Nullable PluginCall call, String code, String message) {
        if (call != null) {
            call.reject(message, code);
            return;
        }
        JSObject out = new JSObject();
        out.put("code", code);
        out.put("message", message);
        notifyListeners("measureError", out);
    }

    // Checks run in this order: connected, idle, status readable, calibration done, shutter not
    // closed, mode set. Any failure leaves operation at NONE, so nothing has to be undone.
    private void beginMeasurement(@Nullable PluginCall within, String source) {
        if (connectedId == null) {
            rejectStart(within, "NOT_CONNECTED", "Kein SD-10 verbunden.");
            return;
        }
        if (operation != Operation.NONE) {
            rejectStart(within, "BUSY", "Das SD-10 ist beschäftigt.");
            return;
        }
        EPSPMStatus status = readStatus();
        if (status == null) {
            rejectStart(within, "SDK_ERROR", "Der Status des SD-10 konnte nicht gelesen werden.");
            return;
        }
        if (status.calibrationStatus == 0) {
            rejectStart(within, "CALIBRATION_REQUIRED", "Das SD-10 muss kalibriert werden.");
            return;
        }
        if (status.shutterStatus == 1) {
            rejectStart(within, "SHUTTER_CLOSED", "Der Verschluss des SD-10 ist geschlossen.");
            return;
        }
        int modeRet = epspm.EPSPM_SetColorMeasurementMode(spotSettings());
        if (modeRet != OK) {
            rejectStart(within, "SDK_ERROR", "Der Messmodus konnte nicht gesetzt werden (Code " + modeRet + ").");
            return;
        }
        // State is set before the delayed trigger, so a second measure or calibrate during the
        // settle delay gets BUSY.
        operation = Operation.MEASURE;
        operationCall = within;
        operationSource = source;
        // clearOperation increments the token, so a delayed task from an ended operation sees a
        // different value. Example: a measurement holds token 5 and finishes after 2 s, which
        // makes the token 6; the next measurement takes 7; the first one's 8 s watchdog compares 5
        // with 7 and does nothing.
        final int token = ++operationToken;

        sdk.postDelayed(() -> {
            if (operation != Operation.MEASURE || token != operationToken) return;
            // Runs only if the operation survived the settle delay, for example if no disconnect
            // failed it.
            int ret = epspm.EPSPM_ExecuteColorMeasurement();
            if (ret != OK) {
                failOperation("SDK_ERROR", "Die Messung konnte nicht gestartet werden (Code " + ret + ").");
                return;
            }
            // The watchdog starts only after the trigger succeeded. If no completion event ends
            // the measurement within 8000 ms, it fails with TIMEOUT.
            sdk.postDelayed(() -> {
                if (operation == Operation.MEASURE && token == operationToken) {
                    failOperation("TIMEOUT", "Das SD-10 hat die Messung nicht abgeschlossen.");
                }
            }, MEASURE_TIMEOUT_MS);
        }, MODE_SETTLE_MS);
    }

    private void finishMeasurement() {
        // A non-zero device error fails the measurement even if a result is cached. An unreadable
        // status does not block the result; it only skips the final status event.
        EPSPMStatus status = readStatus();
        if (status != null && status.errorStatus != 0) {
            failOperation("DEVICE_ERROR",
                "Das SD-10 meldet einen Fehler (Code " + Long.toUnsignedString(status.errorStatus)
                    + "). Bitte die Anzeige am Gerät beachten.");
            return;
        }
        EPSPMColorMeasurementResults data = new EPSPMColorMeasurementResults();
        // Only the first cached result is used, and it must have gettingResult 1 and a spectrum.
        // When ret was OK but the content is missing, the message shows code 0.
        int ret = epspm.EPSPM_GetColorMeasurementResultFromCache(data);
        EPSPMColorMeasurementResult cached = null;
        if (ret == OK && data.results != null && data.results.length > 0) {
            cached = data.results[0];
        }
        if (cached == null || cached.gettingResult != 1 || cached.result == null) {
            failOperation("SDK_ERROR", "Das Messergebnis konnte nicht abgerufen werden (Code " + ret + ").");
            return;
        }

        // Spektrum über das SDK in Lab umrechnen.
        double[] plab = new double[3];
        // The converted L, a and b values are written into plab; on a non-OK code nothing from
        // plab is used.
        int colorRet = epspm.EPSPM_ConvertSpectrumToLab(
            1,
            cached.result,
            0,
            cached.lowerValue,
            cached.upperValue,
            2,
            plab);
        if (colorRet != OK) {
            failOperation("SDK_ERROR", "Das Spektrum konnte nicht in Lab umgerechnet werden (Code " + colorRet + ").");
            return;
        }

        JSObject result = new JSObject();
        // JSONException entsteht bei nicht endlichen Gleitkommazahlen.
        try {
            JSArray labArray = new JSArray();
            for (int i = 0; i < 3; i++) {
                labArray.put(plab[i]);
            }
            JSArray spectrumArray = new JSArray();
            // The spectrum is copied in SDK order; its wavelength range is sent separately as
            // wavelengthMin and wavelengthMax.
            for (double value : cached.result) {
                spectrumArray.put(value);
            }
            result.put("lab", labArray);
            result.put("spectrum", spectrumArray);
        } catch (JSONException e) {
            failOperation("SDK_ERROR", "Das Messergebnis enthält ungültige Zahlenwerte.");
            return;
        }
        result.put("wavelengthMin", cached.lowerValue);
        result.put("wavelengthMax", cached.upperValue);
        result.put("mFactor", mFactorName());
        result.put("source", operationSource);

        // The operation is cleared before the result is delivered, so the plugin is already idle
        // when the web view reacts to it.
        PluginCall within = operationCall;
        clearOperation();
        if (within != null) {
            within.resolve(result);
        } else {
            notifyListeners("measurement", result);
        }
        // After every successful measurement with a readable status, listeners also get a status
        // event.
        if (status != null) {
            notifyListeners("status", statusToJs(status));
        }
    }

    // ---------------------------------------------------------------------
    // Kalibrierung

    @PluginMethod
    public void calibrate(PluginCall call) {
        // Boolean.TRUE.equals treats a null or missing value as false. The value is read before
        // posting.
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        sdk.post(() -> {
            if (connectedId == null) {
                call.reject("Kein SD-10 verbunden.", "NOT_CONNECTED");
                return;
            }
            if (operation != Operation.NONE) {
                call.reject("Das SD-10 ist beschäftigt.", "BUSY");
                return;
            }
            EPSPMStatus status = readStatus();
            if (status == null) {
                call.reject("Der Status des SD-10 konnte nicht gelesen werden.", "SDK_ERROR");
                return;
            }
            // Without force, calibration requires shutterStatus not 0, while measurement rejects
            // shutterStatus 1; any other value passes both checks.
            if (!force && status.shutterStatus == 0) {
                call.reject("Der Verschluss des SD-10 ist geöffnet.", "SHUTTER_OPEN");
                return;
            }
            EPSPMColorMeasurementSettings calibrationSettings = new EPSPMColorMeasurementSettings();
            // The calibration settings object only sets measurementMethod; every other field keeps
            // the value a new settings object starts with.
            calibrationSettings.measurementMethod = 6;
            int modeRet = epspm.EPSPM_SetColorMeasurementMode(calibrationSettings);
            if (modeRet != OK) {
                call.reject("Der Kalibriermodus konnte nicht gesetzt werden (Code " + modeRet + ").", "SDK_ERROR");
                return;
            }
            // Saved for finishCalibration, which needs it to judge a run that ended by timeout.
            calibrationNeededBefore = status.calibrationStatus == 0;
            operation = Operation.CALIBRATE;
            operationCall = call;
            operationSource = "app";
            final int token = ++operationToken;
            sdk.postDelayed(() -> {
                if (operation != Operation.CALIBRATE || token != operationToken) return;
                int ret = epspm.EPSPM_ExecuteCalibration();
                if (ret != OK) {
                    // Spot settings are put back before failing, so the device is not left in
                    // calibration mode after the trigger fails.
                    restoreSpotMode();
                    failOperation("SDK_ERROR", "Die Kalibrierung konnte nicht gestartet werden (Code " + ret + ").");
                    return;
                }
                // Unlike the measurement watchdog, this one does not fail outright; it lets
                // finishCalibration decide from the device status.
                sdk.postDelayed(() -> {
                    if (operation == Operation.CALIBRATE && token == operationToken) {
                        finishCalibration(true);
                    }
                }, CALIBRATION_TIMEOUT_MS);
            }, MODE_SETTLE_MS);
        });
    }

    // Only logs a failure; callers carry on either way.
    private void restoreSpotMode() {
        int ret = epspm.EPSPM_SetColorMeasurementMode(spotSettings());
        if (ret != OK) {
            Log.w(TAG, "EPSPM_SetColorMeasurementMode (zurück zur Einzelmessung): " + ret);
        }
    }

    // watchdog is false when the completion event arrives and true when the timer runs out.
    // Example: the device needed calibration, the event never came, and after 15 s
    // calibrationStatus is 1, so the run counts as a success. A forced run on a device that was
    // already calibrated cannot be judged this way and ends with TIMEOUT.
    private void finishCalibration(boolean watchdog) {
        EPSPMStatus status = readStatus();
        if (status == null) {
            failOperation("SDK_ERROR", "Der Status des SD-10 konnte nach der Kalibrierung nicht gelesen werden.");
            return;
        }
        if (status.errorStatus != 0) {
            failOperation("DEVICE_ERROR",
                "Das SD-10 meldet einen Fehler (Code " + Long.toUnsignedString(status.errorStatus)
                    + "). Bitte die Anzeige am Gerät beachten.");
            return;
        }
        // Spot mode is restored before the result is judged, so both success and the failures
        // below leave spot settings in place.
        restoreSpotMode();
        boolean calibrated = status.calibrationStatus != 0;
        // Ohne Abschlussmeldung gilt der Lauf nur als gelungen, wenn das Gerät
        // vorher eine Kalibrierung verlangte und jetzt als kalibriert gilt.
        if (watchdog && (!calibrationNeededBefore || !calibrated)) {
            failOperation("TIMEOUT", "Das SD-10 hat den Abschluss der Kalibrierung nicht gemeldet.");
            return;
        }
        if (!calibrated) {
            failOperation("DEVICE_ERROR", "Die Kalibrierung war nicht erfolgreich. Bitte prüfen, ob der Verschluss geschlossen ist, und wiederholen.");
            return;
        }
        // A status event is sent in addition to resolving the call, so other listeners also see
        // the new calibration state.
        PluginCall within = operationCall;
        clearOperation();
        JSObject statusJs = statusToJs(status);
        if (within != null) {
            within.resolve(statusJs);
        }
        notifyListeners("status", statusJs);
    }

    // ---------------------------------------------------------------------

    private void clearOperation() {
        // The token increment makes every delayed task still queued for the ended operation return
        // without effect.
        operation = Operation.NONE;
        operationCall = null;
        operationSource = "app";
        operationToken++;
    }

    // The operation and call are captured before clearing. Without a call, only a measurement
    // emits measureError; any other operation ends silently.
    private void failOperation(String code, String message) {
        Operation previous = operation;
        PluginCall within = operationCall;
        clearOperation();
        if (within != null) {
            within.reject(message, code);
        } else if (previous == Operation.MEASURE) {
            JSObject out = new JSObject();
            out.put("code", code);
            out.put("message", message);
            notifyListeners("measureError", out);
        }
    }
}
