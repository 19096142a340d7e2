package org.velvobex.carro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pregunta al servidor, con la sesión de la web, si ha bajado algo y avisa
 * en el móvil aunque la app esté cerrada.
 *
 * Para entrar en la sesión usa las cookies que ya tiene el WebView, no
 * tokens.
 */
public class AvisosWorker extends Worker {
    /**
     * Keys in this file: "activo", "sesion_avisada" and "mostrados". AvisosPlugin opens it by this
     * name.
     */
    static final String PREFS = "avisos";
    static final String CANAL = "bajadas";
    static final String EXTRA_RUTA = "org.velvobex.carro.RUTA";
    /** A partir de cuántos avisos juntos sale uno solo. */
    static final int JUNTAR_DESDE = 4;
    /** Qué avisos tiene ya vistos, para no repetir, con tope para que no crezca sin fin. */
    static final int RECORDAR = 300;

    public AvisosWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Si el usuario lo ha apagado no mira nada, por si un trabajo ya en
        // marcha se ha saltado la cancelación.
        if (!prefs.getBoolean("activo", false)) {
            return Result.success();
        }

        String base = servidor(ctx);
        if (base == null) {
            // Sin servidor https configurado no hay nada que preguntar: no es
            // un fallo, no se reintenta.
            return Result.success();
        }

        String cookies = leerCookies(base);
        // Without the session cookie the request cannot succeed. The user is warned once, and
        // success means no retry until the next period.
        if (cookies == null || !cookies.contains("sessionid=")) {
            avisarDeLaSesion(ctx, prefs);
            return Result.success();
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(base + "/api/avisos/").openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx lands in the "not 200" branch below.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Cookie", cookies);
            con.setRequestProperty("Accept", "application/json");

            int estado = con.getResponseCode();
            // Sin sesión válida: se avisa de que hay que volver a entrar.
            if (estado == 401 || estado == 403) {
                avisarDeLaSesion(ctx, prefs);
                return Result.success();
            }
            // Fallo del servidor: vuelve a probar con la espera que pone
            // WorkManager.
            if (estado >= 500) return Result.retry();

            // Any other code, such as 3xx or 404, ends the run without a retry until the next
            // period.
            if (estado != 200) return Result.success();

            // Renewed cookies are saved before the body is parsed, so they are kept even if the
            // body turns out not to be valid JSON.
            guardarCookies(base, con.getHeaderFields());
            JSONObject cuerpo = new JSONObject(leer(con.getInputStream()));
            // Ha contestado con sesión, así que no hay queja pendiente.
            prefs.edit().putBoolean("sesion_avisada", false).apply();
            JSONArray avisos = cuerpo.optJSONArray("avisos");
            if (avisos == null || avisos.length() == 0) return Result.success();

            // Sin notificaciones no hace falta seguir.
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                return Result.success();
            }

            // Solo los que NO se han avisado ya.
            JSONArray yaVistos = new JSONArray(prefs.getString("mostrados", "[]"));
            List<JSONObject> nuevos = new ArrayList<>();
            for (int i = 0; i < avisos.length(); i++) {
                JSONObject a = avisos.optJSONObject(i);
                if (a == null) continue;
                String id = a.optString("id", "");
                // An alert without an id is skipped: it could be neither remembered nor marked as
                // seen.
                if (!id.isEmpty() && !contiene(yaVistos, id)) nuevos.add(a);
            }

            // Ids shown in an earlier run are sent to the server again. If that run's marking POST
            // failed, the server still returns them, and this marks them without notifying twice.
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < avisos.length(); i++) {
                JSONObject a = avisos.optJSONObject(i);
                if (a != null && contiene(yaVistos, a.optString("id", ""))) {
                    // Ya se le ha avisado en otra vuelta: solo se marca.
                    ids.add(a.optString("id"));
                }
            }

            if (!nuevos.isEmpty()) {
                // Alerts are shown before being stored. If the process dies in between, they may
                // be shown again rather than lost.
                mostrar(ctx, nuevos);
                for (JSONObject a : nuevos) {
                    ids.add(a.optString("id"));
                    yaVistos.put(a.optString("id"));
                }
                // Only the newest RECORDAR ids are kept. For example, 305 stored ids become the
                // last 300.
                prefs.edit().putString("mostrados", recortar(yaVistos).toString()).apply();
            }

            // Se marcan en el servidor los ya avisados.
            if (!ids.isEmpty()) marcarVistos(base, cookies, ids);

            return Result.success();
        } catch (Exception e) {
            // Network, I/O and JSON errors retry with WorkManager's backoff.
            return Result.retry();
        } finally {
            // Salga como salga, suelta la conexión y su respuesta.
            if (con != null) con.disconnect();
        }
    }

    /** Avisa una sola vez de que la sesión se ha cerrado. */
    private void avisarDeLaSesion(Context ctx, SharedPreferences prefs) {
        // "sesion_avisada" is only set after notify succeeds. If posting fails, the next run tries
        // again.
        if (prefs.getBoolean("sesion_avisada", false)) return;
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;

        crearCanal(ctx);
        try {
            NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setContentTitle("Vuelve a entrar para seguir recibiendo avisos")
                .setContentText("Tu sesión en la aplicación se ha cerrado.")
                .setAutoCancel(true)
                .setContentIntent(alTocar(ctx, "/entrar/?next=/cuenta/", 2));
            // A fixed id 2 makes a repeated warning replace the previous one instead of stacking.
            // Id 1 is the grouped summary.
            NotificationManagerCompat.from(ctx).notify(2, n.build());
            prefs.edit().putBoolean("sesion_avisada", true).apply();
        } catch (SecurityException ignorada) {
        }
    }

    static void crearCanal(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so changing the name or importance here does not
        // affect devices that already have it.
        if (nm == null || nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(
            CANAL, "Bajadas de precio", NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription("Cuando baja algo de tus listas o de lo que sigues (🔔).");
        nm.createNotificationChannel(canal);
    }

    private void mostrar(Context ctx, List<JSONObject> nuevos) {
        crearCanal(ctx);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        try {
            // With 1 to 3 new alerts, each gets its own notification. From 4 on, they are grouped
            // into one.
            if (nuevos.size() < JUNTAR_DESDE) {
                // Uno por uno, con el texto entero.
                for (JSONObject a : nuevos) {
                    String id = a.optString("id");
                    NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CANAL)
                        .setSmallIcon(R.drawable.ic_aviso)
                        .setContentTitle(a.optString("titulo", "Ha bajado algo"))
                        .setContentText(a.optString("texto", ""))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(a.optString("texto", "")))
                        .setAutoCancel(true)
                        .setContentIntent(alTocar(ctx, a.optString("ruta", "/lista/"), id.hashCode()));
                    // The same alert id always gives the same notification id and request code, so
                    // a repeat replaces the earlier one.
                    nm.notify(id.hashCode(), n.build());
                }
                return;
            }

            // Varios juntos → uno solo, que resume y deja ver los primeros.
            NotificationCompat.InboxStyle caja = new NotificationCompat.InboxStyle();
            // At most six lines are shown. For example, 9 new alerts give six lines plus "y 3
            // más".
            for (int i = 0; i < nuevos.size() && i < 6; i++) {
                // The leading arrow is stripped because the summary title already starts with one.
                caja.addLine(nuevos.get(i).optString("titulo", "").replaceFirst("^⬇ ", ""));
            }
            if (nuevos.size() > 6) caja.setSummaryText("y " + (nuevos.size() - 6) + " más");

            String titulo = "⬇ Han bajado " + nuevos.size() + " cosas que te interesan";
            NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setContentTitle(titulo)
                .setContentText("De tus listas y de lo que sigues (🔔)")
                .setStyle(caja)
                .setNumber(nuevos.size())
                .setAutoCancel(true)
                // Lleva a sus listas.
                .setContentIntent(alTocar(ctx, "/lista/", 1));
            // A fixed id 1 means a new summary replaces the previous one.
            nm.notify(1, n.build());
        } catch (SecurityException sinPermiso) {
            // Por si revocan el permiso entre medias, mejor no tirar la app.
        }
    }

    /** Abre la app en la ruta que dice el aviso. */
    static PendingIntent alTocar(Context ctx, String ruta, int codigo) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra(EXTRA_RUTA, ruta);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code keeps PendingIntents apart. Two with the same code would share one
        // Intent, and FLAG_UPDATE_CURRENT would overwrite the earlier route. FLAG_IMMUTABLE is
        // required from API 31.
        return PendingIntent.getActivity(
            ctx, codigo, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Lee las cookies del WebView para el servidor, en el hilo principal. */
    static String leerCookies(String base) {
        // CookieManager is used on the main thread. The worker thread posts the read there and
        // waits for it.
        AtomicReference<String> fuera = new AtomicReference<>(null);
        CountDownLatch hecho = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    fuera.set(CookieManager.getInstance().getCookie(base));
                } catch (Throwable e) {
                    fuera.set(null);
                } finally {
                    hecho.countDown();
                }
            }
        });
        try {
            // Waits at most 10 s. On timeout or interrupt the result is null, which doWork treats
            // as no session; the interrupt flag is restored.
            hecho.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fuera.get();
    }

    /** Guarda en el WebView las cookies que haya renovado el servidor. */
    private static void guardarCookies(String base, Map<String, List<String>> cabeceras) {
        if (cabeceras == null) return;
        List<String> nuevas = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : cabeceras.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie") && e.getValue() != null) {
                nuevas.addAll(e.getValue());
            }
        }
        if (nuevas.isEmpty()) return;
        // The write is not awaited. flush persists the cookies so the WebView and the next run see
        // the renewed session.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager cm = CookieManager.getInstance();
                    for (String c : nuevas) {
                        cm.setCookie(base, c);
                    }
                    cm.flush();
                } catch (Throwable ignorada) {
                }
            }
        });
    }

    /** Da por vistos en el servidor los avisos indicados. */
    private static void marcarVistos(String base, String cookies, List<String> ids) {
        try {
            // Django exige el testigo en los POST; viaja en su propia cookie.
            String csrf = "";
            // The Cookie header looks like "a=1; b=2". If there is no csrftoken, an empty
            // X-CSRFToken is sent.
            for (String trozo : cookies.split(";")) {
                String t = trozo.trim();
                if (t.startsWith("csrftoken=")) csrf = t.substring("csrftoken=".length());
            }

            JSONObject cuerpo = new JSONObject();
            JSONArray lista = new JSONArray();
            for (String id : ids) lista.put(id);
            cuerpo.put("ids", lista);
            byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection con =
                (HttpURLConnection) new URL(base + "/api/avisos/vistos/").openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Cookie", cookies);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-CSRFToken", csrf);
            // Las comprobaciones contra falsificación entre webs miran las
            // cabeceras del navegador; a mano hay que ponérselas.
            con.setRequestProperty("Origin", base);
            con.setRequestProperty("Referer", base + "/");
            try (OutputStream out = con.getOutputStream()) {
                out.write(datos);
            }
            // Si falla, se vuelven a marcar en la siguiente vuelta.
            con.getResponseCode();
            con.disconnect();
        } catch (Exception ignorada) {
        }
    }

    static String servidor(Context ctx) {
        // El mismo que usa la web: el de capacitor.config.json.
        try (InputStream in = ctx.getAssets().open("capacitor.config.json")) {
            JSONObject cfg = new JSONObject(leer(in));
            // Trailing slashes are removed so that base + "/api/..." never has a double slash; a
            // URL ending in "//" loses both.
            String url = cfg.getJSONObject("server").getString("url");
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            // Only https is accepted. Any other scheme, a missing key or an unreadable file gives
            // null, and the worker then does nothing.
            return url.startsWith("https://") ? url : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] trozo = new byte[8192];
        int n;
        while ((n = in.read(trozo)) > 0) buf.write(trozo, 0, n);
        // The whole body is held in memory and decoded as UTF-8.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean contiene(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            if (id.equals(a.optString(i))) return true;
        }
        return false;
    }

    private static JSONArray recortar(JSONArray a) {
        if (a.length() <= RECORDAR) return a;
        JSONArray b = new JSONArray();
        // Keeps the tail of the array, which holds the most recently shown ids.
        for (int i = a.length() - RECORDAR; i < a.length(); i++) b.put(a.optString(i));
        return b;
    }
}
