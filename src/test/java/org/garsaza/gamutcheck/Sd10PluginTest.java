package org.garsaza.gamutcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.garsaza.gamutcheck.start.Phone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class Sd10PluginTest {
    /** L*a*b* (D50, 2°) of this sample as Argyll's spec2cie computes it: 49.99, 63.86, 40.03. */
    private static final double[] RED = {
        0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05, 0.05,
        0.1, 0.25, 0.45, 0.6, 0.7, 0.75, 0.75, 0.75, 0.75, 0.75, 0.75, 0.75, 0.75,
    };

    private Phone phone;
    private Web web;

    @After
    public void stop() {
        if (phone != null) phone.close();
    }

    private void start(boolean bluetoothOn, boolean permissionsGranted) {
        phone = Phone.start(bluetoothOn, permissionsGranted);
        web = new Web(phone);
    }

    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** Starts a ready phone, initializes and scans until the SD-10 is found; returns the deviceFound listener. */
    private String scan() throws Exception {
        start(true, true);
        assertTrue(data(web.call("Sd10", "initialize", "{}")).getBoolean("ready"));
        String found = web.listen("Sd10", "deviceFound");
        data(web.call("Sd10", "startScan", "{}"));
        web.awaitEvent(found, 1);
        return found;
    }

    private JSONObject connect(String mFactor) throws Exception {
        scan();
        return data(web.call("Sd10", "connect", "{\"id\":\"" + Phone.SD10_ADDRESS + "\",\"mFactor\":\"" + mFactor + "\"}"));
    }

    private void calibrate() throws Exception {
        phone.sd10.setShutterClosed(true);
        assertFalse(data(web.call("Sd10", "calibrate", "{}")).getBoolean("calibrationRequired"));
        phone.sd10.setShutterClosed(false);
    }

    @Test
    public void initializeIsReadyOnAReadyPhone() throws Exception {
        start(true, true);
        JSONObject ready = data(web.call("Sd10", "initialize", "{}"));
        assertTrue(ready.getBoolean("ready"));
        assertFalse(ready.has("reason"));
    }

    @Test
    public void initializeAsksForBluetoothAndTellsWhyItIsNotReady() throws Exception {
        start(false, true);
        String call = web.post("Sd10", "initialize", "{}");
        phone.awaitAnswer(call, 5_000);
        assertTrue("Bluetooth enable requested", phone.promptPending());
        phone.answerPrompt(false);
        JSONObject off = data(phone.awaitAnswer(call, 5_000));
        assertFalse(off.getBoolean("ready"));
        assertEquals("bluetoothOff", off.getString("reason"));
        phone.close();

        start(true, false);
        call = web.post("Sd10", "initialize", "{}");
        phone.awaitAnswer(call, 5_000);
        assertTrue("permission requested", phone.promptPending());
        phone.answerPrompt(false);
        assertEquals("permission", data(phone.awaitAnswer(call, 5_000)).getString("reason"));

        call = web.post("Sd10", "initialize", "{}");
        phone.awaitAnswer(call, 5_000);
        assertTrue("asked again after a denial", phone.promptPending());
        phone.answerPrompt(true);
        assertTrue(data(phone.awaitAnswer(call, 5_000)).getBoolean("ready"));
    }

    @Test
    public void scanReportsTheDeviceByItsAddress() throws Exception {
        String found = scan();
        JSONObject device = web.events(found).get(0);
        assertEquals(Phone.SD10_ADDRESS, device.getString("id"));
        assertEquals(Phone.SD10_NAME, device.getString("name"));
        data(web.call("Sd10", "stopScan", "{}"));
        phone.pump(500);
        assertEquals("each device is reported once", 1, web.events(found).size());
    }

    @Test
    public void connectResolvesWithTheStatusAndDisconnectCloses() throws Exception {
        JSONObject status = connect("M1");
        assertTrue(status.getBoolean("calibrationRequired"));
        assertEquals(80, status.getInt("battery"));
        assertEquals("SDK_ERROR", code(web.call("Sd10", "connect", "{\"id\":\"\"}")));
        data(web.call("Sd10", "disconnect", "{}"));
        assertEquals("NOT_CONNECTED", code(web.call("Sd10", "getStatus", "{}")));
    }

    @Test
    public void connectToASilentDeviceRetriesOnceThenTimesOut() throws Exception {
        scan();
        phone.sd10.switchOff();
        String connect = "{\"id\":\"" + Phone.SD10_ADDRESS + "\"}";
        assertEquals("TIMEOUT", code(web.call("Sd10", "connect", connect)));
        ShadowBluetoothDevice device = Shadow.extract(phone.sd10.device);
        assertEquals("one retry", 2, device.getBluetoothGatts().size());
        phone.sd10.switchOn();
        data(web.call("Sd10", "connect", connect));
        assertEquals("the retry flag was reset", 3, device.getBluetoothGatts().size());
    }

    @Test
    public void statusFollowsTheDevice() throws Exception {
        connect("M1");
        String status = web.listen("Sd10", "status");
        phone.sd10.setBattery(35);
        phone.sd10.setErrorStatus(0xfffffffeL);
        phone.sd10.setCharging(true);
        JSONObject pushed = web.awaitEvent(status, 1);
        assertTrue(pushed.getBoolean("charging"));
        phone.sd10.setShutterClosed(true);
        assertTrue(web.awaitEvent(status, 2).getBoolean("shutterClosed"));
        JSONObject read = data(web.call("Sd10", "getStatus", "{}"));
        assertEquals(35, read.getInt("battery"));
        assertTrue(read.getBoolean("charging"));
        assertTrue(read.getBoolean("shutterClosed"));
        assertTrue(read.getBoolean("calibrationRequired"));
        assertEquals("4294967294", read.getString("errorStatus"));
    }

    @Test
    public void measureComputesLabFromTheSample() throws Exception {
        connect("M1");
        calibrate();
        phone.sd10.setSample(RED);
        JSONObject result = data(web.call("Sd10", "measure", "{}"));
        JSONArray lab = result.getJSONArray("lab");
        assertEquals(49.99, lab.getDouble(0), 0.1);
        assertEquals(63.86, lab.getDouble(1), 0.1);
        assertEquals(40.03, lab.getDouble(2), 0.1);
        JSONArray spectrum = result.getJSONArray("spectrum");
        assertEquals(31, spectrum.length());
        assertEquals(0.45, spectrum.getDouble(20), 1e-4);
        assertEquals(400, result.getInt("wavelengthMin"));
        assertEquals(700, result.getInt("wavelengthMax"));
        assertEquals("M1", result.getString("mFactor"));
        assertEquals("app", result.getString("source"));
    }

    @Test
    public void aGreySampleIsNeutral() throws Exception {
        connect("M0");
        calibrate();
        double[] grey = new double[31];
        Arrays.fill(grey, 0.5);
        phone.sd10.setSample(grey);
        JSONObject result = data(web.call("Sd10", "measure", "{}"));
        JSONArray lab = result.getJSONArray("lab");
        assertEquals(116 * Math.cbrt(0.5) - 16, lab.getDouble(0), 1e-3);
        assertEquals(0, lab.getDouble(1), 1e-3);
        assertEquals(0, lab.getDouble(2), 1e-3);
        assertEquals("M0", result.getString("mFactor"));
    }

    @Test
    public void setMFactorAppliesToTheNextMeasurement() throws Exception {
        connect("M1");
        calibrate();
        data(web.call("Sd10", "setMFactor", "{\"mFactor\":\"M2\"}"));
        assertEquals("M2", data(web.call("Sd10", "measure", "{}")).getString("mFactor"));
    }

    @Test
    public void theButtonMeasuresToo() throws Exception {
        connect("M1");
        calibrate();
        String measuring = web.listen("Sd10", "measuring");
        String measurement = web.listen("Sd10", "measurement");
        phone.sd10.pressButton();
        web.awaitEvent(measuring, 1);
        JSONObject result = web.awaitEvent(measurement, 1);
        assertEquals("button", result.getString("source"));
        assertEquals(3, result.getJSONArray("lab").length());
    }

    @Test
    public void measureNeedsCalibrationAnOpenShutterAndAnIdleDevice() throws Exception {
        connect("M1");
        assertEquals("CALIBRATION_REQUIRED", code(web.call("Sd10", "measure", "{}")));
        phone.sd10.setShutterClosed(true);
        data(web.call("Sd10", "calibrate", "{}"));
        assertEquals("SHUTTER_CLOSED", code(web.call("Sd10", "measure", "{}")));
        phone.sd10.setShutterClosed(false);
        String first = web.post("Sd10", "measure", "{}");
        assertEquals("BUSY", code(web.call("Sd10", "measure", "{}")));
        data(phone.awaitAnswer(first, 10_000));
    }

    @Test
    public void calibrateNeedsTheShutterClosed() throws Exception {
        connect("M1");
        assertEquals("SHUTTER_OPEN", code(web.call("Sd10", "calibrate", "{}")));
        phone.sd10.setShutterClosed(true);
        JSONObject status = data(web.call("Sd10", "calibrate", "{}"));
        assertFalse(status.getBoolean("calibrationRequired"));
        phone.sd10.setShutterClosed(false);
        assertEquals("spot mode is back", 3, data(web.call("Sd10", "measure", "{}")).getJSONArray("lab").length());
    }

    @Test
    public void switchingTheDeviceOffDisconnectsAndFailsTheMeasurement() throws Exception {
        connect("M1");
        calibrate();
        String disconnected = web.listen("Sd10", "disconnected");
        String measure = web.post("Sd10", "measure", "{}");
        phone.until(5_000, phone.sd10::isMeasuring);
        phone.pump(200); // the app has read the device's answer and waits for the result
        phone.sd10.switchOff();
        assertEquals("NOT_CONNECTED", code(phone.awaitAnswer(measure, 10_000)));
        web.awaitEvent(disconnected, 1);
        assertEquals("NOT_CONNECTED", code(web.call("Sd10", "getStatus", "{}")));
    }
}
