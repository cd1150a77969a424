package com.mivorio.dev540217.app741831;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import localserver.ContentServer;

/**
 * Runs the services that the app binds and starts, as Android would: the bound ones as one
 * instance each, the intent services one start at a time. As a rule, it also runs the local
 * content server on the port that the sample names, for the duration of each test.
 */
final class AppDriver extends ExternalResource {
    private static final String P = "com.mivorio.dev540217.app741831.";
    /** The first episode of the local server's podcast feed */
    static final String EPISODE = "http://localhost:8765/audio/tone-440.wav";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = bound(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
    final AudioCacheService cacheService = bound(AudioCacheService.class, P + "AudioCache.action.START");

    ContentServer server;

    AppDriver() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Override
    protected void before() throws IOException {
        server = new ContentServer(8765);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** A service that the bind intents with these actions reach */
    private <T extends Service> T bound(Class<T> serviceClass, String... actions) {
        T service = Robolectric.buildService(serviceClass).create().get();
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                    new ComponentName(app, serviceClass), service.onBind(null));
        }
        return service;
    }

    /**
     * Runs every start request, and the ones those make, until none is left.
     */
    void runServices() throws Exception {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (serviceClass == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get(), intent);
            }
            idle();
        }
    }

    /**
     * Lets the main thread run what is due and the background tasks finish, until done holds.
     */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from its entry on the home list, as a user does, and lets it load its playlist. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T openScreen(String title) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int entry = 0;
        while (!title.equals(list.getAdapter().getItem(entry))) {
            entry++;
        }
        shadowOf(list).performItemClick(entry);
        Intent open = shadowOf(home).getNextStartedActivity();
        Class<T> screenClass = (Class<T>) Class.forName(open.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenClass, open).setup().get();
        runServices();
        return screen;
    }

    /** The row of the screen's list at position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the context menu that a long press on the view opens. */
    static List<String> contextMenu(View view) {
        view.performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the entry of the context menu that a long press on the view opens. */
    static void choose(View view, String title) {
        int position = contextMenu(view).indexOf(title);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
        idle();
    }

    /** Chooses track info on the row and returns the dialog that stays once the lookup is over (dialog 3 removed). */
    Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        choose(row(screen, position), "Track info");
        await(() -> shadowOf(screen).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
