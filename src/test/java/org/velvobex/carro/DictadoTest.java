/*
 * Tests the Dictado plugin against Robolectric's ShadowSpeechRecognizer. The page starts dictation
 * and the test fires recognizer callbacks; each one reaches the page as a "dictado" event, read
 * through the listener's callback id. After results and benign errors the plugin listens again
 * within 250 ms. Any other error is reported to the page and listening stops.
 */
package org.velvobex.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** El reconocedor del teléfono es el de Robolectric (ShadowSpeechRecognizer). */
@RunWith(RobolectricTestRunner.class)
public class DictadoTest {
    private static final String MICRO = "android.permission.RECORD_AUDIO";

    private Pagina p;
    private String oyente;

    /** La página empieza a dictar, escuchando antes el evento "dictado". */
    private void empezar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICRO);
        p = Pagina.desdeElLanzador();
        // Registered before empezar so the listener's callback id already exists when the first
        // event is sent; every event is answered to that same id.
        oyente = p.mandar("Dictado", "addListener", new JSONObject().put("eventName", "dictado"));
        assertTrue(p.llamar("Dictado", "empezar", null).getBoolean("success"));
    }

    private static ShadowSpeechRecognizer reconocedor() {
        // The most recently created recognizer, which is the one the plugin is using.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle oido(String texto) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texto)));
        return b;
    }

    private JSONObject evento() throws Exception {
        // Each event is a new evaluated script, so this returns the newest event for the listener
        // that was not read before.
        return p.respuesta(oyente).getJSONObject("data");
    }

    /** Si al pasar 250 ms ha vuelto a escuchar. */
    private static boolean vuelveAEscuchar() {
        Intent antes = reconocedor().getLastRecognizerIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // A restart shows as a new recognizer intent; the same Intent object means startListening
        // was not called again within the 250 ms.
        return reconocedor().getLastRecognizerIntent() != antes;
    }

    @Test
    public void hayDictadoSiElTelefonoTieneUnReconocedor() throws Exception {
        Pagina p = Pagina.desdeElLanzador();
        assertFalse(p.llamar("Dictado", "hay", null).getJSONObject("data").getBoolean("hay"));

        // Without any recognition service hay is false; adding one that resolves
        // RecognitionService.SERVICE_INTERFACE makes it true.
        ResolveInfo servicio = new ResolveInfo();
        servicio.serviceInfo = new ServiceInfo();
        servicio.serviceInfo.packageName = "com.example.voz";
        servicio.serviceInfo.name = "com.example.voz.Reconocedor";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), servicio);
        assertTrue(p.llamar("Dictado", "hay", null).getJSONObject("data").getBoolean("hay"));
    }

    @Test
    public void dictaEnEspanolYPasaLoQueOyeALaPagina() throws Exception {
        empezar();
        Intent escucha = reconocedor().getLastRecognizerIntent();
        // Dictation asks for Spanish (es-ES) and for partial results.
        assertEquals("es-ES", escucha.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(escucha.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        reconocedor().triggerOnReadyForSpeech(new Bundle());
        assertEquals("listo", evento().getString("que"));
        reconocedor().triggerOnPartialResults(oido("Leche "));
        // Text is trimmed and lower-cased: "Leche " gives "leche", and "  Leche Y Dos Huevos "
        // gives "leche y dos huevos".
        assertEquals("{\"que\":\"parcial\",\"texto\":\"leche\"}", evento().toString());
        reconocedor().triggerOnResults(oido("  Leche Y Dos Huevos "));
        assertEquals("{\"que\":\"texto\",\"texto\":\"leche y dos huevos\"}", evento().toString());
        assertTrue(vuelveAEscuchar());

        assertTrue(p.llamar("Dictado", "parar", null).getBoolean("success"));
        // parar answers success and destroys the recognizer.
        assertTrue(reconocedor().isDestroyed());
    }

    @Test
    public void sinNadaQueOirSigueEscuchandoYConOtroErrorPara() throws Exception {
        empezar();
        // Blank results send no event yet listening resumes; a speech timeout and no match are
        // handled the same way.
        reconocedor().triggerOnResults(oido("   "));
        assertFalse(p.hayAlgoNuevo());
        assertTrue(vuelveAEscuchar());
        reconocedor().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertTrue(vuelveAEscuchar());
        reconocedor().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(vuelveAEscuchar());
        assertFalse(p.hayAlgoNuevo());

        // A network error reaches the page as an error event with a fixed message, and listening
        // does not resume.
        reconocedor().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("{\"que\":\"error\",\"texto\":\"El reconocimiento de voz necesita conexión y no la hay.\"}",
            evento().toString());
        assertFalse(vuelveAEscuchar());
    }

    @Test
    public void sinPermisoDelMicrofonoSeRechaza() throws Exception {
        Pagina p = Pagina.desdeElLanzador();
        // Without RECORD_AUDIO granted, empezar asks for it, and denying ends the call with code
        // denegado.
        String id = p.mandar("Dictado", "empezar", null);
        p.contestarPermiso(MICRO, PackageManager.PERMISSION_DENIED);
        assertEquals("denegado", p.respuesta(id).getJSONObject("error").getString("code"));
    }
}
