package com.mivorio.dev540217.app741831;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import localserver.ContentServer;

/**
 * The app's start on this host, under Robolectric: it starts the launcher and prints what it
 * shows; with -Dscreen=NAME it opens that screen from the launcher's list and prints its tracks.
 * It starts the local content server on port 8765 unless one runs there. pom.xml leaves it out of
 * the tests; run it with mvn -q test -Dtest=AppStart [-Dscreen=Audio260908].
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server;
        try {
            server = new ContentServer(8765);
            server.start();
        } catch (IOException portTaken) {
            server = null;
        }
        try {
            AppDriver driver = new AppDriver();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ListView list = (ListView) home.findViewById(R.id.home_list);
            System.out.println("== " + home.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + list.getAdapter().getItem(i));
            }
            String name = System.getProperty("screen", "");
            for (int i = 0; i < list.getAdapter().getCount() && !name.isEmpty(); i++) {
                shadowOf(list).performItemClick(i);
                Intent opened = shadowOf(home).getNextStartedActivity();
                if (opened != null && opened.getComponent() != null && opened.getComponent().getShortClassName().endsWith("." + name)) {
                    Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
                    AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(screenClass, opened).setup().get();
                    driver.runServices();
                    System.out.println("== " + screen.getSupportActionBar().getTitle());
                    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
                    for (int row = 0; recycler.getAdapter() != null && row < recycler.getAdapter().getItemCount(); row++) {
                        AudioItem item = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
                        System.out.println("  " + item.title + " - " + item.description);
                    }
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
