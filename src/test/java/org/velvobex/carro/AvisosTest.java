/*
 * Drives the Avisos plugin and AvisosWorker end to end. Each test starts the app through Pagina
 * and calls the plugin as the page would. It then lets WorkManager run the worker against a local
 * HTTPS server on port 8443 and checks the notifications, the scheduled work and the ids the
 * server was told were seen. Cookies put in the WebView's CookieManager stand for the logged-in
 * session. Each test starts its own server and stops it in parar, so the port is free for the next
 * one.
 */
package org.velvobex.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.ServidorAvisos;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    /**
     * Origin the session cookies are set for; its port is the 8443 every server in these tests is
     * bound to.
     */
    private static final String SERVIDOR = "https://localhost:8443";
    private static final String NOTIF = "android.permission.POST_NOTIFICATIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificaciones = app.getSystemService(NotificationManager.class);
    private ServidorAvisos servidor;
    private HttpsServer otro;

    @After
    public void parar() {
        // Either may be null because some tests start no server; stopping with a delay of 0 frees
        // port 8443 at once for the next test.
        if (servidor != null) servidor.parar();
        if (otro != null) otro.stop(0);
    }

    /** El sustituto del sitio con tantos avisos. */
    private void servidor(int cuantos) throws Exception {
        JSONArray avisos = new JSONArray();
        // Builds notices a1..aN with route /producto/i/; for cuantos 2 that is a1 and a2, which
        // the first-pass test expects back as seen, in that order.
        for (int i = 1; i <= cuantos; i++) {
            avisos.put(new JSONObject().put("id", "a" + i).put("titulo", "⬇ Cosa " + i)
                .put("texto", "Ha bajado " + i).put("ruta", "/producto/" + i + "/"));
        }
        // The keystore under target is made by keytool only when the file is absent and is reused
        // after that, so only the first test waits for it.
        servidor = new ServidorAvisos(8443, Paths.get("target/localhost.p12"), avisos);
    }

    /** Las cookies que deja en el WebView haber entrado en el sitio. */
    private static void sesion(String... cookies) {
        // An empty value such as "sessionid=" still sets the cookie, and the server treats an
        // empty sessionid like a missing one and answers 403.
        for (String c : cookies) CookieManager.getInstance().setCookie(SERVIDOR, c);
    }

    private Pagina conPermiso() {
        // Granted before the activity is built, so plugin calls made through this helper never
        // wait on a permission dialog.
        shadowOf(app).grantPermissions(NOTIF);
        return Pagina.desdeElLanzador();
    }

    private List<WorkInfo> trabajos(String nombre) throws Exception {
        // Empty when nothing was ever enqueued under that unique name, which the rejection test
        // relies on.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(nombre).get();
    }

    /** Espera a que WorkManager acabe ese trabajo o lo deje para reintentar. */
    private WorkInfo esperar(UUID id) throws Exception {
        // El trabajo lee las cookies en el hilo principal, que esperar deja correr.
        return Pagina.esperar(20000, "WorkManager no ha acabado el trabajo", () -> {
            WorkInfo w = WorkManager.getInstance(app).getWorkInfoById(id).get();
            // Finished covers succeeded, failed and cancelled; a run count above 0 while ENQUEUED
            // means the worker asked for a retry. Without that second case a retry with backoff
            // would keep the loop waiting until the 20 s timeout.
            boolean acabado = w.getState().isFinished()
                || w.getRunAttemptCount() > 0 && w.getState() == WorkInfo.State.ENQUEUED;
            return acabado ? w : null;
        });
    }

    /** La pasada inmediata que programa activar. */
    private WorkInfo pasadaDeActivar(Pagina p) throws Exception {
        // The answer must say activo true before the immediate pass is awaited; the first WorkInfo
        // under AvisosPlugin.AHORA is taken, the only one activar enqueues.
        assertEquals(true, p.llamar("Avisos", "activar", null).getJSONObject("data").getBoolean("activo"));
        return esperar(trabajos(AvisosPlugin.AHORA).get(0).getId());
    }

    /** Otra pasada del trabajo, como la periódica. */
    private WorkInfo pasada() throws Exception {
        // A fresh one-time request of the same worker plays a periodic run; REPLACE under the
        // fixed name "otra" lets a test call this twice without queuing behind the earlier one.
        OneTimeWorkRequest otra = OneTimeWorkRequest.from(AvisosWorker.class);
        WorkManager.getInstance(app).enqueueUniqueWork("otra", ExistingWorkPolicy.REPLACE, otra);
        return esperar(otra.getId());
    }

    private List<Notification> mostradas() {
        // Lists what is currently posted; cancelAll empties it, so later checks see only what the
        // next pass posts.
        return shadowOf(notificaciones).getAllNotifications();
    }

    private static String titulo(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void estado() throws Exception {
        JSONObject r = conPermiso().llamar("Avisos", "estado", null).getJSONObject("data");
        // Before activar the state is inactive, while the granted permission and enabled
        // notifications are already reported.
        assertEquals(false, r.getBoolean("activo"));
        assertEquals("granted", r.getString("permiso"));
        assertEquals(true, r.getBoolean("notificaciones"));
    }

    @Test
    public void activarProgramaLosDosTrabajos() throws Exception {
        Pagina p = conPermiso();
        assertEquals(true, p.llamar("Avisos", "activar", null).getJSONObject("data").getBoolean("activo"));
        assertEquals(1, trabajos(AvisosPlugin.AHORA).size());
        WorkInfo periodico = trabajos(AvisosPlugin.TRABAJO).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, periodico.getState());
        // The periodic work repeats every four hours: 4 * 3,600,000 = 14,400,000 ms.
        assertEquals(4 * 3600_000L, periodico.getPeriodicityInfo().getRepeatIntervalMillis());
        // Activating also creates the notification channel the worker posts to.
        assertNotNull(notificaciones.getNotificationChannel(AvisosWorker.CANAL));
        assertEquals(true, p.llamar("Avisos", "estado", null).getJSONObject("data").getBoolean("activo"));
    }

    @Test
    public void activarSinPermisoOConLasNotificacionesApagadasSeRechaza() throws Exception {
        Pagina p = Pagina.desdeElLanzador();
        // mandar instead of llamar because without the permission activar waits on the dialog,
        // which is answered as denied on the next line.
        String id = p.mandar("Avisos", "activar", null);
        p.contestarPermiso(NOTIF, PackageManager.PERMISSION_DENIED);
        assertEquals("denegado", p.respuesta(id).getJSONObject("error").getString("code"));

        shadowOf(app).grantPermissions(NOTIF);
        // With the permission granted but the app's notifications switched off, activar fails with
        // code apagadas, and neither rejection leaves any work scheduled.
        shadowOf(notificaciones).setNotificationsEnabled(false);
        assertEquals("apagadas", p.llamar("Avisos", "activar", null).getJSONObject("error").getString("code"));
        assertTrue(trabajos(AvisosPlugin.TRABAJO).isEmpty());
        assertTrue(trabajos(AvisosPlugin.AHORA).isEmpty());
    }

    @Test
    public void desactivarCancelaLosDosTrabajos() throws Exception {
        // Sin red, la pasada inmediata espera y se puede cancelar.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Pagina p = conPermiso();
        p.llamar("Avisos", "activar", null);
        assertEquals(false, p.llamar("Avisos", "desactivar", null).getJSONObject("data").getBoolean("activo"));
        // Deactivating cancels both unique works, the periodic one and the immediate pass.
        assertEquals(WorkInfo.State.CANCELLED, trabajos(AvisosPlugin.TRABAJO).get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, trabajos(AvisosPlugin.AHORA).get(0).getState());
        assertEquals(false, p.llamar("Avisos", "estado", null).getJSONObject("data").getBoolean("activo"));
    }

    @Test
    public void trasActivarAvisaDeCadaBajadaYLasMarcaVistas() throws Exception {
        servidor(2);
        Pagina p = conPermiso();
        sesion("sessionid=s1", "csrftoken=t1");
        assertEquals(WorkInfo.State.SUCCEEDED, pasadaDeActivar(p).getState());
        // One notification per new notice, posted in the order the server listed them.
        assertEquals(2, mostradas().size());
        assertEquals("⬇ Cosa 1", titulo(mostradas().get(0)));
        assertEquals("[a1, a2]", servidor.vistos().toString());

        // After clearing the shade, a second pass gets an empty list because a1 and a2 are now
        // seen, so nothing is posted again.
        notificaciones.cancelAll();
        assertEquals(WorkInfo.State.SUCCEEDED, pasada().getState());
        assertTrue(mostradas().isEmpty());
    }

    @Test
    public void deCuatroEnAdelanteSaleUnaSolaYSeRecuerdanLosUltimos300() throws Exception {
        servidor(5);
        Pagina p = conPermiso();
        sesion("sessionid=s1", "csrftoken=t1");
        // 297 ya mostrados antes: con los 5 nuevos son 302 y se olvidan los dos primeros.
        JSONArray antes = new JSONArray();
        for (int i = 1; i <= 297; i++) antes.put("v" + i);
        // Seeds the worker's remembered ids in its own preferences under the key "mostrados", as a
        // JSON array string, the format read back below.
        app.getSharedPreferences(AvisosWorker.PREFS, Context.MODE_PRIVATE).edit().putString("mostrados", antes.toString()).apply();

        pasadaDeActivar(p);
        // From four new notices on (here five) a single summary carrying the count is posted
        // instead of one per notice, yet all five are still reported as seen.
        assertEquals(1, mostradas().size());
        assertEquals("⬇ Han bajado 5 cosas que te interesan", titulo(mostradas().get(0)));
        assertEquals(5, servidor.vistos().size());
        JSONArray recordados = new JSONArray(app.getSharedPreferences(AvisosWorker.PREFS, Context.MODE_PRIVATE).getString("mostrados", ""));
        // 297 + 5 = 302 ids are cut to the newest 300: v1 and v2 drop, so the list runs from v3 at
        // index 0 to a5 at index 299.
        assertEquals(300, recordados.length());
        assertEquals("v3", recordados.getString(0));
        assertEquals("a5", recordados.getString(299));
    }

    @Test
    public void sinSesionAvisaUnaSolaVezDeQueHayQueVolverAEntrar() throws Exception {
        servidor(2);
        Pagina p = conPermiso();
        // No cookies were set, so the server answers 403 and the worker posts the notice to log in
        // again instead of any notice from the site.
        pasadaDeActivar(p);
        assertEquals(1, mostradas().size());
        assertEquals("Vuelve a entrar para seguir recibiendo avisos", titulo(mostradas().get(0)));

        notificaciones.cancelAll();
        // A second pass still without a session posts nothing: the log-in notice is given only
        // once.
        pasada();
        assertTrue(mostradas().isEmpty());

        // Con la sesión cerrada el sitio contesta 403; activar de nuevo vuelve a avisar.
        sesion("sessionid=", "csrftoken=t1");
        // Activating again makes the 403 from the empty sessionid bring the log-in notice back,
        // and nothing is marked seen.
        pasadaDeActivar(p);
        assertEquals(1, mostradas().size());
        assertTrue(servidor.vistos().isEmpty());
    }

    @Test
    public void conElServidorCaidoOSinConexionSeReintenta() throws Exception {
        otro = ServidorAvisos.https(8443, Paths.get("target/localhost.p12"));
        // A bare server on the same port that answers 502 with no body (length -1) to every path
        // plays a site that is down.
        otro.createContext("/", ex -> {
            ex.sendResponseHeaders(502, -1);
            ex.close();
        });
        otro.start();
        Pagina p = conPermiso();
        sesion("sessionid=s1", "csrftoken=t1");
        WorkInfo caido = pasadaDeActivar(p);
        // A failed fetch ends in a retry: the work is back in ENQUEUED after one run, which
        // esperar counts as done.
        assertEquals(WorkInfo.State.ENQUEUED, caido.getState());
        assertEquals(1, caido.getRunAttemptCount());

        // With the server stopped the connection is refused, and this too ends in a retry with no
        // notification.
        otro.stop(0);
        WorkInfo sinConexion = pasada();
        assertEquals(WorkInfo.State.ENQUEUED, sinConexion.getState());
        assertEquals(1, sinConexion.getRunAttemptCount());
        assertTrue(mostradas().isEmpty());
    }

    @Test
    public void apagadoNoMiraNada() throws Exception {
        servidor(2);
        conPermiso();
        sesion("sessionid=s1", "csrftoken=t1");
        // Without activar, a pass run directly still succeeds but posts nothing and marks nothing
        // seen, even with a session and pending notices.
        assertEquals(WorkInfo.State.SUCCEEDED, pasada().getState());
        assertTrue(mostradas().isEmpty());
        assertTrue(servidor.vistos().isEmpty());
    }
}
