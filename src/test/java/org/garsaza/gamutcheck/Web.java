package org.garsaza.gamutcheck;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.garsaza.gamutcheck.start.Phone;
import org.json.JSONObject;

/** The web layer's side in tests: numbered calls and listeners over the phone's bridge. */
final class Web {
    final Phone phone;
    private int nextId = 1;

    Web(Phone phone) {
        this.phone = phone;
    }

    String post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        phone.post(new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
            .put("options", new JSONObject(options)));
        return id;
    }

    /** Calls and waits for the answer: {success, data} or {success:false, error:{code, message}}. */
    JSONObject call(String pluginId, String method, String options) throws Exception {
        String id = post(pluginId, method, options);
        JSONObject answer = phone.awaitAnswer(id, 20_000);
        assertNotNull(method + " answered; received " + phone.received, answer);
        return answer;
    }

    /** Subscribes, and returns once the bridge's plugin thread has registered the listener. */
    String listen(String pluginId, String eventName) throws Exception {
        String id = post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        CountDownLatch registered = new CountDownLatch(1);
        phone.bridge.execute(registered::countDown);
        assertTrue("listener registered", registered.await(10, TimeUnit.SECONDS));
        return id;
    }

    List<JSONObject> events(String listenerId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject result : phone.received) {
            if (listenerId.equals(result.optString("callbackId"))) events.add(result.optJSONObject("data"));
        }
        return events;
    }

    /** Pumps until the listener has had count events, and returns the last. */
    JSONObject awaitEvent(String listenerId, int count) throws Exception {
        phone.until(10_000, () -> events(listenerId).size() >= count);
        List<JSONObject> events = events(listenerId);
        assertNotNull("event " + count + " on " + listenerId + "; received " + phone.received,
            events.size() >= count ? events.get(count - 1) : null);
        return events.get(count - 1);
    }
}
