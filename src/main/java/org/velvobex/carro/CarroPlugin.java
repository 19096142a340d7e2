package org.velvobex.carro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Llena el carro de la tienda desde la compra guardada, en este móvil.
 *
 * Abre la web de la tienda en un WebView de la propia app, ejecuta allí el
 * código recibido con las líneas de la compra y devuelve lo que conteste.
 * El carro queda en la sesión del teléfono y la persona paga.
 */
@CapacitorPlugin(name = "Carro")
public class CarroPlugin extends Plugin {

    /** Cuánto se espera a que la página cargue y el código conteste. */
    private static final long ESPERA_CARGA_MS = 40000;
    /** Cuánto se espera, tras recargar o ir a otra pantalla, antes de entregar la respuesta. */
    private static final long ESPERA_CARRO_MS = 20000;

    @PluginMethod
    public void llenar(PluginCall call) {
        final String url = call.getString("url");
        final String codigo = call.getString("codigo");
        final JSArray lineas = call.getArray("lineas");
        if (url == null || codigo == null || lineas == null) {
            call.reject("faltan url, codigo o lineas");
            return;
        }
        // El WebView se crea y se maneja en el hilo principal.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // lineas is turned into JSON text and inserted into the script as the argument
            // literal.
            public void run() { abrirYEjecutar(call, url, codigo, lineas.toString()); }
        });
    }

    /**
     * Un navegador de ordenador, no el de un móvil: Chrome en Windows con la
     * versión de Chrome del propio WebView, o una fija si no la trae.
     */
    static String comoUnOrdenador(String propio) {
        // For example, "... Chrome/120.0.6099.230 Mobile Safari/537.36" becomes the Windows string
        // with version 120.0.6099.230.
        Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(propio == null ? "" : propio);
        String version;
        if (m.find()) {
            version = m.group(1);
        } else {
            version = "124.0.0.0";
        }
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/" + version + " Safari/537.36";
    }

    private void abrirYEjecutar(final PluginCall call, final String url, final String codigo,
                                final String lineas) {
        final WebView web = new WebView(getActivity());
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // A desktop user agent makes the store serve its desktop pages.
        s.setUserAgentString(comoUnOrdenador(s.getUserAgentString()));
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        // El carro queda en la sesión del teléfono: se aceptan todas las cookies.
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, while acceptCookie applies to the whole
        // app.
        cookies.setAcceptThirdPartyCookies(web, true);

        final Dialog ventana = new Dialog(getActivity(),
            android.R.style.Theme_DeviceDefault_NoActionBar);
        FrameLayout caja = new FrameLayout(getActivity());
        caja.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ventana.setContentView(caja);

        // Se contesta a la llamada una sola vez; todo pasa por el hilo
        // principal, así que basta un boolean.
        final boolean[] contestado = {false};
        // La respuesta que espera a que cargue la pantalla del carro.
        final Runnable[] alVerElCarro = {null};

        final Handler reloj = new Handler(Looper.getMainLooper());
        final Runnable seAcabo = new Runnable() {
            @Override public void run() {
                terminar(call, ventana, contestado, null, "la tienda ha tardado demasiado en cargar");
            }
        };
        // La página entrega su resultado por aquí (`listo`), ya como JSON.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void listo(final String json) {
                reloj.post(new Runnable() {
                    @Override public void run() {
                        // Cancels the load timeout; from here on, responder's own ESPERA_CARRO_MS
                        // wait applies.
                        reloj.removeCallbacks(seAcabo);
                        // Flushes so the cart cookies persist even if the app is killed
                        // afterwards.
                        CookieManager.getInstance().flush();
                        responder(call, ventana, web, contestado, json, alVerElCarro, reloj);
                    }
                });
            }
        }, "PreciosNativo");

        web.setWebViewClient(new WebViewClient() {
            private boolean lanzado = false;
            // Solo la primera carga lanza el código; las siguientes se toman
            // como llegada a la pantalla del carro.
            @Override
            public void onPageFinished(WebView v, String u) {
                if (!lanzado) {
                    lanzado = true;
                    v.evaluateJavascript(envoltorio(codigo, lineas), null);
                } else if (alVerElCarro[0] != null) {
                    Runnable pendiente = alVerElCarro[0];
                    alVerElCarro[0] = null;
                    pendiente.run();
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Errors on subresources are ignored; only a failed main page ends the call.
                if (req != null && req.isForMainFrame()) {
                    reloj.removeCallbacks(seAcabo);
                    terminar(call, ventana, contestado, null, "no he podido abrir su web");
                }
            }
        });
        // Cerrar la ventana a medias cancela la llamada.
        ventana.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                // null is passed because the dialog is already closing.
                terminar(call, null, contestado, null, "lo has cerrado antes de que terminara");
            }
        });
        ventana.show();
        // The timer starts before loading, so it covers both the page load and the script's
        // answer.
        reloj.postDelayed(seAcabo, ESPERA_CARGA_MS);
        web.loadUrl(url);
    }

    /**
     * Envuelve el código con las líneas en una sola expresión: lo ejecuta, pasa
     * su resultado (o el error) a JSON y lo entrega por el puente `listo`.
     */
    private static String envoltorio(String codigo, String lineas) {
        // codigo must be a JS function expression, called with the lines array. A sync or async
        // result works. A null result becomes "{}", and any error becomes {error: ...}.
        return "(function(){try{Promise.resolve((" + codigo + ")(" + lineas + "))"
            + ".then(function(r){return JSON.stringify(r||{})},"
            + "function(e){return JSON.stringify({error:String(e)})}).then(function(s){"
            + "PreciosNativo.listo(s)});}"
            + "catch(e){PreciosNativo.listo(JSON.stringify({error:String(e)}))}})()";
    }

    /**
     * Contesta a la llamada. Si la respuesta pide `recargar` o `ir` a otra
     * pantalla, la entrega al cargar esa pantalla, o al agotarse un plazo por si
     * no carga. Si no, la entrega enseguida. Si la respuesta no es JSON, cierra la
     * ventana y rechaza.
     */
    private void responder(final PluginCall call, Dialog ventana, final WebView web,
                           final boolean[] contestado, String json, final Runnable[] alVerElCarro,
                           Handler reloj) {
        // The flag is set before the possible reject, so a later timeout or cancel cannot answer a
        // second time.
        if (contestado[0]) return;
        contestado[0] = true;
        final JSObject r;
        try {
            r = JSObject.fromJSONObject(new JSONObject(json));
        } catch (Exception e) {
            // Como los demás fallos, cierra la ventana de la tienda.
            if (ventana.isShowing()) ventana.dismiss();
            call.reject("no he entendido lo que contestó la tienda: " + json);
            return;
        }
        final Runnable entregar = new Runnable() {
            @Override public void run() { call.resolve(r); }
        };
        // Only a real boolean true counts as a request to reload.
        boolean recargar = Boolean.TRUE.equals(r.getBool("recargar"));
        String ir = r.getString("ir");
        if (!recargar && (ir == null || ir.isEmpty())) {
            entregar.run();
            return;
        }
        // Se entrega una sola vez: en onPageFinished (si llega) o con este plazo.
        alVerElCarro[0] = entregar;
        // Fallback if the new page never finishes loading. Whichever runs first clears
        // alVerElCarro and delivers the answer.
        reloj.postDelayed(new Runnable() {
            @Override public void run() {
                if (alVerElCarro[0] == null) return;
                alVerElCarro[0] = null;
                entregar.run();
            }
        }, ESPERA_CARRO_MS);
        // If both recargar and ir are given, recargar wins.
        if (recargar) {
            web.reload();
        } else {
            // Un enlace relativo se resuelve contra la pantalla en la que está.
            String donde = web.getUrl();
            try {
                // For example, page "/a/b" with ir "c/" resolves to "/a/c/".
                web.loadUrl(donde == null ? ir : new URI(donde).resolve(ir).toString());
            } catch (Exception e) {
                // A URL that cannot be parsed is loaded as given.
                web.loadUrl(ir);
            }
        }
    }

    /**
     * Cierra el trámite: cierra la ventana si sigue y contesta, una sola vez.
     * Con error rechaza la llamada; si no, resuelve con el JSON recibido.
     */
    private void terminar(final PluginCall call, Dialog ventana, boolean[] contestado,
                          String json, String error) {
        // This flag is shared with responder, so only the first of timeout, load error, cancel or
        // answer takes effect.
        if (contestado[0]) return;
        contestado[0] = true;
        if (ventana != null && ventana.isShowing()) ventana.dismiss();
        if (error != null) {
            call.reject(error);
            return;
        }
        try {
            call.resolve(JSObject.fromJSONObject(new JSONObject(json)));
        } catch (Exception e) {
            call.reject("no he entendido lo que contestó la tienda: " + json);
        }
    }
}
