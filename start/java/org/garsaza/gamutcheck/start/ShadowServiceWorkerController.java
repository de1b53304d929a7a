/*
 * Part of the phone the app starts on: Robolectric has no WebView provider, and
 * ServiceWorkerController.getInstance(), which Capacitor's Bridge calls while it loads the web
 * view, would throw. This one keeps the client Capacitor sets and has no settings.
 */
package org.garsaza.gamutcheck.start;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
