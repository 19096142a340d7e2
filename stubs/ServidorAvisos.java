/*
 * Sustituto (stand-in) de la API de avisos del sitio, que no es parte de este proyecto: lo justo
 * para que AvisosWorker tenga con quién hablar en esta máquina, por HTTPS en localhost.
 *
 *   GET  /api/avisos/         403 sin cookie sessionid; si no, {"avisos": [...]} con los que aún
 *                             no están vistos.
 *   POST /api/avisos/vistos/  {"ids": [...]}: los da por vistos; 403 si la cabecera X-CSRFToken
 *                             no es la cookie csrftoken.
 *
 * Los avisos ({"id", "titulo", "texto", "ruta"}) se leen al arrancar de un fichero JSON (una lista).
 * El certificado para localhost lo hace keytool la primera vez, en el almacén PKCS12 que se le da.
 * Arranque: ver README.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves notices as JSON over HTTPS on localhost: https creates the server, first generating a
 * self-signed localhost key pair with keytool into the PKCS12 store under the password CLAVE when
 * that file is missing, and the constructor then starts it. atender requires a non-empty sessionid
 * cookie; a GET returns the loaded notices whose id is not yet in vistos, while a POST first
 * requires the csrftoken cookie to equal the X-CSRFToken header and then adds each given id to
 * vistos. atender and vistos() both lock the instance, vistos() returns a copy, and any exception
 * inside atender is answered with 400 and an empty object.
 */
public final class ServidorAvisos {
    public static final String CLAVE = "carro-local";

    private final HttpsServer servidor;
    private final JSONArray avisos;
    private final Set<String> vistos = new LinkedHashSet<>();

    public ServidorAvisos(int puerto, Path almacen, JSONArray avisos) throws Exception {
        this.avisos = avisos;
        servidor = https(puerto, almacen);
        servidor.createContext("/api/avisos/", this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws Exception {
        // ServidorAvisos <avisos.json> [puerto] [almacén .p12]
        JSONArray avisos = new JSONArray(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path almacen = Paths.get(args.length > 2 ? args[2] : "target/localhost.p12");
        new ServidorAvisos(puerto, almacen, avisos);
        System.out.println("Avisos en https://localhost:" + puerto + "/api/avisos/ (" + avisos.length() + ")");
    }

    public void parar() {
        servidor.stop(0);
    }

    public synchronized Set<String> vistos() {
        return new LinkedHashSet<>(vistos);
    }

    /** Un servidor HTTPS en localhost con el certificado del almacén, que se hace si no está. */
    public static HttpsServer https(int puerto, Path almacen) throws Exception {
        if (!Files.exists(almacen)) {
            if (almacen.getParent() != null) Files.createDirectories(almacen.getParent());
            Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", almacen.toString(), "-storepass", CLAVE)
                .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool no ha hecho el certificado");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(almacen.toFile())) {
            ks.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", puerto), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        return s;
    }

    private synchronized void atender(HttpExchange ex) throws IOException {
        try {
            Map<String, String> cookies = cookies(ex.getRequestHeaders().getFirst("Cookie"));
            String sesion = cookies.get("sessionid");
            if (sesion == null || sesion.isEmpty()) {
                contestar(ex, 403, new JSONObject().put("detail", "sin sesión"));
                return;
            }
            String ruta = ex.getRequestURI().getPath();
            if (ruta.equals("/api/avisos/") && ex.getRequestMethod().equals("GET")) {
                JSONArray pendientes = new JSONArray();
                for (int i = 0; i < avisos.length(); i++) {
                    JSONObject a = avisos.getJSONObject(i);
                    if (!vistos.contains(a.getString("id"))) pendientes.put(a);
                }
                contestar(ex, 200, new JSONObject().put("avisos", pendientes));
            } else if (ruta.equals("/api/avisos/vistos/") && ex.getRequestMethod().equals("POST")) {
                String csrf = cookies.get("csrftoken");
                if (csrf == null || csrf.isEmpty() || !csrf.equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
                    contestar(ex, 403, new JSONObject().put("detail", "CSRF"));
                    return;
                }
                String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray ids = new JSONObject(cuerpo).getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) vistos.add(ids.getString(i));
                contestar(ex, 200, new JSONObject().put("vistos", ids.length()));
            } else {
                contestar(ex, 404, new JSONObject().put("detail", "no existe"));
            }
        } catch (Exception e) {
            contestar(ex, 400, new JSONObject());
        }
    }

    private static Map<String, String> cookies(String cabecera) {
        Map<String, String> r = new HashMap<>();
        if (cabecera == null) return r;
        for (String trozo : cabecera.split(";")) {
            int igual = trozo.indexOf('=');
            if (igual > 0) r.put(trozo.substring(0, igual).trim(), trozo.substring(igual + 1).trim());
        }
        return r;
    }

    private static void contestar(HttpExchange ex, int estado, JSONObject cuerpo) throws IOException {
        byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }
}
