/*
 * Runs the app's launcher activity under Robolectric and reports what it shows. It asks the
 * package manager for the launch intent, builds that activity through setup() and idles the main
 * looper so posted work has run. It then prints the visible view tree and the markers held by the
 * activity's locationViewManager field. Last, it draws the decor view into a bitmap and saves it
 * as a PNG.
 */
package de.evtevo.pia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.map.LocationViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (not one of the tests):
 * {@code mvn -B test -Dtest=PiaStart}. It starts the manifest's launcher activity through its
 * lifecycle, prints what the screen shows and writes target/pia-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiaStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry; without one,
        // getLaunchIntentForPackage gives null and the next line fails with a
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, post-create and resume and makes the window visible. The
        // idle afterwards runs what the activity posted to the main thread before anything is
        // read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        // Read by reflection, so this works only for a launcher activity with a field of exactly
        // this name; a rename fails at run time.
        LocationViewManager<LocationInfo, ?> manager = ReflectionHelpers.getField(activity, "locationViewManager");
        // Used as a size query: the call with null gives the count, and the next call fills an
        // array of that length.
        LocationInfo[] locations = new LocationInfo[manager.currentLocations(null)];
        manager.currentLocations(locations);
        System.out.println("Markers on the map: " + locations.length);
        for (LocationInfo location : locations) {
            System.out.println("  " + location.name() + " (" + location.lat() + ", " + location.lon() + ")");
        }

        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size is the window size; a width or height
        // of 0 would make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the project folder whose target
        // directory the build has made.
        File png = new File("target/pia-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints one line per visible TextView, with its text, or per
     * other view with a content description. A view that is not VISIBLE is skipped together with
     * its whole subtree. Children get the same indent, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
