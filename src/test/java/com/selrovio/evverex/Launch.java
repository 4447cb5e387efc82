/*
 * Runs the app's start under Robolectric the way a launcher would. It resolves the manifest's
 * launcher activity, then builds each activity that the previous one started, until the chain ends
 * or a class cannot be loaded. The last activity that did not finish during setup is the one
 * shown. Its view tree is printed and drawn into a PNG. Storage stats are registered first, so the
 * started screens see free space.
 */
package com.selrovio.evverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: starts the launcher activity that the manifest names,
 * follows the activity it starts, prints the texts on screen and writes target/screenshots/launch.png.
 * Not matched by surefire's default includes: run it with  mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // the device's storage: 4 GB free
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000);
        // This matches only this package's MAIN/LAUNCHER activities, and the first match is taken,
        // so at least one must exist.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        Intent next = new Intent(main).setClassName(ctx, found.get(0).activityInfo.name);
        Activity shown = null;
        while (next != null && next.getComponent() != null) {
            String name = next.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("could not start " + name + ": it is not in the build yet (README, \"Files still out\")");
                break;
            }
            System.out.println("started " + name);
            // setup runs create, start and resume, so the window is laid out before its views are
            // read.
            Activity act = Robolectric.buildActivity(cls, next).setup().get();
            if (!act.isFinishing()) shown = act;
            Intent started = shadowOf(act).getNextStartedActivity();
            // The chain stops when nothing was started, when the intent has no component, or when
            // an activity starts itself again, which would otherwise loop without end.
            next = started == null || started.getComponent() == null || started.getComponent().getClassName().equals(name) ? null : started;
        }
        if (shown == null) return;
        View root = shown.getWindow().getDecorView();
        dump(root, "");
        // The bitmap takes the decor view's laid-out size (360x640 dp at xhdpi's factor of 2).
        // NATIVE graphics mode makes draw() render real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File("target/screenshots/launch.png");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }

    /**
     * Prints one line per visible view of nonzero width, indented two spaces per depth, with the
     * text of any TextView. Recursion enters every child, so a visible child inside a hidden group
     * still prints.
     */
    static void dump(View v, String indent) {
        String txt = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v.getVisibility() == View.VISIBLE && v.getWidth() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + txt);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
