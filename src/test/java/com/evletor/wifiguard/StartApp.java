/*
 * Shows the running app to a person. After the first scan, describe flattens each row of the
 * device list into one text line, and the whole window is drawn to a PNG.
 */
package com.evletor.wifiguard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this host (README): `mvn test -Dtest=StartApp`, never part of the test
 * suite. Robolectric makes WiFiGuardApplication and MainActivity from the manifest; this gives
 * the phone its connection, runs the service the app asked to start, waits for the first scan,
 * then prints the title and the device list and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestNetwork.connect(true, TestNetwork.BSSID);
        TestNetwork.startHosts();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent is null if the app asked for no service. Otherwise Robolectric has only
        // recorded the request, so the service is built and started here for the scan to run.
        if (service != null) Robolectric.buildService(ScannerService.class, service).create().startCommand(0, 1);
        TestNetwork.awaitScan(ScannerService.scanner);

        System.out.println("\n" + activity.getTitle());
        ListView list = activity.findViewById(R.id.listview_devices);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row for each position, so every row is
            // described even if the ListView has not laid it out.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            describe(row, line);
            System.out.println(line);
        }

        // The window's root view is measured and laid out at exactly 480 × 800, the bitmap's size,
        // so the drawing fills the image. The NATIVE graphics mode is what makes draw produce real
        // pixels.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png\n");
    }

    /** The row's visible texts, and a switch's state. */
    private static void describe(View view, StringBuilder line) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A CompoundButton is also a TextView, so a switch adds its state first and then its text.
        if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? "[on] " : "[off] ");
        // Icon views are left out of the texts.
        if (view instanceof TextView && !(view instanceof be.renritra.ion.IconView)) {
            line.append(((TextView) view).getText()).append("  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), line);
        }
    }
}
