/*
 * Lets a user pick an image, loads it downsampled, runs the native quality evaluator on it and
 * draws the returned SKU boxes and lines over a copy. onCreate copies three model assets into the
 * cache and initializes the evaluator. Tapping the image works only if that succeeds, and the
 * Evaluate button works only after onActivityResult loads a bitmap. evaluateImage then reads
 * sourceBitmap, the state shared between the pick result and evaluation.
 */
package com.dratelor.cvml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
    /**
     * Null until a pick succeeds; onActivityResult clears it before each load, so a failed load
     * never leaves the earlier image selected.
     */
    private Bitmap sourceBitmap = null;
    private ImageView imageView;
    private TextView resultText;
    private Button evaluateButton;
    private ImageQualityEvaluator evaluator = new ImageQualityEvaluator();
    private boolean modelsLoaded = false;

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. The stream is reopened because the first pass consumes it.
     */
    private Bitmap loadBitmap(Uri selectedImage) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        int size = Math.min(options.outWidth, options.outHeight);
        int scale = 1;
        // Doubles scale while one more halving still leaves the shorter side at 1080 or more. For
        // 4000x3000, size 3000 gives 3000/1/2=1500, so scale becomes 2; then 3000/2/2=750 stops
        // the loop, and the image decodes at about 2000x1500.
        while (size / scale / 2 >= 1080) {
            scale = scale * 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Only the native call is timed, with 20 passed as maxAngle and 0.3 as minRatio. sourceBitmap
     * must be non-null, which holds because the button is enabled only after a successful load.
     */
    private void evaluateImage() {
        long start = System.currentTimeMillis();
        float fnRet[] = evaluator.evaluate(sourceBitmap, 20.0f, 0.3f);
        long end = System.currentTimeMillis();

        // Canvas needs a mutable bitmap, so drawing goes on an ARGB_8888 copy and sourceBitmap
        // stays clean for another evaluation.
        Bitmap outputImage = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String resultDesc = drawResults(outputImage, fnRet);

        imageView.setImageBitmap(outputImage);
        resultText.setText(String.format("%d ms: ", end - start) + resultDesc);
    }

    /**
     * Reads the flat array as: result code, SKU count, five values per SKU, line count, then five
     * values per line (angle, then two endpoints). Coordinates are fractions of the image size and
     * are scaled to pixels.
     */
    private String drawResults(Bitmap inOutImage, float[] result) {
        Canvas canvas = new Canvas(inOutImage);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 0.3% of the longer side, e.g. 6 px on a 2000 px wide image.
        float brushSize = (float) (Math.max(inOutImage.getWidth(), inOutImage.getHeight()) * 0.003);
        paint.setStrokeWidth(brushSize);
        int idx = 0;
        int processResult = (int) result[idx++];
        int numSkus = (int) result[idx++];

        paint.setColor(Color.BLUE);

        // Bounds start inverted so the first box sets them; with no SKUs they stay inverted and
        // the union box below is skipped.
        float minX = inOutImage.getWidth();
        float maxX = 0;
        float minY = inOutImage.getHeight();
        float maxY = 0;

        for (int i = 0; i < numSkus; ++i) {
            // each SKU record has 5 values; the first one is not drawn
            idx++;
            float x1 = result[idx++] * inOutImage.getWidth();
            float y1 = result[idx++] * inOutImage.getHeight();
            float x2 = result[idx++] * inOutImage.getWidth();
            float y2 = result[idx++] * inOutImage.getHeight();

            // Minimums come from the first corner and maximums from the second, so each box is
            // expected to have x1<=x2 and y1<=y2.
            minX = Math.min(minX, x1);
            maxX = Math.max(maxX, x2);
            minY = Math.min(minY, y1);
            maxY = Math.max(maxY, y2);

            canvas.drawRect(x1, y1, x2, y2, paint);
        }

        float foregroundRatio = 0;
        if (minX < maxX && minY < maxY) {
            paint.setColor(Color.RED);
            // Union box area over image area: boxes spanning x 0.2–0.8 and y 0.1–0.6 give 0.6*0.5
            // = 0.30.
            foregroundRatio = (maxX - minX) * (maxY - minY) / inOutImage.getWidth() / inOutImage.getHeight();
            canvas.drawRect(minX, minY, maxX, maxY, paint);
        }

        int numLines = (int) result[idx++];
        paint.setColor(Color.GREEN);

        // Inverted start; with zero lines both stay inverted and are reset to 0 below.
        float maxAngle = -180;
        float minAngle = 180;

        for (int i = 0; i < numLines; ++i) {
            float angle = result[idx++];
            maxAngle = Math.max(maxAngle, angle);
            minAngle = Math.min(minAngle, angle);
            float x1 = result[idx++] * inOutImage.getWidth();
            float y1 = result[idx++] * inOutImage.getHeight();
            float x2 = result[idx++] * inOutImage.getWidth();
            float y2 = result[idx++] * inOutImage.getHeight();

            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        if (maxAngle < minAngle) {
            maxAngle = 0;
            minAngle = 0;
        }

        // For line angles -5 and 12, the summary shows a largest magnitude of 12 and a spread of
        // 17.
        float angles = maxAngle - minAngle;

        String resultString = evaluator.describeResult(processResult);
        String description = String.format("%d SKUs (%.2f), %d lines (%.0f, %.0f)", numSkus, foregroundRatio, numLines, Math.max(Math.abs(minAngle), Math.abs(maxAngle)), angles);
        return description + " ==> " + resultString;
    }

    /**
     * Copies in 1 KB chunks until end of stream and returns the absolute cache path. On an
     * IOException it prints the trace and returns an empty string.
     */
    public String copyAssetToCache(Context context, String assetsPath) {
        File outFile = new File(context.getCacheDir(), assetsPath);
        try (InputStream in = context.getAssets().open(assetsPath);
             FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return outFile.getAbsolutePath();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the current image and button state as they are.
        if ((resultCode == RESULT_OK) && (data != null)) {
            sourceBitmap = null;
            Uri selectedImage = data.getData();
            // Only request code 1, the pick started by the image tap, loads a bitmap; any other
            // code leaves sourceBitmap null and shows the load error.
            switch (requestCode) {
                case 1:
                    try {
                        sourceBitmap = loadBitmap(selectedImage);
                    } catch (IOException e) {
                        sourceBitmap = null;
                    }
                    break;
            }

            if (sourceBitmap != null) {
                imageView.setImageBitmap(sourceBitmap);
                resultText.setText(String.format("Loaded image\nImage size = %d x %d", sourceBitmap.getWidth(), sourceBitmap.getHeight()));
                evaluateButton.setText("Evaluate");
                evaluateButton.setEnabled(true);
            } else {
                evaluateButton.setText("Error loading image");
                evaluateButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayout);
        imageView = findViewById(ViewIds.imageViewId);
        resultText = findViewById(ViewIds.textViewId);
        evaluateButton = findViewById(ViewIds.buttonId);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });

        evaluateButton.setEnabled(false);
        evaluateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluateImage();
            }
        });

        // Native init takes file paths, so the bundled models are first copied out of the assets.
        String yolo_model = copyAssetToCache(getApplicationContext(), "yolo.mnn");
        String yolo_cfg = copyAssetToCache(getApplicationContext(), "yolo.json");
        String unet_model = copyAssetToCache(getApplicationContext(), "unet.mnn");

        modelsLoaded = evaluator.init(yolo_model, yolo_cfg, unet_model);
        // Picking an image is allowed only once the models load, which in turn gates the Evaluate
        // button.
        imageView.setEnabled(modelsLoaded);
        if (!modelsLoaded) {
            resultText.setText("Error loading model");
        } else {
            resultText.setText("1. Touch screen to select image\n2. Push <EVALUATE> button");
        }
    }
}
