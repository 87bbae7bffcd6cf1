/*
 * Shows one resort's details as swipeable pages. onCreate reads region_id from the intent and
 * loads the stored resort. If that copy is missing, not marked offline, or older than the allowed
 * age, it starts ResortDetailService behind a progress dialog; otherwise it builds the pages at
 * once. The service callbacks either save the fresh data and build the pages, or show a warning or
 * an error. setupView creates a fragment only for each section the resort has data for, then jumps
 * to the page matching the intent's listtype. After each page change the left and right arrows
 * appear and fade out again through a timer.
 */
package de.lornelor.skiresort.view.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.service.ResortDetailService;
import de.lornelor.skiresort.service.request.ResortDetailRequestDataObject;
import de.lornelor.skiresort.service.response.ResortDetailResponseDataObject;
import de.lornelor.skiresort.view.ImpressumActivity;
import de.lornelor.skiresort.view.SkiresortBaseFragmentActivity;
import de.lornelor.skiresort.view.common.LockableViewPager;
import de.lornelor.skiresort.view.common.PageControl;
import de.lornelor.skiresort.view.common.SimpleFragmentAdapter;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SkiresortDetailActivity extends SkiresortBaseFragmentActivity implements ResortDetailService.ResortDetailServiceCallback {
    /**
     * Counts constructed instances: the constructor increments it and finalize decrements it for
     * its debug log.
     */
    static int instances = 0;
    private int mPageCount;
    private SimpleFragmentAdapter mPagerAdapter;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private Animation mFadeOut = null;
    private Timer mFadeOutTimer = null;
    private LockableViewPager mViewPager;
    private PageControl mPageControl = null;
    /**
     * Comes from the intent's region_id extra, and getResort also uses it to reload the resort.
     */
    public int mRegionId;
    private Resort mResortToShow;
    /**
     * Created only when onCreate starts a sync, and both service callbacks dismiss it.
     */
    ProgressDialog mProgressDialog;

    public SkiresortDetailActivity() {
        instances++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child started with REQUEST_EXIT returns OK, this activity passes RESULT_OK on to
        // its own caller and closes as well.
        if (requestCode == Constants.REQUEST_EXIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish(); // and close this activity
        }
    }

    /**
     * @see Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "images" cache is cleared on every creation, so images are fetched anew.
        ImageCache.findOrCreateCache(this, "images").clearCaches();

        Bundle bundle = getIntent().getExtras();
        // A missing region_id extra yields 0, the default of getInt.
        mRegionId = bundle.getInt("region_id");

        try {
           mResortToShow = DataProvider.getInstance().getResortById(mRegionId, true);
            Date sync = mResortToShow == null ? null : mResortToShow.zeitpunkt_aktualisierung;
            boolean mustSync = false;
            // A resort counts as stale when it is not stored, has no timestamp, has no offline flag,
            // or is not marked offline.
            if (sync == null || mResortToShow.offline == null || !mResortToShow.offline) {
                mustSync = true;
            } else {
                Date now = new Date();

                // Age in seconds, e.g. a copy saved 45 minutes ago gives 2700, which is then
                // compared against Constants.RESORT_DATA_VALID_TIME.
                long diff = (now.getTime() - sync.getTime()) / 1000; // 30 Minuten

                if (diff > Constants.RESORT_DATA_VALID_TIME) {
                    mustSync = true;
                }
            }
            // When a sync runs, the pages are built later in a service callback instead of here.
            if (mustSync) {
                mProgressDialog = ProgressDialog.show(this, "", LanguageHelper.getLocalizedString(R.string.msg_get_details), true);
                ResortDetailService resortDetailService = new ResortDetailService("getDetails", new ResortDetailRequestDataObject(),
                        this, mRegionId);

                resortDetailService.executeService();
            } else {
                setupView();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading or starting the sync closes the screen.
            finish(); // nothing to show
        }
        // This loads after the branch above, yet setupView's animateArrows(0) only uses it inside
        // a timer task a second later, which is posted to the UI thread after onCreate has
        // returned.
        mFadeOut = AnimationUtils.loadAnimation(SkiresortDetailActivity.this, android.R.anim.fade_out);
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    public void onResume() {
        // Applies the locale from LanguageHelper to the resources and to the JVM default before
        // the resumed screen is shown.
        Configuration c = getResources().getConfiguration();
        if (c != null) {
            Locale l = LanguageHelper.getLocale();
        	c.locale = l;
            Locale.setDefault(l);
            getBaseContext().getResources().updateConfiguration(c, getBaseContext().getResources().getDisplayMetrics());
        }
        // Refills the resort from storage through getResort if none is loaded.
        if (mResortToShow == null)
            mResortToShow = getResort();
        super.onResume();
    }

    /**
     * Sets the arrows based on the current selected page
     * 
     * @param pageNr current selected page in the viewpager
     */
    private void animateArrows(final int pageNr) {
        // Does nothing until setupView has found the arrow views.
        if (mLeftArrow == null || mRightArrow == null)
            return;
        // Cancelling the pending timer keeps a fade scheduled for an earlier page from hiding the
        // arrows of the new one.
        if (mFadeOutTimer != null) {
            mFadeOutTimer.cancel();
            mFadeOutTimer = null;
        }
        // With 4 pages, page 0 shows only the right arrow, page 3 only the left one, and pages 1
        // and 2 show both.
        if (pageNr > 0) {
            mLeftArrow.setVisibility(View.VISIBLE);
        } else {
            mLeftArrow.setVisibility(View.INVISIBLE);
        }
        if (pageNr < mPageCount - 1) {
            mRightArrow.setVisibility(View.VISIBLE);
        } else {
            mRightArrow.setVisibility(View.INVISIBLE);
        }

        mFadeOutTimer = new Timer();
        mFadeOutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run on a background thread, so the view changes are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        // Only arrows that were shown get the fade animation, and both end up
                        // invisible.
                        if (pageNr > 0) {
                            mLeftArrow.startAnimation(mFadeOut);
                        }
                        if (pageNr < mPageCount - 1) {
                            mRightArrow.startAnimation(mFadeOut);
                        }
                        mLeftArrow.setVisibility(View.INVISIBLE);
                        mRightArrow.setVisibility(View.INVISIBLE);
                    }

                });
            }

        }, 1000);
    }

    /**
     * @see Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @see Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On a recreated activity the pages are built again here, which happens after onCreate has
        // run.
        if (savedInstanceState != null) {
            setupView();
        }

    }

    private void setupView() {
        // Expects mResortToShow to be set, since every section check below reads it.
        setContentView(R.layout.activity_skiresort_detail);

        ActivityHelper.addSponsorLogo(this);

        mLeftArrow = (ImageView) findViewById(R.id.detailSwipeArrowLeft);
        mRightArrow = (ImageView) findViewById(R.id.detailSwipeArrowRight);

        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setVisibility(View.INVISIBLE);

        mViewPager = (LockableViewPager) findViewById(R.id.detail_scrollview1);
        mPageControl = (PageControl) findViewById(R.id.detail_pageControl);

        HashMap<HierarchicalAreaSearchDetailActivity.Listtype, Integer> types = new HashMap<HierarchicalAreaSearchDetailActivity.Listtype, Integer>();
        // types maps a list type to the page index of its fragment. lt_all maps to the overview at
        // 0, and the other entries are added only when their section gets a page.
        types.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_all, 0);

        List<Fragment> fragments = new ArrayList<Fragment>();
        // The overview is always page 0, and the other pages follow in this fixed order, each only
        // if the resort has data for it.
        SkiresortDetailFragmentOverview overview = new SkiresortDetailFragmentOverview(mResortToShow);
        fragments.add(overview);
        if (mResortToShow.pistenplan_datei != null) {
            SkiresortDetailFragmentPlan plan = new SkiresortDetailFragmentPlan(mResortToShow);
            fragments.add(plan);
        }
        
        if (mResortToShow.test_ges > 0) {
        	SkiresortDetailFragmentTestReport testreport = new SkiresortDetailFragmentTestReport(mResortToShow);
            fragments.add(testreport);
            // fragments.size() - 1 is the index of the fragment just added, e.g. the test report
            // lands at 2 when a slope map page exists and at 1 otherwise.
            types.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_best, fragments.size() - 1);
        }
        
        if (mResortToShow.region_offen != null) {
        	SkiresortDetailFragmentSnowReport snowreport = new SkiresortDetailFragmentSnowReport(mResortToShow);
            fragments.add(snowreport);
            types.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_snow, fragments.size() - 1);
        }
        if (mResortToShow.hatWetterdaten && mResortToShow.wetterdaten != null && mResortToShow.wetterdaten.size() > 0) {
            SkiresortDetailFragmentWeather wf = new SkiresortDetailFragmentWeather(mResortToShow);
            fragments.add(wf);
            types.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_weather, fragments.size() - 1);
        }
        if ((mResortToShow.webcams != null && mResortToShow.webcams.size() > 0) || (mResortToShow.livestreams != null && mResortToShow.livestreams.size() > 0)) {
        	SkiresortDetailFragmentWebcams webcamView = new SkiresortDetailFragmentWebcams(mResortToShow);
        	fragments.add(webcamView);
        }
        if ((mResortToShow.unterkuenfte != null && mResortToShow.unterkuenfte.size() > 0) || (mResortToShow.einstiegspunkte.size() > 0)) {
        	SkiresortDetailFragmentUnterkunft unterkunftView = new SkiresortDetailFragmentUnterkunft(mResortToShow);
        	fragments.add(unterkunftView);
        }
        if (mResortToShow.hatDetails) {
            SkiresortDetailFragmentTipps tipps = new SkiresortDetailFragmentTipps(mResortToShow);
            fragments.add(tipps);
        }
        // mPageCount feeds both the page control and the arrow visibility in animateArrows.
        mPageCount = fragments.size();
        mPagerAdapter = new SimpleFragmentAdapter(super.getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setPagingEnabled(true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(final int nr) {
                animateArrows(nr);
                mPageControl.setCurrentPage(nr);
                // A sponsor statistic is sent on every page change.
                ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeLogo);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
            
        });
        animateArrows(0);

        mPageControl.setPageCount(mPageCount);
        Bundle bundle = getIntent().getExtras();
        int listtypeFromIntent = bundle.getInt("listtype");
        // The listtype extra is read as an ordinal of Listtype, and a missing extra gives 0, the
        // first constant.
        HierarchicalAreaSearchDetailActivity.Listtype listType =   HierarchicalAreaSearchDetailActivity.Listtype.values()[listtypeFromIntent];
        // A list type whose section got no page falls back to the overview.
        int pageIndexToShow = types.get(listType) == null ? 0 : types.get(listType);
        mPageControl.setCurrentPage(pageIndexToShow);
        mViewPager.setCurrentItem(pageIndexToShow);
    }

    /**
     * Called when the detail service has delivered the resort data
     * <p>
     * {@inheritDoc}
     */
    public void resortDetailServiceEnded(String requestId, final ResortDetailResponseDataObject responseObject) {
        // Only a response that contains a resort replaces the current one, and the view is built
        // afterwards in either case.
        if (responseObject != null && responseObject.getResort() != null) {
            mResortToShow = responseObject.getResort();
            try {
                // The resort is stamped with the current time and marked offline, so the next
                // onCreate within the valid time skips the sync.
                mResortToShow.zeitpunkt_aktualisierung = new Date();
                mResortToShow.offline = true;

                // An existing favourite for this region gets its open state, breadcrumbs and
                // locations refreshed from the new data.
                ResortFavourite f = FavouriteHelper.getInstance().getResortfavouritByRegionId(mResortToShow.region_id);
                if (f != null) {
                    f.region_offen = mResortToShow.region_offen;
                    f.bcTexts = LanguageHelper.getBreadcrumbs(mResortToShow);
                    f.locations = LanguageHelper.getLocations(mResortToShow);

                    FavouriteHelper.getInstance().updateResortFavourite(f);
                }

                // Any failure while stamping or saving is swallowed, so the pages are still shown.
                DataProvider.getInstance().saveResort(mResortToShow, null, false);
            } catch (Exception e) {
            }
        }

        // Dialog and view work are posted to the UI thread, so the callback works whichever thread
        // delivers it.
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                setupView();
            }

        });
    }

    public void resortDetailServiceFailed(String requestId, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                // When offline with a saved copy that is stamped and marked offline, a not-current
                // warning is shown and the stored copy is displayed.
                if (!SkiresortApplication.isOnline() && mResortToShow != null && mResortToShow.zeitpunkt_aktualisierung != null && mResortToShow.offline != null
                        && mResortToShow.offline) {
                    ActivityHelper.showInfo(SkiresortDetailActivity.this, ResortHelper.getNoCurrentDataWarning(mResortToShow));
                    setupView(); // offline Version anzeigen
                } else {
                    String msg = message;
                    // When offline with no usable copy, the service message is replaced by the
                    // not-online text. Confirming the dialog closes the activity.
                    if (!SkiresortApplication.isOnline()) {
                        msg = getResources().getText(R.string.service_error_not_online).toString();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(SkiresortDetailActivity.this);
                    StringBuilder txt = new StringBuilder();
                    builder.setMessage(msg + "\n" + txt).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            SkiresortDetailActivity.this.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

    }

    /**
     * use this method if you have a problem with scrolling in fragments
     * 
     * @param disable - true paging is disabled
     */
    public void disableScrolling(boolean disable) {
        // The flag is inverted: true locks paging, false unlocks it.
        mViewPager.setPagingEnabled(!disable);
    }

    public void addFavourite(View v) {
        // Shows one of three messages depending on the helper's result: success, maximum reached,
        // or already present for any other result.
        FavouriteHelper.FavouriteHelperResult result = FavouriteHelper.getInstance().addFavourite(mResortToShow);
        if (result == FavouriteHelper.FavouriteHelperResult.success) {
            ActivityHelper.showInfo(this, LanguageHelper.getLocalizedString(R.string.fav_added));
        } else {
            String msg;
            if (result == FavouriteHelper.FavouriteHelperResult.maximum_reached) {
                // Every occurrence of the escape token in the text is replaced with the literal
                // 20.
                msg = LanguageHelper.getLocalizedString(R.string.fav_max_reached).replaceAll("\u00a71", "20");
            } else {
                msg = LanguageHelper.getLocalizedString(R.string.fav_already_there);
            }
            ActivityHelper.showInfo(this, msg);

        }

    }

    @Override
    public void onBackPressed() {
        // A resort without details requests finish here, and the checks below still run
        // afterwards.
        if (!mResortToShow.hatDetails) finish();
        // check if overview fragment has to hide the popup window
        if (mViewPager.getCurrentItem() == 0) {
            // Index 0 of the fragment list is always the overview created in setupView.
            SkiresortDetailFragmentOverview frag = (SkiresortDetailFragmentOverview) mPagerAdapter.getItem(0);
            if (frag.isInfoBoxVisible())
                frag.hideInfoBox();
            else super.onBackPressed();
        }
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releases the pager's views and stops a pending fade, so the timer task cannot touch the
        // arrows after destruction.
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mViewPager.destroyDrawingCache();
            mViewPager = null;
        }
        if (mFadeOutTimer != null) {
            mFadeOutTimer.cancel();
            mFadeOutTimer = null;
        }
        super.onDestroy();
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.default_menu, menu);
        return true;
    }

    /**
     * This event is fired, when the user selects a option from the menu.
     *
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_imprint:
                Intent showImpressumIntent = new Intent(this, ImpressumActivity.class);
                startActivity(showImpressumIntent);
                break;
            case R.id.menu_search:
                // Search, favourites, tips and shake-it store their target in the static
                // gotoFunction and close this screen.
                SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SEARCH;
                finish();
                break;
            case R.id.menu_favs:
                SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_FAVS;
                finish();
                break;
            case R.id.menu_tipps:
                SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_TIPPS;
                finish();
                break;
            case R.id.menu_shake_it:
                SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SHAKEIT;
                finish();
                break;
            default:
                // Any other item goes to the base class, whose return value is passed through.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Undoes the constructor's increment and logs how many instances remain.
        instances--;
        Log.d("DETAIL", "FINALIZE ON DETAIL CALLED (" + instances + " instances)");
        super.finalize();
    }

    public Resort getResort() {
        // Loads the resort from storage by mRegionId only when none is held. On failure it logs
        // the error and returns null.
        if(mResortToShow == null){
			try {
				mResortToShow = DataProvider.getInstance().getResortById(mRegionId);
			} catch (Exception e) {
				Log.e("SkiresortDetailActivity", "Resort lost!", e);
			}
		}
    	return mResortToShow;
    }

}
