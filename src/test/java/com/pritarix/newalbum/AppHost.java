/*
 * A test fixture that stands in for the Android system around the app under Robolectric. The
 * constructor clears static state left by an earlier test and creates the cache service. Tests
 * then start services through the app and call run to drain them, while listen and actions record
 * the local broadcasts those services send. serve starts the file server whose base URL tests put
 * in front of track names, and close stops it.
 */
package com.pritarix.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the tests what Android does for the app: runs each service that the app starts, binds
 * AudioCacheService, and serves the album's files over HTTP on a free port of 127.0.0.1.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receivers that listen registers.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so that a test can destroy the service and then call startCache to get a fresh one.
     */
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cache;
    private HttpServer server;

    AppHost() throws Exception {
        // one LocalBroadcastManager per process: a new one for each test's application
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null instance makes the next getInstance build a manager for this test's application.
        instance.set(null, null);
        // AsyncTask work runs on the calling thread, its results on the main looper
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // These static holders outlive a test, so they are cleared before the cache service is
        // created.
        Audio588916_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache", null);
        AudioCacheService.putCacheMap("other_cache", null);
        startCache();
    }

    /**
     * Creates AudioCacheService anew, as Android does after the last one was destroyed.
     */
    void startCache() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Later bindService calls for AudioCacheService receive this instance's binder; calling
        // this again replaces the earlier binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Records the local broadcasts of the given actions into broadcasts.
     */
    void listen(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // Every category of an intent must appear in the filter for the intent to match, so
        // broadcasts that carry the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered, so listening for one action twice records each of its
        // broadcasts twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in ".broadcast.DOWNLOADED"
            // gives "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Runs every service started so far, and what those start in turn, each on its own intent.
     */
    void run() throws Exception {
        // Idling first delivers work the test has posted, and that work may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so services started while one
        // intent is handled are picked up in later turns.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Robolectric records bindService's intent, which has no action, among these
                if (intent.getAction() != null) {
                    // The bound instance handles the command, so its state carries over from one
                    // intent to the next.
                    cache.onStartCommand(intent, 0, 0);
                }
            } else {
                // Every other service is created anew for each intent, and its onHandleIntent is
                // called on the test thread; that method must be declared on the class itself.
                @SuppressWarnings("unchecked")
                final Service service = Robolectric.buildService((Class<Service>) type, intent)
                        .create().get();
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Results posted to the main looper arrive before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves any path: ".mp3" as audio/mpeg, ".html" as text/html, the path itself as the body;
     * other paths are not found. Returns the base URL.
     */
    String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String path = exchange.getRequestURI().getPath();
                final byte[] body = path.getBytes("UTF-8");
                final String type = path.endsWith(".mp3") ? "audio/mpeg"
                        : path.endsWith(".html") ? "text/html; charset=utf-8" : null;
                if (type == null) {
                    // A length of -1 sends the response with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    File file(final String name) {
        return app.getFileStreamPath(name);
    }
}
