package com.norbelix.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, run by the README's start command and left out of the plain test run: does a phone
 * launcher's part under Robolectric. It starts the stand-in server of stubs/, starts the activity
 * that the manifest's MAIN/LAUNCHER intent resolves to, lets the home list load, prints the texts
 * on the screen and saves it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent, not naming an activity, starts whatever the manifest
        // declares.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        // The intent gets the resolved component so the activity receives what a launcher would
        // send.
        intent.setClassName(context, resolved.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestSupport.await(() -> list.getChildCount() > 0);
        // Nothing signals when icons have loaded, so it waits a fixed two seconds while still
        // running the main looper.
        long iconsLoaded = System.currentTimeMillis() + 2000;
        TestSupport.await(() -> System.currentTimeMillis() > iconsLoaded);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Drawing real pixels into the bitmap relies on the NATIVE graphics mode of this class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start at the project
        // root.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint in brackets so input boxes still appear in the output.
            System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
