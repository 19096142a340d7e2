/*
 * Relies on Pagina for the device setup Robolectric lacks, and only prints what it finds without
 * asserting anything, so it passes even when a plugin is missing or nothing is loaded.
 */
package org.velvobex.carro;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arranca la app aquí, con Robolectric haciendo de Android: MainActivity desde el lanzador, y
 * dice qué muestra. No es una prueba (surefire no la coge sola): `mvn -q test -Dtest=Arranque`.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() {
        Pagina p = Pagina.desdeElLanzador();
        StringBuilder plugins = new StringBuilder();
        for (String id : new String[] {"Carro", "Dictado", "Avisos"}) {
            PluginHandle h = p.actividad.getBridge().getPlugin(id);
            // A plugin the bridge does not know gives a null handle, which is printed as missing
            // instead of stopping the run.
            plugins.append(' ').append(id).append(h == null ? " (falta)" : "");
        }
        System.out.println("MainActivity arrancada desde el lanzador.");
        System.out.println("Puente de Capacitor con los plugins:" + plugins);
        System.out.println("El WebView carga: " + shadowOf(p.web).getLastLoadedUrl());
    }
}
