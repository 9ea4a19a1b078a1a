/*
 * Draws the home-widget picture into a fresh 400x300 bitmap. render picks one of two drawables per
 * style, depending on whether the shift is worked, then scales the drawable to fit and centers it.
 * When asked, it layers a sick badge and a sleep Z on top, drawn with the same Paint, whose state
 * each helper changes in turn.
 */
package com.valleria.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class WidgetArtwork {
  private static final int WIDTH = 400;
  private static final int HEIGHT = 300;
  private static final int INK_LIGHT = Color.rgb(51, 49, 58);
  private static final int CREAM = Color.rgb(0xff, 0xf6, 0xdf);
  private static final int SLEEP_BLUE = Color.rgb(91, 129, 176);

  private WidgetArtwork() {
  }

  public static Bitmap render(
      Context context,
      ShiftSchedule.Shift shift,
      boolean dark,
      boolean sickOverlay,
      String widgetStyle) {
    Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int ink = dark ? CREAM : INK_LIGHT;
    // Only DAY and NIGHT count as working; every other shift shows the rest artwork.
    boolean working = shift == ShiftSchedule.Shift.DAY || shift == ShiftSchedule.Shift.NIGHT;
    int resource;
    // Any style other than the meme and retro constants falls back to the last pair.
    if (AppSettings.WIDGET_STYLE_MEME.equals(widgetStyle)) {
      resource = working ? R.drawable.factory_worship : R.drawable.factory_rebel;
    } else if (AppSettings.WIDGET_STYLE_RETRO.equals(widgetStyle)) {
      resource = working ? R.drawable.factory_cat_work : R.drawable.factory_cat_rest;
    } else {
      resource = working ? R.drawable.factory_angry : R.drawable.factory_closed;
    }
    Bitmap artwork =
        BitmapFactory.decodeResource(context.getResources(), resource);
    // Scale the artwork to fit the canvas and center it.
    float scale = Math.min(WIDTH / (float) artwork.getWidth(), HEIGHT / (float) artwork.getHeight());
    // An 800x400 image gets scale min(0.5, 0.75) = 0.5, so it draws at 400x200 with left 0 and top
    // 50.
    float width = artwork.getWidth() * scale;
    float height = artwork.getHeight() * scale;
    float left = (WIDTH - width) / 2f;
    float top = (HEIGHT - height) / 2f;
    paint.setFilterBitmap(true);
    canvas.drawBitmap(artwork, null, new RectF(left, top, left + width, top + height), paint);

    if (sickOverlay) {
      drawSickDetails(canvas, paint, ink, shift);
    }
    return bitmap;
  }

  private static void drawSickDetails(
      Canvas canvas,
      Paint paint,
      int ink,
      ShiftSchedule.Shift shift) {
    // The badge is filled first and then stroked with the ink colour, so the outline sits on top
    // of the fill.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(246, 221, 170));
    canvas.drawRoundRect(
        new RectF(270, 132, 321, 149),
        9,
        9,
        paint);
    // The dark flag affects the picture only through this outline colour.
    paint.setColor(ink);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4f);
    canvas.drawRoundRect(
        new RectF(270, 132, 321, 149),
        9,
        9,
        paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(233, 155, 145));
    canvas.drawCircle(281f, 140, 3f, paint);
    canvas.drawCircle(310f, 140, 3f, paint);

    // The Z moves left when the shift is OFF.
    float zx = shift == ShiftSchedule.Shift.OFF ? 67f : 80f;
    paint.setColor(SLEEP_BLUE);
    drawZ(canvas, paint, zx, 83, 16);
  }

  private static void drawZ(Canvas canvas, Paint paint, float x, float y, float size) {
    paint.setStyle(Paint.Style.STROKE);
    // The stroke is at least 4: size 16 gives 3.2, which is raised to 4.
    paint.setStrokeWidth(Math.max(4f, size * 0.2f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    Path z = new Path();
    z.moveTo(x, y);
    z.lineTo(x + size, y);
    z.lineTo(x, y + size);
    z.lineTo(x + size, y + size);
    canvas.drawPath(z, paint);
    // Leaves the paint in fill mode, though the round cap and join stay set.
    paint.setStyle(Paint.Style.FILL);
  }
}
