/*
 * Checks MainActivity itself: the bridge registers the three plugins and loads the site origin. A
 * tap intent built by AvisosWorker.alTocar opens its route on that origin, both at launch and
 * through a new intent. The route extra is removed once used, and routes that are not a path on
 * the site are ignored.
 */
package org.velvobex.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVIDOR = "https://localhost:8443";

    @Test
    public void arrancaConElPuenteYLosTresPluginsYCargaElServidor() {
        Pagina p = Pagina.desdeElLanzador();
        for (String plugin : new String[] {"Carro", "Dictado", "Avisos"}) {
            assertNotNull(plugin, p.actividad.getBridge().getPlugin(plugin));
        }
        assertEquals(SERVIDOR, shadowOf(p.web).getLastLoadedUrl());
    }

    /** El intent que lleva la notificación de un aviso, el que se lanza al tocarla. */
    private static Intent toque(String ruta) {
        // alTocar gives a PendingIntent; its saved Intent is what Android would deliver when the
        // notification is tapped.
        return shadowOf(AvisosWorker.alTocar(RuntimeEnvironment.getApplication(), ruta, 7)).getSavedIntent();
    }

    @Test
    public void tocarUnAvisoAbreSuRutaAlArrancarYConLaAppAbierta() {
        Pagina p = new Pagina(toque("/producto/7/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVIDOR + "/producto/7/", shadowOf(p.web).getLastLoadedUrl());
        // The extra is cleared once used, both from the launch intent and from a later one.
        assertFalse(p.actividad.getIntent().hasExtra(AvisosWorker.EXTRA_RUTA));

        Intent otro = toque("/lista/");
        p.controlador.newIntent(otro);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVIDOR + "/lista/", shadowOf(p.web).getLastLoadedUrl());
        assertFalse(otro.hasExtra(AvisosWorker.EXTRA_RUTA));
    }

    @Test
    public void unaRutaQueNoEsDelSitioSeIgnora() {
        Pagina p = new Pagina(toque("//otro.example/"));
        // An absolute URL, a backslash path and a relative path are all refused like the
        // protocol-relative one, so the WebView keeps the origin it loaded at start.
        for (String ruta : new String[] {"https://otro.example/", "/a\\b", "lista/"}) {
            p.controlador.newIntent(toque(ruta));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SERVIDOR, shadowOf(p.web).getLastLoadedUrl());
    }
}
