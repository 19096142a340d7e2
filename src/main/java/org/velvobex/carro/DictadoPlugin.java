/*
 * Exposes speech dictation to the web layer as a Capacitor plugin. hay reports whether recognition
 * is available, and empezar obtains the microphone permission before arrancar builds a fresh
 * SpeechRecognizer on the main thread. parar or handleOnDestroy tears it down. The Oyente listener
 * turns recognizer callbacks into "dictado" events through avisar. The escuchando flag and the rec
 * field are shared: while the flag is true, a finished phrase or a no-match or timeout error
 * restarts listening through otraVuelta, and any other error clears the flag and ends the loop.
 */
package org.velvobex.carro;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dictado con SpeechRecognizer: escucha en el momento y pasa el texto,
 * también los resultados parciales, a la web mediante el evento "dictado".
 */
@CapacitorPlugin(
    name = "Dictado",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = DictadoPlugin.MICRO)
    }
)
public class DictadoPlugin extends Plugin {

    // Alias that links the RECORD_AUDIO entry in the annotation to getPermissionState and
    // requestPermissionForAlias, so all three must use the same string.
    static final String MICRO = "microfono";

    // At most one recognizer is held. arrancar replaces it and soltar nulls it, and otraVuelta
    // compares by identity to skip restarts of a recognizer that has since been replaced.
    private SpeechRecognizer rec;
    // A SpeechRecognizer hay que tocarlo desde el hilo principal.

    private boolean escuchando = false;

    @PluginMethod
    public void hay(PluginCall call) {
        // Resolves with {hay: boolean}. Any exception from the availability check is swallowed and
        // reported as false.
        JSObject r = new JSObject();
        boolean puede = false;
        try {
            puede = SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (Throwable ignorar) {}
        r.put("hay", puede);
        call.resolve(r);
    }

    @PluginMethod
    public void empezar(PluginCall call) {
        // Without the permission, the call is kept and handed to trasElPermiso once the user
        // answers the system prompt.
        if (getPermissionState(MICRO) != PermissionState.GRANTED) {
            requestPermissionForAlias(MICRO, call, "trasElPermiso");
            return;
        }
        arrancar(call);
    }

    // This method name must match the string passed to requestPermissionForAlias. A denial rejects
    // with code "denegado" and starts nothing.
    @PermissionCallback
    private void trasElPermiso(PluginCall call) {
        if (getPermissionState(MICRO) != PermissionState.GRANTED) {
            call.reject("sin permiso", "denegado");
            return;
        }
        arrancar(call);
    }

    private void arrancar(final PluginCall call) {
        // The call resolves as soon as listening is requested; recognized text arrives later only
        // as events, not in this result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Releasing any previous recognizer first means a repeated empezar never
                    // leaves two sessions running.
                    soltar();
                    rec = SpeechRecognizer.createSpeechRecognizer(getContext());
                    rec.setRecognitionListener(new Oyente());
                    // Set before startListening so the catch block can roll it back if starting
                    // throws.
                    escuchando = true;
                    rec.startListening(intencion());
                    call.resolve();
                } catch (Throwable e) {
                    escuchando = false;
                    call.reject("no se ha podido abrir el micrófono: " + e.getMessage());
                }
            }
        });
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // Posted to the main thread like arrancar, so it runs after any start that is still
        // queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                escuchando = false;
                soltar();
                call.resolve();
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        escuchando = false;
        soltar();
    }

    // Does nothing when there is no recognizer. cancel and destroy are guarded separately so a
    // failure in cancel still lets destroy run, and rec ends up null either way.
    private void soltar() {
        if (rec == null) return;
        try {
            rec.cancel();
        } catch (Throwable ignorar) {}
        try {
            rec.destroy();
        } catch (Throwable ignorar) {}
        rec = null;
    }

    private Intent intencion() {
        // Built fresh for each start and restart, asking for free-form Spanish (es-ES)
        // recognition.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-ES");
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // resultados parciales mientras se habla.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return i;
    }

    // evento "dictado" hacia la web.
    private void avisar(String que, String texto) {
        JSObject d = new JSObject();
        d.put("que", que);
        // The "texto" key is left out when there is no text, so the "listo" event carries only
        // "que".
        if (texto != null) d.put("texto", texto);
        notifyListeners("dictado", d);
    }

    // Android termina la escucha tras cada frase. Si todavía hay que
    // escuchar, se vuelve a empezar al poco.
    private void otraVuelta() {
        if (!escuchando) return;
        // Captures the recognizer current at scheduling time for the identity check after the
        // delay.
        final SpeechRecognizer este = rec;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This re-checks the conditions because parar or handleOnDestroy may have run
                // during the 250 ms wait and nulled rec, or a new empezar replaced it.
                if (!escuchando || rec == null || rec != este) return;
                try {
                    rec.startListening(intencion());
                } catch (Throwable ignorar) {}
            }
        }, 250);
    }

    private class Oyente implements RecognitionListener {

        @Override public void onReadyForSpeech(Bundle p) { avisar("listo", null); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float v) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int tipo, Bundle p) {}

        @Override
        public void onPartialResults(Bundle datos) {
            String t = primero(datos);
            if (t != null) avisar("parcial", t);
        }

        @Override
        public void onResults(Bundle datos) {
            // Restarts even when the hypothesis was blank and no "texto" event was sent.
            String t = primero(datos);
            if (t != null) avisar("texto", t);
            otraVuelta();
        }

        @Override
        public void onError(int codigo) {
            // 7 es que no se entendió nada, 6 es que no se dijo nada:
            // en los dos casos se sigue escuchando.
            if (codigo == SpeechRecognizer.ERROR_NO_MATCH
                || codigo == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                otraVuelta();
                return;
            }
            // cualquier otro error para la escucha.
            escuchando = false;
            // Clearing the flag stops further restarts, but the recognizer itself stays allocated
            // until parar, the next empezar or destruction releases it.
            avisar("error", motivo(codigo));
        }

        /**
         * Keeps only the first hypothesis, trimmed and lowercased. For example, " Leche Entera "
         * becomes "leche entera". A missing bundle, an empty list or blank text gives null, and
         * the caller then sends no event.
         */
        private String primero(Bundle datos) {
            if (datos == null) return null;
            ArrayList<String> hipotesis = datos.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (hipotesis == null || hipotesis.isEmpty()) return null;
            String t = hipotesis.get(0);
            if (t == null || t.trim().isEmpty()) return null;
            return t.trim().toLowerCase(Locale.ROOT);
        }
    }

    // Turns error codes into Spanish messages for the user. Both network errors share one message,
    // and any unlisted code falls back to a message that includes the number.
    private static String motivo(int codigo) {
        switch (codigo) {
            case SpeechRecognizer.ERROR_AUDIO: return "No he podido grabar del micrófono.";
            case SpeechRecognizer.ERROR_CLIENT: return "El reconocimiento de voz se ha cortado.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Falta el permiso del micrófono. Se concede en Ajustes → Aplicaciones → Comparador de precios → Permisos.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "El reconocimiento de voz necesita conexión y no la hay.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "El micrófono está ocupado. Cierra lo que esté escuchando y vuelve a probar.";
            case SpeechRecognizer.ERROR_SERVER: return "El servicio de voz de tu teléfono ha fallado.";
            default: return "No he podido escuchar (error " + codigo + ").";
        }
    }
}
