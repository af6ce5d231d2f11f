/*
 * Drives the demo activity under Robolectric with native graphics. It writes a synthetic shelf
 * JPEG, answers the image picker with it, presses the evaluate button, and checks the instruction
 * text, the button state and the pixels of the redrawn overlay. A second test covers two error
 * paths: a picked file that does not exist, and a cached model file replaced by a directory. The
 * helpers need an activity that is already set up, because pick clicks its image view and reads
 * the started intent back from the activity's shadow.
 */
package com.dratelor.cvml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** A 2880x2160 shelf photo: two dark boxes on white, their union covering 3/8 of the picture. */
    static Uri shelfPhoto(Context context) throws IOException {
        // The two boxes together span x 360..2520 and y 540..1620. That block is 2160 x 1080,
        // which is 3/8 of the 2880 x 2160 frame.
        Bitmap bitmap = Bitmap.createBitmap(2880, 2160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(360, 540, 1080, 1620, paint);
        canvas.drawRect(1440, 540, 2520, 1620, paint);
        File file = new File(context.getCacheDir(), "shelf.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Touches the image and answers the picker with the given picture; returns the picker's request. */
    static ShadowActivity.IntentForResult pick(Activity activity, Uri picture) {
        // Clicking the image view starts the picker. getNextStartedActivityForResult removes that
        // request from the shadow's queue, so each call consumes exactly one request before the
        // RESULT_OK answer is delivered.
        activity.findViewById(ViewIds.imageViewId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        return request;
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(ViewIds.textViewId)).getText().toString();
    }

    @Test
    public void evaluatesAPickedPhotoAndShowsTheVerdict() throws IOException {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1. Touch screen to select image\n2. Push <EVALUATE> button", text(activity));
        assertFalse(activity.findViewById(ViewIds.buttonId).isEnabled());

        ShadowActivity.IntentForResult request = pick(activity, shelfPhoto(activity));
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // The screen reports 1440 x 1080, half the photo's width and height, so the loaded image
        // is downscaled before it is shown.
        assertEquals("Loaded image\nImage size = 1440 x 1080", text(activity));

        ImageView image = activity.findViewById(ViewIds.imageViewId);
        Bitmap loaded = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(activity.findViewById(ViewIds.buttonId).performClick());
        // The regex accepts any elapsed time. The actual text is passed as the failure message, so
        // a mismatch shows what was displayed.
        assertTrue(text(activity), text(activity).matches("\\d+ ms: 2 SKUs \\(0\\.38\\), 2 lines \\(0, 0\\) ==> OK"));
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Evaluating replaces the drawable with a new bitmap instead of drawing onto the loaded
        // one.
        assertNotSame(loaded, drawn);
        // At the halved scale the first box spans x 180..540 and y 270..810, so (180, 540) lies on
        // its left edge. The second box spans x 720..1260, so (1000, 270) lies on its top edge.
        // The expected colours are red at the first point and green at the second.
        assertEquals(Color.RED, drawn.getPixel(180, 540));
        assertEquals(Color.GREEN, drawn.getPixel(1000, 270));
    }

    @Test
    public void reportsAPictureThatCannotBeReadAndAModelThatCannotBeCopied() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // gone.jpg is never written, so loading fails. The error text is read from the button
        // view, and the button stays disabled.
        pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg")));
        assertEquals("Error loading image", ((TextView) activity.findViewById(ViewIds.buttonId)).getText().toString());
        assertFalse(activity.findViewById(ViewIds.buttonId).isEnabled());

        // The delete must succeed, which means the first activity left a copy of yolo.json in the
        // cache. A directory with that name then makes the next activity's model copy fail, and
        // that activity also disables the image view so no picture can be picked.
        assertTrue(new File(activity.getCacheDir(), "yolo.json").delete());
        assertTrue(new File(activity.getCacheDir(), "yolo.json").mkdir());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Error loading model", text(activity));
        assertFalse(activity.findViewById(ViewIds.imageViewId).isEnabled());
    }
}
