package org.velvobex.carro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYLosTresPluginsYCargaElServidor() {
        Pagina p = Pagina.desdeElLanzador();
        for (String plugin : new String[] {"Carro", "Dictado", "Avisos"}) {
            assertNotNull(plugin, p.actividad.getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost:8443", shadowOf(p.web).getLastLoadedUrl());
    }
}
