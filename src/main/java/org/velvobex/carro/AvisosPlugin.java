package org.velvobex.carro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

/**
 * Avisos de bajadas: programa la comprobación cada pocas horas y la
 * enciende/apaga desde la web.
 *
 * Usa WorkManager con red conectada y, en la periódica, pila no baja.
 */
@CapacitorPlugin(
    name = "Avisos",
    permissions = {
        @Permission(alias = AvisosPlugin.NOTIF, strings = {"android.permission.POST_NOTIFICATIONS"}),
    }
)
public class AvisosPlugin extends Plugin {
    static final String NOTIF = "notificaciones";
    static final String TRABAJO = "avisos-bajadas";
    static final String AHORA = "avisos-bajadas-ahora";
    /** Cada cuántas horas mira si ha bajado algo. */
    static final long HORAS = 4;

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject r = new JSObject();
        r.put("activo", prefs().getBoolean("activo", false));
        r.put("permiso", permiso());
        r.put("notificaciones", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(r);
    }

    @PluginMethod
    public void activar(PluginCall call) {
        // Below API 33 notifications need no runtime permission, so scheduling goes ahead
        // directly. Otherwise the call is kept open and resumed in the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState(NOTIF) != PermissionState.GRANTED) {
            // Capacitor finds the callback by this name, so it must match the method trasElPermiso
            // exactly.
            requestPermissionForAlias(NOTIF, call, "trasElPermiso");
            return;
        }
        programar(call);
    }

    @PermissionCallback
    private void trasElPermiso(PluginCall call) {
        if (getPermissionState(NOTIF) != PermissionState.GRANTED) {
            call.reject("sin permiso", "denegado");
            return;
        }
        programar(call);
    }

    @PluginMethod
    public void desactivar(PluginCall call) {
        // The flag is written before cancelling. A run already in progress checks "activo" first
        // and then does nothing.
        prefs().edit().putBoolean("activo", false).apply();
        WorkManager wm = WorkManager.getInstance(getContext());
        wm.cancelUniqueWork(TRABAJO);
        wm.cancelUniqueWork(AHORA);

        JSObject r = new JSObject();
        r.put("activo", false);
        call.resolve(r);
    }

    /**
     * Marca los avisos como activos, programa el trabajo periódico y lanza
     * una primera pasada enseguida.
     */
    private void programar(PluginCall call) {
        try {
            // Having the permission is not enough: the user can turn off the app's notifications
            // in settings. Scheduling anyway would run checks that can never be seen.
            if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                call.reject("las notificaciones de la aplicación están apagadas", "apagadas");
                return;
            }
            // On API 26 and later the channel has to exist before any notification is posted to
            // it.
            AvisosWorker.crearCanal(getContext());

            prefs().edit()
                .putBoolean("activo", true)
                // Al reprogramar se borra, para volver a avisar si falta la
                // sesión.
                .putBoolean("sesion_avisada", false)
                .apply();

            Constraints condiciones = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

            PeriodicWorkRequest periodico =
                new PeriodicWorkRequest.Builder(AvisosWorker.class, HORAS, TimeUnit.HOURS)
                    .setConstraints(condiciones)
                    .build();

            WorkManager wm = WorkManager.getInstance(getContext());
            // UPDATE, no KEEP: al volver a activar se actualiza el trabajo
            // existente en vez de conservar el viejo.
            wm.enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.UPDATE, periodico);

            // Una pasada ya, para quien lo acaba de encender.
            OneTimeWorkRequest ya =
                new OneTimeWorkRequest.Builder(AvisosWorker.class)
                    .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                    .build();
            // REPLACE keeps a single immediate pass even if the user switches avisos on twice in
            // quick succession.
            wm.enqueueUniqueWork(AHORA, ExistingWorkPolicy.REPLACE, ya);

            JSObject r = new JSObject();
            r.put("activo", true);
            call.resolve(r);
        } catch (Throwable e) {
            call.reject("no se ha podido programar: " + e.getMessage());
        }
    }

    private String permiso() {
        // Before API 33 there is nothing to ask for, so the web always sees "granted" there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
        PermissionState p = getPermissionState(NOTIF);
        return p == null ? "prompt" : p.toString();
    }

    private SharedPreferences prefs() {
        // This is the same preferences file the worker reads, in private mode.
        return getContext().getSharedPreferences(AvisosWorker.PREFS, Context.MODE_PRIVATE);
    }
}
