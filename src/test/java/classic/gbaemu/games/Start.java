/*
 * Prints, rather than asserts, each content-frame child with its class and visibility, then each
 * file in the private "data" directory with its size, after a full activity setup.
 */
package classic.gbaemu.games;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host, and prints what it then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ViewGroup content = (ViewGroup) app.findViewById(android.R.id.content);
        System.out.println("Content frame:");
        // Children are listed in index order, the same order AppTest relies on.
        for (int a = 0; a < content.getChildCount(); a++) {
            View view = content.getChildAt(a);
            boolean visible = view.getVisibility() == View.VISIBLE;
            System.out.println("  " + view.getClass().getName() + (visible ? " visible" : " hidden"));
        }
        File datadir = app.getDir("data", App.MODE_PRIVATE);
        System.out.println("Data dir " + datadir + ":");
        for (File file : datadir.listFiles()) {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
        }
    }
}
