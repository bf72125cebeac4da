package com.calririo.calririo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): starts the backend stand-in and the app's launcher in the host, prints the
 * screen reached and saves a screenshot of it as target/start.png. With -Dstart.signedIn=true a person who
 * signed up before starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppHost.start();
        // Boolean.getBoolean reads a system property: only the text "true" (any case) signs in
        // first, so by default the launcher sees a signed-out person.
        if (Boolean.getBoolean("start.signedIn")) AppHost.signIn("example@mail.example", true);
        Intent next = AppHost.startFromLauncher();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Lets posted work run so the screenshot shows the settled screen.
        AppHost.idle();
        System.out.println("Screen reached: " + screen.getSimpleName());
        save(activity.getWindow().getDecorView(), new File("target/start.png"));
    }

    private static void save(View view, File file) throws IOException {
        // Needs the size from setup's layout pass: a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
