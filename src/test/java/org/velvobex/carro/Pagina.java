/*
 * Test harness that plays the site's page. It prepares the Robolectric device, starts MainActivity
 * and talks to Capacitor's bridge directly: it posts messages to the androidBridge interface and
 * parses replies from the last script evaluated in the WebView. Calls are numbered by a
 * per-instance counter; mandar sends, and respuesta polls through esperar until the reply with
 * that id appears. Since only the last evaluated script is visible, a reply must be read before
 * another script replaces it.
 */
package org.velvobex.carro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Hace de la página del sitio en las pruebas: bajo Robolectric no corre JavaScript, así que
 * manda al puente de Capacitor el mensaje que mandaría la página y lee lo que contesta.
 */
final class Pagina {
    final ActivityController<MainActivity> controlador;
    final MainActivity actividad;
    final WebView web;
    /**
     * Callback ids start again at 1 for each Pagina, which has its own activity and WebView.
     */
    private int siguiente = 0;
    /** La última respuesta ya leída: cada respuesta nueva es otra cadena. */
    private String leida;

    Pagina(Intent intent) {
        // Must come before the activity is built, since Capacitor and WorkManager read this setup
        // while starting.
        telefono();
        // setup() takes the activity through create, start, resume and visible, so the bridge and
        // WebView exist when read below.
        controlador = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = controlador.get();
        web = actividad.getBridge().getWebView();
    }

    /**
     * Lo que pone el teléfono y Robolectric no: el WebView instalado, que Capacitor mira al arrancar;
     * una red con internet, que WorkManager espera; y el InitializationProvider del manifiesto, que
     * arranca WorkManager (se olvida el de la prueba anterior, como en un teléfono recién encendido).
     */
    private static void telefono() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webview);

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities red = ShadowNetworkCapabilities.newInstance();
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), red);

        try {
            for (String[] estatico : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
                // A field that is missing or renamed throws here, and the AssertionError turns
                // that into a test failure.
                Field f = Class.forName(estatico[0]).getDeclaredField(estatico[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs the androidx startup initializers under the app's provider authority; after the
        // statics were cleared, this builds WorkManager anew for this Application.
        Robolectric.setupContentProvider(InitializationProvider.class, "org.velvobex.carro.androidx-startup");
    }

    /** Arranca la app como el lanzador. */
    static Pagina desdeElLanzador() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return new Pagina(intent);
    }

    /** Manda la llamada y devuelve su id; la respuesta se lee con {@link #respuesta}. */
    String mandar(String plugin, String metodo, JSONObject opciones) throws Exception {
        // Pre-increment makes the first id "1".
        String id = String.valueOf(++siguiente);
        // The same fields Capacitor's page runtime posts, with an empty object standing in for
        // absent options.
        JSONObject m = new JSONObject()
            .put("callbackId", id).put("pluginId", plugin).put("methodName", metodo)
            .put("options", opciones == null ? new JSONObject() : opciones);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        return id;
    }

    /** Espera la respuesta de Capacitor a esa llamada: {success, data} o {success, error}. */
    JSONObject respuesta(String id) throws Exception {
        return esperar(10000, "Capacitor no ha contestado a la llamada " + id, () -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Compared by reference: a reply already read is the same String object, while a new
            // evaluation is a new one even with equal text. 28 is the length of the
            // "window.Capacitor.fromNative(" prefix, and the dropped last character is its closing
            // parenthesis.
            if (js != leida && js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
                // A reply for another id is left unread and polling goes on, so that reply can
                // still be read by its own caller.
                if (id.equals(r.getString("callbackId"))) {
                    leida = js;
                    return r;
                }
            }
            return null;
        });
    }

    /**
     * Deja correr el hilo principal hasta que {@code listo} dé algo (no null), y lo devuelve;
     * si en {@code ms} no lo da, la prueba falla con {@code fallo}.
     */
    static <T> T esperar(long ms, String fallo, Callable<T> listo) throws Exception {
        // The deadline is wall-clock time, not looper time; each round drains the main looper and
        // then checks, and the 5 ms sleep lets background threads such as WorkManager's make
        // progress.
        long hasta = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle();
            T hecho = listo.call();
            if (hecho != null) return hecho;
            Thread.sleep(5);
        }
        throw new AssertionError(fallo);
    }

    /** Si Capacitor ha mandado algo a la página desde la última respuesta leída. */
    boolean hayAlgoNuevo() {
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by reference like in respuesta; before any reply is read, any evaluated script
        // counts as new.
        return shadowOf(web).getLastEvaluatedJavascript() != leida;
    }

    /** La persona contesta al diálogo del permiso que ha pedido un plugin. */
    void contestarPermiso(String permiso, int resultado) throws Exception {
        // Waits until a plugin has asked for a permission and takes the request code it used, then
        // delivers the result as if the person had answered, which resumes the pending call.
        int codigo = esperar(10000, "nadie ha pedido " + permiso,
            () -> shadowOf(actividad).getLastRequestedPermission()).requestCode;
        actividad.onRequestPermissionsResult(codigo, new String[] {permiso}, new int[] {resultado});
    }

    JSONObject llamar(String plugin, String metodo, JSONObject opciones) throws Exception {
        return respuesta(mandar(plugin, metodo, opciones));
    }
}
