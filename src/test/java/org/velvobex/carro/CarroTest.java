/*
 * Tests Carro.llenar, where the page's call opens a dialog holding a second WebView on the shop
 * URL. The test plays that shop by firing its WebViewClient callbacks and answering through the
 * PreciosNativo interface the plugin adds. The plugin's reply is read from the main WebView, where
 * Capacitor evaluates it. The helpers must run in order: llenar, then cargada so the code is
 * injected, then contesta.
 */
package org.velvobex.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** La página llama a Carro.llenar y la prueba hace de la web de la tienda. */
@RunWith(RobolectricTestRunner.class)
public class CarroTest {
    private static final String TIENDA = "https://tienda.example/compra/lista";
    /**
     * A JavaScript function the plugin wraps as (CODIGO)(lineas) and runs in the shop page; here
     * it only counts the lines.
     */
    private static final String CODIGO = "function(lineas){return {puestas: lineas.length}}";

    private final Pagina p = Pagina.desdeElLanzador();
    private Dialog ventana;
    private WebView tienda;

    private static JSONObject opciones() throws Exception {
        JSONArray lineas = new JSONArray()
            .put(new JSONObject().put("id", "101").put("cantidad", 2))
            .put(new JSONObject().put("id", "102").put("cantidad", 1));
        return new JSONObject().put("url", TIENDA).put("codigo", CODIGO).put("lineas", lineas);
    }

    /** Llama a llenar y espera la ventana con el WebView de la tienda. */
    private String llenar() throws Exception {
        // Kept so the wait only accepts a dialog opened by this call; without it a dialog from an
        // earlier llenar in the same test would match at once.
        Dialog antes = ShadowDialog.getLatestDialog();
        String id = p.mandar("Carro", "llenar", opciones());
        ventana = Pagina.esperar(10000, "no se ha abierto la tienda",
            () -> ShadowDialog.getLatestDialog() != antes ? ShadowDialog.getLatestDialog() : null);
        // The shop WebView is the first child of the first child of the dialog's content view; a
        // change to the plugin's layout breaks this lookup.
        ViewGroup caja = (ViewGroup) ((ViewGroup) ventana.findViewById(android.R.id.content)).getChildAt(0);
        tienda = (WebView) caja.getChildAt(0);
        return id;
    }

    private void cargada() {
        // Robolectric loads nothing, so the end of a page load is signalled by hand; only after it
        // does the plugin evaluate the code in the shop page.
        shadowOf(tienda).getWebViewClient().onPageFinished(tienda, tienda.getUrl());
    }

    /** La web de la tienda contesta por el puente que le ha puesto el plugin. */
    private void contesta(String json) throws Exception {
        Object puente = shadowOf(tienda).getJavascriptInterface("PreciosNativo");
        // Reached by reflection since only the method name listo(String) is known here, as the
        // shop page's JavaScript would call it.
        puente.getClass().getMethod("listo", String.class).invoke(puente, json);
        // Idling lets the plugin's reply reach Capacitor and be evaluated in the main WebView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean contestada(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(p.web).getLastEvaluatedJavascript();
        // Only the last evaluated script is checked, so an answer is no longer seen once another
        // script follows it.
        return js != null && js.contains("\"callbackId\":\"" + id + "\"");
    }

    private String error(String id) throws Exception {
        return p.respuesta(id).getJSONObject("error").getString("message");
    }

    @Test
    public void llenaElCarroConLasLineasYDevuelveLoQueContestaLaTienda() throws Exception {
        String id = llenar();
        assertEquals(TIENDA, shadowOf(tienda).getLastLoadedUrl());
        assertTrue(tienda.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Windows NT 10.0; Win64; x64)"));
        cargada();
        String script = shadowOf(tienda).getLastEvaluatedJavascript();
        // The script carries the call with the lines serialized as JSON, e.g.
        // (function…)([{"id":"101","cantidad":2},{"id":"102","cantidad":1}]).
        assertTrue(script.contains("(" + CODIGO + ")(" + opciones().getJSONArray("lineas") + ")"));
        contesta("{\"puestas\":2}");
        assertEquals(2, p.respuesta(id).getJSONObject("data").getInt("puestas"));
    }

    @Test
    public void irOCargarDeNuevoEntreganAlCargarLaPantallaDelCarroOALos20s() throws Exception {
        String id = llenar();
        cargada();
        contesta("{\"ir\":\"../carro/\",\"puestas\":2}");
        // ir is resolved against the shop URL: ../carro/ from /compra/lista gives /carro/, and the
        // answer is held until that page finishes loading.
        assertEquals("https://tienda.example/carro/", shadowOf(tienda).getLastLoadedUrl());
        assertFalse(contestada(id));
        cargada();
        assertEquals(2, p.respuesta(id).getJSONObject("data").getInt("puestas"));

        id = llenar();
        cargada();
        contesta("{\"recargar\":true,\"puestas\":1}");
        // recargar reloads the shop page; with no load end signalled the answer comes when 20 s
        // have passed: not at 19 s, but it has by 20.
        assertEquals(1, shadowOf(tienda).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(contestada(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, p.respuesta(id).getJSONObject("data").getInt("puestas"));
    }

    @Test
    public void seRechazaSinLineasSiNoAbreSiSeCierraSiTardaOSiLaRespuestaNoEsJson() throws Exception {
        JSONObject sinLineas = opciones();
        sinLineas.remove("lineas");
        assertEquals("faltan url, codigo o lineas",
            p.llamar("Carro", "llenar", sinLineas).getJSONObject("error").getString("message"));

        String id = llenar();
        // An error on a subresource is ignored; only a main-frame error rejects the call and
        // closes the dialog.
        shadowOf(tienda).getWebViewClient().onReceivedError(tienda, peticion(false), null);
        assertFalse(contestada(id));
        shadowOf(tienda).getWebViewClient().onReceivedError(tienda, peticion(true), null);
        assertEquals("no he podido abrir su web", error(id));
        assertFalse(ventana.isShowing());

        id = llenar();
        // Cancelling the dialog, as the back button would, rejects the pending call.
        ventana.cancel();
        assertEquals("lo has cerrado antes de que terminara", error(id));

        id = llenar();
        // With no load end signalled, 40 s of main-looper time is past the plugin's load timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("la tienda ha tardado demasiado en cargar", error(id));

        id = llenar();
        cargada();
        // A reply that is not JSON is rejected with its raw text appended to the message.
        contesta("no es json");
        assertEquals("no he entendido lo que contestó la tienda: no es json", error(id));
    }

    /**
     * A minimal request for onReceivedError; only isForMainFrame varies, and it decides which
     * branch the plugin takes.
     */
    private static WebResourceRequest peticion(boolean principal) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(TIENDA); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
