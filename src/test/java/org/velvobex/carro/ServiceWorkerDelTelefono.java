/*
 * A Robolectric shadow, registered in robolectric.properties, that makes
 * ServiceWorkerController.getInstance return one shared controller that does nothing, so Capacitor
 * can start under the tests.
 */
package org.velvobex.carro;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * La parte del teléfono que Robolectric no trae: el ServiceWorkerController del WebView, que
 * Capacitor pide al arrancar. Se registra en robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerDelTelefono {
    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        // Returns null settings and drops the client, so any caller that uses the settings meets a
        // null.
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient cliente) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}
