package org.garsaza.gamutcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.garsaza.gamutcheck.start.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bothPluginsAnswerThroughTheBridge() throws Exception {
        try (Phone phone = Phone.start(true, true)) {
            Web web = new Web(phone);
            assertEquals("NOT_CONNECTED", web.call("Sd10", "getStatus", "{}").getJSONObject("error").getString("code"));
            assertTrue(web.call("PlayBilling", "queryPurchases", "{}").getBoolean("success"));
        }
    }
}
