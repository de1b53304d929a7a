/*
 * Starts the app on the phone (see Phone) and plays the web layer's part from a file of JSON
 * lines, named by the system property "calls" (mvn test -Dtest=Start -Dcalls=FILE). Each line is
 * either a call as native-bridge.js posts it ({callbackId, pluginId, methodName, options}; it waits
 * for the answer unless "await" is false, and addListener subscribes to an event), or an action:
 *   {"store": "catalogue", "products": [...]}           the billing stand-in's catalogue
 *   {"sd10": "switchOn" | "switchOff" | "button" | "awaitMeasuring"}
 *   {"sd10": "shutter", "closed": true}   {"sd10": "charging", "on": true}
 *   {"sd10": "battery", "percent": 40}    {"sd10": "error", "status": 3}
 *   {"sd10": "sample", "reflectance": [31 values, 400..700 nm]}
 *   {"phone": "bluetooth", "on": false}  {"phone": "revokePermissions"}
 *   {"phone": "answerPrompt", "accept": true}   {"phone": "wait", "ms": 500}
 * It prints each line ("> ...") and, in order, every answer and event the bridge sends back.
 */
package org.garsaza.gamutcheck.start;

import com.android.billingclient.api.PlayStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.garsaza.gamutcheck.sd10.Sd10Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        try (Phone phone = Phone.start(answer -> System.out.println(answer))) {
            for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                JSONObject json = new JSONObject(line);
                if (json.has("pluginId")) {
                    boolean await = (Boolean) json.remove("await") != Boolean.FALSE;
                    phone.post(json);
                    if (await && !"addListener".equals(json.getString("methodName"))) {
                        phone.awaitAnswer(json.getString("callbackId"), 30_000);
                    }
                } else if (json.has("store")) {
                    PlayStore.setCatalogue(json.getJSONArray("products"));
                } else if (json.has("sd10")) {
                    control(phone, json);
                } else {
                    act(phone, json);
                }
                phone.pump(100);
            }
            phone.pump(1000);
        }
    }

    private static void control(Phone phone, JSONObject json) throws Exception {
        Sd10Device sd10 = phone.sd10;
        switch (json.getString("sd10")) {
            case "switchOn": sd10.switchOn(); break;
            case "switchOff": sd10.switchOff(); break;
            case "button": sd10.pressButton(); break;
            case "shutter": sd10.setShutterClosed(json.getBoolean("closed")); break;
            case "charging": sd10.setCharging(json.getBoolean("on")); break;
            case "battery": sd10.setBattery(json.getInt("percent")); break;
            case "error": sd10.setErrorStatus(json.getLong("status")); break;
            case "sample":
                JSONArray values = json.getJSONArray("reflectance");
                double[] reflectance = new double[values.length()];
                for (int i = 0; i < reflectance.length; i++) reflectance[i] = values.getDouble(i);
                sd10.setSample(reflectance);
                break;
            case "awaitMeasuring":
                phone.until(5_000, sd10::isMeasuring);
                break;
            default: throw new IllegalArgumentException("unknown SD-10 control: " + json);
        }
    }

    private static void act(Phone phone, JSONObject json) throws Exception {
        switch (json.getString("phone")) {
            case "bluetooth": Phone.setBluetooth(json.getBoolean("on")); break;
            case "revokePermissions": Phone.setPermissions(false); break;
            case "answerPrompt":
                phone.until(5_000, phone::promptPending);
                phone.answerPrompt(json.getBoolean("accept"));
                break;
            case "wait": phone.pump(json.getLong("ms")); break;
            default: throw new IllegalArgumentException("unknown action: " + json);
        }
    }
}
