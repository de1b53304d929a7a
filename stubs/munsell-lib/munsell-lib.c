/*
 * Stand-in for the vendor's native library munsell-lib (libmunsell-lib.so), which cannot be had
 * here: only the natives this program calls (EpspmSdk's, BluetoothDriver's startDiscoveryCallback
 * and notificationCallback), doing their work over the project's own BLE driver, BluetoothDriver.
 * The spectrometer at the other end is the SD-10 stand-in (stubs/sd10).
 *
 * Scanning: StartSearchDevice starts BluetoothDriver's scan; every device it reports through
 * startDiscoveryCallback is kept and passed on to EpspmSdk.scanCallbackFindDevice(name, MAC
 * address). Open takes such a MAC address as its id.
 *
 * Commands and answers, this stand-in's own short format. Each exchange switches the driver to
 * notification mode 1, writes the command, reads an answer of the command's fixed length and
 * switches back to mode 0; device events that came meanwhile stand around the answer in the
 * buffer and are passed on. Every answer starts with the command byte and a status byte (0 = OK):
 *   'O' + 16-byte application id         -> 'O' st                                       (open)
 *   'S'                                  -> 'S' st shutter(1 closed) calibrated(0 = calibration
 *                                           required) battery% charging deviceStatus error(4, BE)
 *   'M' method mFactor light viewAngle   -> 'M' st        (method 1 spot, 6 calibration)
 *   'E'                                  -> 'E' st        (measures; event 193 when done)
 *   'C'                                  -> 'C' st        (calibrates; event 195 when done)
 *   'R'                                  -> 'R' st mFactor + 31 reflectances 400..700 nm in
 *                                           10 nm steps, each 2 bytes BE in 1/10000
 * Device events are single notification bytes in mode 0: 193 measured, 194 button, 195
 * calibrated, 196 status changed, 254 command refused; 160 (0xa0) comes from BluetoothWork when
 * the link drops. While a callback is registered they go to EpspmSdk.notifyCallbackDeviceEvent.
 *
 * Return codes: 0 OK, 1 no instance, 2 cannot compute / bad argument, 3 no device open, 4 unknown
 * device id, 5 communication failed, 6 the device refused the command, 7 the device refused the
 * open, 8 the device did not answer the open in time.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define MAX_DEVICES 32

static jclass c_sdk, c_driver;
static jmethodID m_find, m_event, m_getInstance, m_scan, m_stopScan, m_initDevice, m_write, m_read,
    m_getData, m_mode, m_closeDevice, m_closeInstance, m_mac, m_name, m_resultsInit;
static jfieldID f_shutter, f_calibration, f_error, f_battery, f_deviceStatus, f_charging, f_results,
    f_gettingResult, f_mFactor, f_lightSource, f_viewAngle, f_spectrum, f_upper, f_lower;

static jobject g_sdk;    /* EpspmSdk */
static jobject g_driver; /* BluetoothDriver */
static jobject g_device; /* the open BluetoothScannedDevice */
static volatile int g_callback;
static int g_mFactor, g_lightSource, g_viewAngle;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct { char mac[32]; jobject device; } g_seen[MAX_DEVICES];
static int g_nseen;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) return NULL;
    jclass global = (jclass)(*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

#define DEV "Lcom/epson/munselllib/ble/BluetoothScannedDevice;"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass dev, status, results, result;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    if (!(c_sdk = global_class(env, "com/epson/epspmsdk/EpspmSdk"))
        || !(c_driver = global_class(env, "com/epson/munselllib/ble/BluetoothDriver"))
        || !(dev = global_class(env, "com/epson/munselllib/ble/BluetoothScannedDevice"))
        || !(status = global_class(env, "com/epson/epspmsdk/data/EPSPMStatus"))
        || !(results = global_class(env, "com/epson/epspmsdk/data/EPSPMColorMeasurementResults"))
        || !(result = global_class(env, "com/epson/epspmsdk/data/EPSPMColorMeasurementResult")))
        return JNI_ERR;
    m_find = (*env)->GetMethodID(env, c_sdk, "scanCallbackFindDevice", "(Ljava/lang/String;Ljava/lang/String;)V");
    m_event = (*env)->GetMethodID(env, c_sdk, "notifyCallbackDeviceEvent", "(I)V");
    m_getInstance = (*env)->GetStaticMethodID(env, c_driver, "getInstance",
        "(Landroid/content/Context;)Lcom/epson/munselllib/ble/BluetoothDriver;");
    m_scan = (*env)->GetMethodID(env, c_driver, "scanBluetoothDevice", "()I");
    m_stopScan = (*env)->GetMethodID(env, c_driver, "stopScanBluetoothDevice", "()V");
    m_initDevice = (*env)->GetMethodID(env, c_driver, "initBluetoothDevice", "(" DEV ")I");
    m_write = (*env)->GetMethodID(env, c_driver, "writeBluetoothDevice", "(" DEV "[BI)I");
    m_read = (*env)->GetMethodID(env, c_driver, "readNotificationData", "(" DEV "II)I");
    m_getData = (*env)->GetMethodID(env, c_driver, "getNotificationData", "(I)[B");
    m_mode = (*env)->GetMethodID(env, c_driver, "setEventNotificationMode", "(I)V");
    m_closeDevice = (*env)->GetMethodID(env, c_driver, "closeBluetoothDevice", "()V");
    m_closeInstance = (*env)->GetMethodID(env, c_driver, "closeInstance", "()V");
    m_mac = (*env)->GetMethodID(env, dev, "getMacAddress", "()Ljava/lang/String;");
    m_name = (*env)->GetMethodID(env, dev, "getDeviceName", "()Ljava/lang/String;");
    m_resultsInit = (*env)->GetMethodID(env, results, "init", "(I)V");
    f_shutter = (*env)->GetFieldID(env, status, "shutterStatus", "I");
    f_calibration = (*env)->GetFieldID(env, status, "calibrationStatus", "I");
    f_error = (*env)->GetFieldID(env, status, "errorStatus", "J");
    f_battery = (*env)->GetFieldID(env, status, "buttery", "I");
    f_deviceStatus = (*env)->GetFieldID(env, status, "deviceStatus", "I");
    f_charging = (*env)->GetFieldID(env, status, "chargingStatus", "I");
    f_results = (*env)->GetFieldID(env, results, "results", "[Lcom/epson/epspmsdk/data/EPSPMColorMeasurementResult;");
    f_gettingResult = (*env)->GetFieldID(env, result, "gettingResult", "I");
    f_mFactor = (*env)->GetFieldID(env, result, "mFactor", "I");
    f_lightSource = (*env)->GetFieldID(env, result, "lightSource", "I");
    f_viewAngle = (*env)->GetFieldID(env, result, "viewAngle", "I");
    f_spectrum = (*env)->GetFieldID(env, result, "result", "[D");
    f_upper = (*env)->GetFieldID(env, result, "upperValue", "I");
    f_lower = (*env)->GetFieldID(env, result, "lowerValue", "I");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* A Java exception from the driver (its task threads) counts as a failed step. */
static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static void event(JNIEnv *env, unsigned char b) {
    if (g_callback && g_sdk != NULL) (*env)->CallVoidMethod(env, g_sdk, m_event, (jint)b);
}

/* Takes n buffered notification bytes; 0 when fewer are there. */
static int take(JNIEnv *env, unsigned char *out, int n) {
    jbyteArray got = (jbyteArray)(*env)->CallObjectMethod(env, g_driver, m_getData, n);
    int ok = !failed(env) && got != NULL && (*env)->GetArrayLength(env, got) == n;
    if (ok) (*env)->GetByteArrayRegion(env, got, 0, n, (jbyte *)out);
    if (got != NULL) (*env)->DeleteLocalRef(env, got);
    return ok;
}

/* One command/answer exchange with the open device; returns 0, 3 (none open), 5 (no answer) or
 * 6 (the answer's status is not 0). */
static int exchange(JNIEnv *env, const unsigned char *cmd, int len, unsigned char *answer, int answerLen) {
    jbyteArray arr;
    unsigned char b;
    int rc, ok;
    if (g_device == NULL) return 3;
    (*env)->CallVoidMethod(env, g_driver, m_mode, 1);
    arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)cmd);
    rc = (*env)->CallIntMethod(env, g_driver, m_write, g_device, arr, 3);
    (*env)->DeleteLocalRef(env, arr);
    if (failed(env)) rc = 5;
    /* 0: exactly the answer is buffered; 3: more, device events that came meanwhile among them */
    if (rc == 0) rc = (*env)->CallIntMethod(env, g_driver, m_read, g_device, answerLen, 3);
    if (failed(env)) rc = 5;
    if (rc == 0 || rc == 3) {
        while ((ok = take(env, &b, 1)) && b != cmd[0]) event(env, b);
        rc = ok && take(env, answer + 1, answerLen - 1) ? 0 : 5;
        answer[0] = cmd[0];
        while (take(env, &b, 1)) event(env, b);
    }
    (*env)->CallVoidMethod(env, g_driver, m_mode, 0);
    if (rc != 0) return 5;
    return answer[1] == 0 ? 0 : 6;
}

static int command(JNIEnv *env, unsigned char op) {
    unsigned char answer[2];
    return exchange(env, &op, 1, answer, 2);
}

/* ------------------------------------------------------------------ EpspmSdk */

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_CreateInstance(JNIEnv *env, jobject self, jobject context) {
    jobject driver = (*env)->CallStaticObjectMethod(env, c_driver, m_getInstance, context);
    if (failed(env) || driver == NULL) return 1;
    if (g_driver == NULL) g_driver = (*env)->NewGlobalRef(env, driver);
    if (g_sdk == NULL) g_sdk = (*env)->NewGlobalRef(env, self);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_Close(JNIEnv *env, jobject self) {
    (void)self;
    if (g_device == NULL) return 3;
    (*env)->CallVoidMethod(env, g_driver, m_closeDevice);
    failed(env);
    (*env)->DeleteGlobalRef(env, g_device);
    g_device = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_DeleteInstance(JNIEnv *env, jobject self) {
    if (g_driver == NULL) return 1;
    Java_com_epson_epspmsdk_EpspmSdk_Close(env, self);
    (*env)->CallVoidMethod(env, g_driver, m_closeInstance);
    failed(env);
    g_callback = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_StartSearchDevice(JNIEnv *env, jobject self) {
    jint rc;
    (void)self;
    if (g_driver == NULL) return 1;
    rc = (*env)->CallIntMethod(env, g_driver, m_scan);
    return failed(env) ? 5 : rc;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_StopSearchDevice(JNIEnv *env, jobject self) {
    (void)self;
    if (g_driver == NULL) return 1;
    (*env)->CallVoidMethod(env, g_driver, m_stopScan);
    return failed(env) ? 5 : 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_Open(JNIEnv *env, jobject self, jstring path, jbyteArray appId) {
    unsigned char cmd[17] = {'O'}, answer[2];
    const char *id;
    jobject device = NULL;
    int i, rc;
    if (g_driver == NULL) return 1;
    if (path == NULL || appId == NULL || (*env)->GetArrayLength(env, appId) != 16) return 2;
    if (g_device != NULL) Java_com_epson_epspmsdk_EpspmSdk_Close(env, self);
    id = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_nseen; i++) {
        if (strcmp(g_seen[i].mac, id) == 0) device = (*env)->NewGlobalRef(env, g_seen[i].device);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, id);
    if (device == NULL) return 4;
    rc = (*env)->CallIntMethod(env, g_driver, m_initDevice, device);
    if (failed(env) || rc != 0) {
        (*env)->DeleteGlobalRef(env, device);
        return 8;
    }
    g_device = device;
    (*env)->GetByteArrayRegion(env, appId, 0, 16, (jbyte *)cmd + 1);
    rc = exchange(env, cmd, 17, answer, 2);
    if (rc != 0) {
        Java_com_epson_epspmsdk_EpspmSdk_Close(env, self);
        return rc == 6 ? 7 : 8;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_RegisterCallback(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    if (g_driver == NULL) return 1;
    g_callback = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_UnregisterCallback(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    g_callback = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_GetStatus(JNIEnv *env, jobject self, jobject status) {
    unsigned char cmd = 'S', a[11];
    int rc;
    (void)self;
    if (status == NULL) return 2;
    rc = exchange(env, &cmd, 1, a, 11);
    if (rc != 0) return rc;
    (*env)->SetIntField(env, status, f_shutter, a[2]);
    (*env)->SetIntField(env, status, f_calibration, a[3]);
    (*env)->SetIntField(env, status, f_battery, a[4]);
    (*env)->SetIntField(env, status, f_charging, a[5]);
    (*env)->SetIntField(env, status, f_deviceStatus, a[6]);
    (*env)->SetLongField(env, status, f_error,
        (jlong)(((unsigned long)a[7] << 24) | ((unsigned long)a[8] << 16) | ((unsigned long)a[9] << 8) | a[10]));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_SetColorMeasurementMode(JNIEnv *env, jobject self,
        jint method, jint saveResult, jint mFactor, jint lightSource, jint viewingAngle, jint colorDiffFormula,
        jdouble colorDiffThreshold, jint groupNo, jint patchNum, jint startPatchNo, jint patchBorder,
        jdoubleArray labs, jint lineNo) {
    unsigned char cmd[5] = {'M', (unsigned char)method, (unsigned char)mFactor, (unsigned char)lightSource,
        (unsigned char)viewingAngle}, answer[2];
    int rc;
    (void)self; (void)saveResult; (void)colorDiffFormula; (void)colorDiffThreshold; (void)groupNo;
    (void)patchNum; (void)startPatchNo; (void)patchBorder; (void)labs; (void)lineNo;
    rc = exchange(env, cmd, 5, answer, 2);
    if (rc != 0) return rc;
    g_mFactor = mFactor;
    g_lightSource = lightSource;
    g_viewAngle = viewingAngle;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_ExecuteColorMeasurement(JNIEnv *env, jobject self) {
    (void)self;
    return command(env, 'E');
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_ExecuteCalibration(JNIEnv *env, jobject self) {
    (void)self;
    return command(env, 'C');
}

JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_GetColorMeasurementResultFromCache(JNIEnv *env, jobject self,
        jobject results) {
    unsigned char cmd = 'R', a[3 + 62];
    jdouble spectrum[31];
    jobjectArray list;
    jobject result;
    jdoubleArray values;
    int i, rc;
    (void)self;
    if (results == NULL) return 2;
    rc = exchange(env, &cmd, 1, a, sizeof a);
    if (rc != 0) return rc;
    (*env)->CallVoidMethod(env, results, m_resultsInit, 1);
    if (failed(env)) return 2;
    list = (jobjectArray)(*env)->GetObjectField(env, results, f_results);
    result = (*env)->GetObjectArrayElement(env, list, 0);
    values = (jdoubleArray)(*env)->GetObjectField(env, result, f_spectrum);
    for (i = 0; i < 31; i++) spectrum[i] = ((a[3 + 2 * i] << 8) | a[4 + 2 * i]) / 10000.0;
    (*env)->SetDoubleArrayRegion(env, values, 0, 31, spectrum);
    (*env)->SetIntField(env, result, f_gettingResult, 1);
    (*env)->SetIntField(env, result, f_mFactor, a[2]);
    (*env)->SetIntField(env, result, f_lightSource, g_lightSource);
    (*env)->SetIntField(env, result, f_viewAngle, g_viewAngle);
    (*env)->SetIntField(env, result, f_lower, 400);
    (*env)->SetIntField(env, result, f_upper, 700);
    return 0;
}

/* CIE 1931 2-degree colour matching functions and CIE D50's relative spectral power, 400..700 nm
 * in 10 nm steps (values as Debian's colord-data ships them). */
static const double CMF_X[31] = {0.01431, 0.04351, 0.13438, 0.2839, 0.34828, 0.3362, 0.2908, 0.19536, 0.09564,
    0.03201, 0.0049, 0.0093, 0.06327, 0.1655, 0.2904, 0.4334499, 0.5945, 0.7621, 0.9163, 1.0263, 1.0622, 1.0026,
    0.8544499, 0.6424, 0.4479, 0.2835, 0.1649, 0.0874, 0.04677, 0.0227, 0.01135916};
static const double CMF_Y[31] = {0.000396, 0.00121, 0.004, 0.0116, 0.023, 0.038, 0.06, 0.09098, 0.13902, 0.20802,
    0.323, 0.503, 0.71, 0.862, 0.954, 0.9949501, 0.995, 0.952, 0.87, 0.757, 0.631, 0.503, 0.381, 0.265, 0.175,
    0.107, 0.061, 0.032, 0.017, 0.00821, 0.004102};
static const double CMF_Z[31] = {0.06785001, 0.2074, 0.6456, 1.3856, 1.74706, 1.77211, 1.6692, 1.28764, 0.8129501,
    0.46518, 0.272, 0.1582, 0.07824999, 0.04216, 0.0203, 0.008749999, 0.0039, 0.0021, 0.001650001, 0.0011, 0.0008,
    0.00034, 0.00019, 0.00004999999, 0.00002, 0, 0, 0, 0, 0, 0};
static const double D50[31] = {0.493, 0.565, 0.6, 0.578, 0.748, 0.872, 0.906, 0.914, 0.952, 0.92, 0.957, 0.966,
    0.971, 1.021, 1.008, 1.023, 1.0, 0.977, 0.989, 0.935, 0.977, 0.993, 0.99, 0.957, 0.988, 0.957, 0.982, 1.03,
    0.991, 0.874, 0.916};

static double lab_f(double t) {
    return t > 216.0 / 24389.0 ? cbrt(t) : (24389.0 / 27.0 * t + 16.0) / 116.0;
}

/* Reflectance (0..1) from startWavelength to endWavelength in 10 nm steps -> L*, a*, b* under
 * illuminant 0 (D50), normalised to the illuminant's white over the same range. */
JNIEXPORT jint JNICALL Java_com_epson_epspmsdk_EpspmSdk_ConvertSpectrumToLab(JNIEnv *env, jobject self,
        jint measureMode, jdoubleArray spectrum, jint illuminant, jint start, jint end, jint material,
        jdoubleArray lab) {
    double r[31], x = 0, y = 0, z = 0, xn = 0, yn = 0, zn = 0, fx, fy, fz, out[3];
    int i, n, first;
    (void)self; (void)measureMode; (void)material;
    if (illuminant != 0 || spectrum == NULL || lab == NULL || start < 400 || end > 700 || start >= end
        || start % 10 != 0 || end % 10 != 0) return 2;
    n = (end - start) / 10 + 1;
    first = (start - 400) / 10;
    if ((*env)->GetArrayLength(env, spectrum) < n || (*env)->GetArrayLength(env, lab) < 3) return 2;
    (*env)->GetDoubleArrayRegion(env, spectrum, 0, n, r);
    for (i = 0; i < n; i++) {
        double s = D50[first + i];
        x += r[i] * s * CMF_X[first + i];
        y += r[i] * s * CMF_Y[first + i];
        z += r[i] * s * CMF_Z[first + i];
        xn += s * CMF_X[first + i];
        yn += s * CMF_Y[first + i];
        zn += s * CMF_Z[first + i];
    }
    fx = lab_f(x / xn);
    fy = lab_f(y / yn);
    fz = lab_f(z / zn);
    out[0] = 116.0 * fy - 16.0;
    out[1] = 500.0 * (fx - fy);
    out[2] = 200.0 * (fy - fz);
    (*env)->SetDoubleArrayRegion(env, lab, 0, 3, out);
    return 0;
}

/* ------------------------------------------------------------------ BluetoothDriver */

JNIEXPORT void JNICALL Java_com_epson_munselllib_ble_BluetoothDriver_startDiscoveryCallback(JNIEnv *env, jobject self,
        jobject device) {
    jstring mac, name;
    const char *chars;
    int i;
    (void)self;
    mac = (jstring)(*env)->CallObjectMethod(env, device, m_mac);
    name = (jstring)(*env)->CallObjectMethod(env, device, m_name);
    if (failed(env) || mac == NULL) return;
    chars = (*env)->GetStringUTFChars(env, mac, NULL);
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_nseen && strcmp(g_seen[i].mac, chars) != 0; i++) {
    }
    if (i < MAX_DEVICES) {
        if (i == g_nseen) g_nseen++;
        else (*env)->DeleteGlobalRef(env, g_seen[i].device);
        strncpy(g_seen[i].mac, chars, sizeof g_seen[i].mac - 1);
        g_seen[i].device = (*env)->NewGlobalRef(env, device);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, mac, chars);
    if (g_sdk != NULL) (*env)->CallVoidMethod(env, g_sdk, m_find, name, mac);
}

JNIEXPORT void JNICALL Java_com_epson_munselllib_ble_BluetoothDriver_notificationCallback(JNIEnv *env, jobject self,
        jbyte parameter) {
    (void)self;
    event(env, (unsigned char)parameter);
}
