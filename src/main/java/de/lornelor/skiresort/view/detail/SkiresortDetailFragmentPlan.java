/*
 * Shows a resort's piste map inside a detail fragment. The resort comes from the constructor or
 * setResort, and failing both, from the hosting SkiresortDetailActivity. onCreateView builds a
 * page at full screen width with the standard header. It then shows an offline bitmap when
 * ResortHelper has one, and otherwise starts an ImageFetcher load through the cache named
 * "images". Tapping the image opens SkiresortDetailPlanWebview with the decrypted plan link and
 * the region name.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.CryptoHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;

/**
 * Zeigt den Pistenplan an
 *
 */
public class SkiresortDetailFragmentPlan extends Fragment {

    /**
     * Root view set in onCreateView; onDestroyView reads it again to reach the breadcrumb label.
     */
    private View view;
    private ImageWorker mImageWorker;

    /**
     * Null unless given through the constructor or setResort; a fragment built with the
     * no-argument constructor, as Android does on recreation, gets it from the host activity in
     * onCreateView.
     */
    public Resort resort = null;

    public SkiresortDetailFragmentPlan() {

    }

    public SkiresortDetailFragmentPlan(Resort r) {
        setResort(r);
    }

    public void setResort(Resort r) {
        resort = r;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.resort == null) {
            // The cast requires the host to be a SkiresortDetailActivity; any other host throws
            // ClassCastException here.
            resort = ((SkiresortDetailActivity) getActivity()).getResort();
        }

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's XML layout params are not applied; the next
        // lines set width and height explicitly.
        view = vi.inflate(R.layout.activity_skiresort_detail_plan, null, false);

        int width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

        SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_plan));

        // Fill content
        ImageView iv = (ImageView) view.findViewById(R.id.imgDetailPlanThumb);
        final ProgressBar pd = (ProgressBar) view.findViewById(R.id.pistenPlanProgress);

        // Target size for both the fetcher and the plan link, e.g. a 1080-pixel-wide screen gives
        // 1060.
        int longest = width - 20;
        
        Bitmap b = ResortHelper.getOfflinePistenplan(resort);
        if (b != null) {
            // Display offline picture
            iv.setImageBitmap(b);
            // The bitmap is already shown, so the progress bar is hidden at once; the online path
            // hands it to loadImage instead.
            pd.setVisibility(View.GONE);
        } else {
            // Load online picture
            mImageWorker = new ImageFetcher(getActivity(), longest);
            mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), "images"));
            mImageWorker.setImageFadeIn(true);
            mImageWorker.loadImage(ResortHelper.getPistenplanLinkForResort(resort, longest), iv, null, pd);
        }


        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showPlanIntent = new Intent(getActivity(), SkiresortDetailPlanWebview.class);
                Bundle bundle = new Bundle();

                // Der Link ist verschlüsselt und muss daher vor der Verwendung entschlüsselt werden
                bundle.putString("planUrl", CryptoHelper.decrypt(resort.pistenplan_datei));
                bundle.putString("region_name", LanguageHelper.getRegionName(resort));

                showPlanIntent.putExtras(bundle);
                // Started from the activity, so the result for Constants.REQUEST_EXIT goes to the
                // activity's onActivityResult, not the fragment's.
                getActivity().startActivityForResult(showPlanIntent, Constants.REQUEST_EXIT);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RotatingTextView lblBreadcrumb = (RotatingTextView) view.findViewById(R.id.lblDetailHeaderBreadcrumb);
        lblBreadcrumb.stop();
    }
}
