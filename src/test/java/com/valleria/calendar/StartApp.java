/*
 * The start command of the README (mvn -B test -Dtest=StartApp, optionally -Dopen_date=yyyy-MM-dd):
 * opens MainActivity the way the launcher does and adds one home-screen widget through ShiftWidget
 * under Robolectric, prints the texts both show and saves each as a PNG under target/.
 */
package com.valleria.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the views be drawn to real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The date is passed only when given, so without it the activity opens on its default
        // date.
        if (System.getProperty("open_date") != null) {
            launch.putExtra("open_date", System.getProperty("open_date"));
        }
        // setup() runs the activity through creation, start and resume as a launcher would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
            .createWidget(ShiftWidget.class, R.layout.widget_shifts_v4);
        // Both lookups use the same application, so this returns the view of the widget just
        // created.
        View widget = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id);
        System.out.println("== Главный экран ==");
        print(activity.getWindow().getDecorView());
        System.out.println("== Виджет ==");
        print(widget);
        save(activity.getWindow().getDecorView(), 1080, 1920, "target/main-screen.png");
        save(widget, 800, 500, "target/widget.png");
    }

    /**
     * Walks the view tree depth first, skipping each invisible view together with its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so only shown text is printed.
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, int width, int height, String path) throws IOException {
        // Exact measure and layout give the view the requested size before drawing; a view that is
        // never laid out draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality argument has no effect; try-with-resources closes the
        // file even if compressing fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Сохранено: " + path);
    }
}
