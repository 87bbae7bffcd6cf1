/*
 * Frame that shows a resort teaser: the resort's name, and an image loaded asynchronously through
 * the shared ImageWorker with a progress view. setResort must be called before the other methods,
 * because it inflates the layout into this frame and finds the child views that
 * setOnClickListenerOnView and createTeaser use. If anything throws while the teaser is filled,
 * the bordered image frame is hidden instead.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;

class ResortImageView extends FrameLayout {
    private Context context;
    private View teaserImageWrapper;
    private ImageView teaserImageView;
    private TextView teaserResortName;
    private Resort teaseredResort = null;
    private View progress;
    private View view;
    private ImageWorker mImageWorker;
    
    public ResortImageView(Context context, ImageWorker mImageWorker) {
        super(context);
        this.context = context;
        this.mImageWorker = mImageWorker;
    }

    public void setResort(Resort resortToShow) {
        // Layout inflaten und Teaser aufbauen
        teaseredResort = resortToShow;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this frame as root attaches the layout's views to it, and inflate then
        // returns the root, so view refers to this frame itself.
        view = inflater.inflate(R.layout.resortimageview, this);
        teaserResortName = (TextView)view.findViewById(R.id.teaser_resort_name);
        teaserImageView = (ImageView)view.findViewById(R.id.teaser_image);
        teaserImageWrapper = view.findViewById(R.id.teaserBorder);
        progress = view.findViewById(R.id.teaserProgress);
        createTeaser();
    }
    
    /**
     * The same listener goes on the frame, the image and the name, so a tap anywhere on the teaser
     * triggers it.
     */
    public void setOnClickListenerOnView(OnClickListener clickItemListener) {
        this.setOnClickListener(clickItemListener);
        teaserImageView.setOnClickListener(clickItemListener);
        view.setOnClickListener(clickItemListener);
        teaserResortName.setOnClickListener(clickItemListener);
    }

	// Teaser erstellen
	public void createTeaser() {
		final FrameLayout fl = (FrameLayout) view.findViewById(R.id.teaserBorder);
		teaserImageView.setClickable(true);
		try{
			try{
				// Only a resort with a first image gets an image load, and the name is set in both
				// branches.
				if (teaseredResort != null && teaseredResort.bild1 != null) {
					teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
		
					// The image is requested at half the screen width, e.g. 540 px on a display
					// that is 1080 px wide.
					int imageWidth = getResources().getDisplayMetrics().widthPixels / 2;
					String bildLink = ResortHelper.getBildLinkForResort(teaseredResort, imageWidth, 1);
					mImageWorker.loadImage(bildLink, teaserImageView, null, progress);
		
				}
				else{
					teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
				}
			}
			catch(Exception e){
				e.printStackTrace();
				// The inner failure hides the frame by posting to this view's message queue, so
				// the change runs on the UI thread after the current work.
				this.post(new Runnable() {
					
					@Override
					public void run() {
						
						fl.setVisibility(FrameLayout.INVISIBLE);
					}
				});
			}
		}
		catch(Exception e){
			// The outer catch hides the frame directly.
			e.printStackTrace();
			fl.setVisibility(FrameLayout.INVISIBLE);
		}
	}
}
