/*
 * Shows a teaser for one Resort: its name, and an image loaded asynchronously by an ImageWorker
 * into the teaser ImageView while a progress view is passed along. The constructor only stores the
 * context and worker. setResort inflates the layout, finds the child views and calls createTeaser,
 * so it must run before setOnClickListenerOnView or createTeaser. As the worker's observer, it
 * keeps the last bitmap received so destroy can recycle it along with clearing listeners and
 * references.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;

/**
 * Registered with the worker as the observer for each load started in createTeaser.
 */
class ResortImageView extends android.widget.FrameLayout implements ImageWorker.ImageWorkerObserver {

    private Context context = null;
    private Resort teaseredResort = null;


    /**
     * teaser views
     */
    private TextView teaserResortName;
    private View teaserImageWrapper;
    private ImageView teaserImageView;
    private View view;
    private Bitmap bitmap;
    private View progress;

    /**
     * The worker that downloads the bitmap from url
     */
    private ImageWorker mImageWorker;


    public ResortImageView(Context context, ImageWorker imageWorker) {
        super(context);
        this.context = context;
        this.mImageWorker = imageWorker;

    }

    public void setResort(Resort resort) {
        this.teaseredResort = resort;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout to this frame and returns this, so view
        // refers to this ResortImageView itself.
        view = inflater.inflate(R.layout.resortimageview, this);

        teaserResortName = (TextView) view.findViewById(R.id.teaser_resort_name);
        teaserImageView = (ImageView) view.findViewById(R.id.teaser_image);
        teaserImageWrapper = view.findViewById(R.id.teaserBorder);
        progress = view.findViewById(R.id.teaserProgress);

        createTeaser();
    }


    /**
     * One listener is set on the frame, the image and the name label, so a tap on any of them
     * reaches the same handler.
     */
    public void setOnClickListenerOnView(OnClickListener clickListener) {
        super.setOnClickListener(clickListener);
        teaserImageView.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        teaserResortName.setOnClickListener(clickListener);
    }

    public void createTeaser() {
        final FrameLayout fl = (FrameLayout) view.findViewById(R.id.teaserBorder);
        teaserImageView.setClickable(true);


        try {
            try {
                // An image is requested only when the resort and its bild1 are both present. Its
                // size argument is half the screen width, e.g. 540 for a 1080-pixel-wide display.
                if (teaseredResort != null && teaseredResort.bild1 != null) {
                    teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
                    mImageWorker.loadImage(ResortHelper.getBildLinkForResort(teaseredResort,
                            this.getResources().getDisplayMetrics().widthPixels / 2, 1), teaserImageView, this, progress);
                } else {

                    // Without a resort or image, only the name is set, and teaseredResort may be
                    // null here.
                    teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The inner handler hides the wrapper through post, which runs it later on the
                // view's UI thread.
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        fl.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            fl.setVisibility(View.INVISIBLE);
        }


    }

    public void destroy() {
        if (teaserImageView != null) {
            teaserImageView.setImageBitmap(null);
            teaserImageView.setOnClickListener(null);
        }

        if (teaserResortName != null) {
            teaserResortName.setOnClickListener(null);
        }

        // The bitmap is the last one delivered through imageReceived.
        if (bitmap != null) {
            bitmap.recycle();
        }

        context = null;
        mImageWorker = null;
        teaseredResort = null;

        // Since view is this frame, the casts remove the image and name children from it.
        if (view != null) {
            ((ResortImageView) view).removeView(teaserImageView);
            ((ResortImageView) view).removeView(teaserResortName);

            // The parent is expected to be a LinearLayout, and all of its children are removed,
            // not just this view.
            if (view.getParent() != null) {
                ((LinearLayout) view.getParent()).removeAllViews();
            }
        }

    }

    /**
     * Only stores the reference so destroy can recycle it later.
     */
    @Override
    public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void imageFailed(ImageView receiverImageView) {

    }
}
