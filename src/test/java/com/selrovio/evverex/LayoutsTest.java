/*
 * Inflates every XML file under src/main/res/layout by its resource name, under a Material Light
 * theme, so each layout and its custom views must build.
 */
package com.selrovio.evverex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of src/main/res/layout inflates, custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.setTheme(android.R.style.Theme_Material_Light);
        // The relative path resolves from the working directory, the module root under Maven; the
        // count check catches a wrong or empty folder.
        File[] files = new File("src/main/res/layout").listFiles();
        assertTrue(files.length > 40);
        for (File f : files) {
            String name = f.getName().replace(".xml", "");
            int id = ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
            assertTrue(name, id != 0);
            // A parent is passed for layout params, but the view is not attached to it.
            View v = LayoutInflater.from(ctx).inflate(id, new FrameLayout(ctx), false);
            assertNotNull(name, v);
        }
    }
}
