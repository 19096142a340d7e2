package org.velvobex.carro;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle estado) {
        // Los plugins se registran antes de super.onCreate.
        registerPlugin(CarroPlugin.class);
        registerPlugin(DictadoPlugin.class);
        registerPlugin(AvisosPlugin.class);
        super.onCreate(estado);
        abrirRuta(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        abrirRuta(intent);
    }

    /**
     * Si el intent trae una ruta del sitio, la carga en la vista web con la
     * dirección del servidor delante.
     */
    private void abrirRuta(Intent intent) {
        if (intent == null) return;
        String ruta = intent.getStringExtra(AvisosWorker.EXTRA_RUTA);
        if (ruta == null) return;
        // The extra is removed before validating, so the same intent never opens a route twice,
        // even when the route is rejected or dropped below.
        intent.removeExtra(AvisosWorker.EXTRA_RUTA);
        // Solo paths del sitio; cualquier otra cosa se ignora.
        if (!ruta.startsWith("/") || ruta.startsWith("//") || ruta.contains("\\")) return;
        String base = AvisosWorker.servidor(this);
        // Without a server or a bridge the route is lost, since the extra is already gone.
        if (base == null || getBridge() == null) return;
        final WebView vista = getBridge().getWebView();
        final String url = base + ruta;
        vista.post(new Runnable() {
            @Override
            public void run() {
                vista.loadUrl(url);
            }
        });
    }
}
