/*
 * Shows one product image enlarged in a dialog, with a spinner while it loads. loadImage hides the
 * image and queues an ImageLoaderTask through the app, and the task calls back into onImageLoaded
 * or onError, which swap the spinner for the bitmap or a placeholder. Tapping the image or outside
 * the dialog closes it.
 */
package com.garnelix.shoppingaio.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.agilefusion.imageurl.ImageUrl;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.MainApp;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.tasks.ImageLoaderTask;

public class ImageViewDialog extends Dialog implements ImageLoaderTask.IImageLoaderCallback {
    private Context context;
    private ImageView image;
    private ProgressBar progress;
    private ImageLoaderTask imageLoaderTask;

    public ImageViewDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom_layout);
        image = (ImageView) findViewById(R.id.details_zoom_image);
        progress = (ProgressBar) findViewById(R.id.progress);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void loadImage(String url) {
        // The views exist only after onCreate, so calling this before the dialog is first shown
        // does nothing.
        if (image == null) {
            return;
        }

        try {
            image.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            // A task still running from an earlier call is cancelled before the new one is built.
            if (imageLoaderTask != null) {
                imageLoaderTask.cancel();
            }
            // A 320x480 image URL is generated and the task is queued on MainApp, reached by
            // casting the context to MainActivity; any exception here, a failed cast included, is
            // swallowed and the spinner stays up.
            imageLoaderTask = new ImageLoaderTask(ImageUrl.generate(url, 320, 480), ImageViewDialog.this, 480, 320);
            ((MainApp) ((MainActivity) context).getApplication()).addTask(this.imageLoaderTask);
        } catch (Exception e) {
        }
    }

    /**
     * Both callbacks post their view changes with runOnUiThread, so they work whichever thread the
     * task reports from.
     */
    @Override
    public void onError(String url) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                image.setImageResource(R.drawable.no_photo);
                image.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onImageLoaded(String url, final Bitmap b) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                image.setImageBitmap(b);
                image.setVisibility(View.VISIBLE);
            }
        });
    }
}
