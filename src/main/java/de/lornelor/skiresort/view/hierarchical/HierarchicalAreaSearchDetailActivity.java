/*
 * Shows the resorts found for one region breadcrumb as up to four swipeable list pages (all, best,
 * snow report, weather report), each with its own sort dialog. onCreate starts a small sync and
 * then either waits for the DataProvider to finish filling its caches (cacheFillingEnded) or calls
 * updateView. updateView shows a progress dialog and, 200 ms later, runs fillView on the UI
 * thread. fillView runs the search, builds listtypes with one entry per non-empty result list, and
 * makes the pager adapter inflate one page per entry, so listtypes, resortLists and the pager
 * positions must agree on which index means which list. Page changes redraw the arrows, the page
 * dots and the sync banners, and a successful sync runs updateView(true) again to refresh the
 * adapters.
 */
package de.lornelor.skiresort.view.hierarchical;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.ImpressumActivity;
import de.lornelor.skiresort.view.SkiresortBaseActivity;
import de.lornelor.skiresort.view.common.PageControl;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with the DataProvider as a cache-fill and sync observer while those are
 * running; onDestroy removes both registrations.
 */
public class HierarchicalAreaSearchDetailActivity extends SkiresortBaseActivity implements DataProvider.CacheFillObserver, DataProvider.SyncObserver {

    /**
     * The ordinals of these constants travel through intents as the "listtype" extra and are
     * compared in fillView, so reordering the constants changes which page opens and what detail
     * screens receive.
     */
    public enum Listtype {
        lt_all, lt_best, lt_snow, lt_weather;
    }

    /**
     * The title, list-view and adapter fields below are assigned in MyPagerAdapter.instantiateItem
     * and stay null until the pager has built that page, which is why fillView null-checks them.
     */
    private TextView titleAll, titleBest, titleSnowRep, titleWeatherRep;
    private ListView lvAll, lvBest, lvSnowRep, lvWeatherRep;
    private HierachrchicalItemAdapterAll all;
    private HierachrchicalItemAdapterBest best;
    private HierachrchicalItemAdapterSnowReport snowRep;
    private HierachrchicalItemAdapterWeatherReport weatherRep;
    private Context context;
    private ViewPager myPager;
    private MyPagerAdapter adapter;
    private String breadcrumb;
    private Animation mFadeOut = null;
    private Timer mFadeOutTimer = null;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private PageControl mPageControl = null;
    private int mPageCount;
    private ProgressDialog mProgressDialog;
    /**
     * Stays true until the first fill that completes without an exception; only that fill jumps to
     * the page named by the intent, so later refills keep the page the user is on.
     */
    private boolean initialFilling = true;
    /**
     * One entry per non-empty result list, kept in the fixed order all, best, snow, weather; the
     * array index equals the pager position. It starts empty, so getCount returns 0 and no page
     * exists before the first search.
     */
    private Listtype[] listtypes = new Listtype[0];

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a detail screen started with REQUEST_EXIT returns RESULT_OK, this activity passes
        // the same result up and closes, so the whole chain of screens closes in one go.
        if (requestCode == Constants.REQUEST_EXIT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    static {
        // Builds the four sort settings when the class loads; calling initSortLanguage again
        // replaces all four objects with captions in the current language.
        initSortLanguage();
    }

    /**
     * The four lists of resort IDs from the search: index 0 all, 1 best, 2 snow report, 3 weather
     * report. fillView and instantiateItem both depend on this order.
     */
    List<List<Integer>> resortLists = null;

    /**
     * Static, so one selection per list kind is shared by every instance of this activity;
     * fillView resets each sortField to 0 on every fill.
     */
    private static SortSettings sortSettings_all;
    private static SortSettings sortSettings_best;
    private static SortSettings sortSettings_snow;
    private static SortSettings sortSettings_weather;

    /**
     * Each SortField holds a caption for the dialog, the field expression handed to the adapter's
     * createCursorForSortfield, and the asc flag. The first entry of each list is the default,
     * because fillView resets the index to 0. The name sort uses "sortIndex" when the language is
     * German and "sortIndex_en" otherwise, and the height difference is passed as the expression "
     * hoehemax-hoehemin " rather than a single column name.
     */
    public static void initSortLanguage() {
        sortSettings_all = new SortSettings();
        sortSettings_all.sortFields = new ArrayList<SortField>();
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_name), (LanguageHelper.language == LanguageHelper.Language.GERMAN) ? "sortIndex" : "sortIndex_en", true));
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_pists), "pisten_km_gesamt", false));
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_transport), "lifte_gesamt", false));
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_height_mountain), "hoehemax", false));
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_height_valley), "hoehemin", false));
        sortSettings_all.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_height_diff), " hoehemax-hoehemin ", false));
        sortSettings_best = new SortSettings();
        sortSettings_best.sortFields = new ArrayList<SortField>();
        sortSettings_best.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_testresult), "test_ges", false));
        sortSettings_best.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_name), (LanguageHelper.language == LanguageHelper.Language.GERMAN) ? "sortIndex" : "sortIndex_en", true));
        sortSettings_snow = new SortSettings();
        sortSettings_snow.sortFields = new ArrayList<SortField>();
        sortSettings_snow.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_name), (LanguageHelper.language == LanguageHelper.Language.GERMAN) ? "sortIndex" : "sortIndex_en", true));
        sortSettings_snow.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_open_pists), "befahrbare_pisten_km", false));
        sortSettings_snow.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_open_transport), "offene_lifte", false));
        sortSettings_snow.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_snow_height_mountain), "schneehoehe_berg", false));
        sortSettings_snow.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_snow_height_valley), "schneehoehe_tal", false));
        sortSettings_weather = new SortSettings();
        sortSettings_weather.sortFields = new ArrayList<SortField>();
        sortSettings_weather.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_name), (LanguageHelper.language == LanguageHelper.Language.GERMAN) ? "sortIndex" : "sortIndex_en", true));
        sortSettings_weather.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_weather_today), "wetter_heute", true));
        sortSettings_weather.sortFields.add(new SortField(LanguageHelper.getLocalizedString(R.string.list_sort_weather_tomorrow), "wetter_morgen", true));
    }

    /**
     * Any earlier progress dialog is dismissed first so that dialogs do not pile up. The Timer
     * thread must not touch views, so it only posts fillView back to the UI thread. fillView runs
     * the search on the UI thread, and the 200 ms gap gives the newly shown dialog time to be
     * drawn first.
     */
    public void updateView(final boolean updateAdapters) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, "", LanguageHelper.getLocalizedString(R.string.create_list), true);

        Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fillView(updateAdapters);
                    }
                });
            }
        }, 200);
    }

    /**
     * updateAdapters is false on the first load, because the pages do not exist yet and
     * instantiateItem builds their adapters. It is true after a sync or cache fill, when new
     * adapters must be swapped into list views that already exist. The progress dialog is
     * dismissed at the end even when the search threw, because the catch block does not rethrow.
     */
    public void fillView(boolean updateAdapters) {
        // Needs the intent to carry extras; the breadcrumb is kept in a field for the page headers
        // and for addFavourite.
        breadcrumb = getIntent().getExtras().getString("breadcrumb");
        // Resetting all four indexes means the sort dialog shows its first entry as checked after
        // every fill.
        sortSettings_all.sortField = 0;
        sortSettings_best.sortField = 0;
        sortSettings_snow.sortField = 0;
        sortSettings_weather.sortField = 0;

        // perform search
        try {
            resortLists = DataProvider.getInstance().performResortSearchForBreadcrumb(breadcrumb);
            // The number of non-empty lists is the number of pages. For example, with 12 resorts
            // in all, 0 in best, 5 in snow and 0 in weather, number is 2 and listtypes becomes
            // [lt_all, lt_snow].
            int number = (resortLists.get(0).size() > 0 ? 1 : 0) +
                    (resortLists.get(1).size() > 0 ? 1 : 0) +
                    (resortLists.get(2).size() > 0 ? 1 : 0) +
                    (resortLists.get(3).size() > 0 ? 1 : 0);
            listtypes = new Listtype[number];
            int pos = 0;
            if (resortLists.get(0).size() > 0) {
                // On a refresh, a new adapter replaces the old one, but it is only attached when
                // the page's list view has already been inflated.
                if (updateAdapters) {
                    // init the data adapter class
                    all = new HierachrchicalItemAdapterAll(context, resortLists.get(0));
                    // set the adapter to the listview
                    if (lvAll != null) {
                        lvAll.setAdapter(all);
                    }
                    // set correct row count
                    if (titleAll != null) {
                        // The localized title contains the placeholder "§1", which is replaced by
                        // the row count; "§" has no special meaning in the regular expression used
                        // by replaceAll.
                        titleAll.setText(LanguageHelper.getLocalizedString(R.string.areasearch_allskiregion).replaceAll("§1", "" + resortLists.get(0).size()));
                    }
                }
                listtypes[pos++] = Listtype.lt_all;
            }
            if (resortLists.get(1).size() > 0) {
                if (updateAdapters) {
                    // init the data adapter class
                    best = new HierachrchicalItemAdapterBest(context, resortLists.get(1));
                    // set the adapter to the listview
                    if (lvBest != null) {
                        lvBest.setAdapter(best);
                    }
                    // set correct row count
                    if (titleBest != null) {
                        titleBest.setText(LanguageHelper.getLocalizedString(R.string.areasearch_bestskiregion).replaceAll("§1", "" + resortLists.get(1).size()));
                    }
                }
                listtypes[pos++] = Listtype.lt_best;
            }
            if (resortLists.get(2).size() > 0) {
                if (updateAdapters) {
                    // init the data adapter class
                    snowRep = new HierachrchicalItemAdapterSnowReport(context, resortLists.get(2));
                    // set the adapter to the listview
                    if (lvSnowRep != null) {
                        lvSnowRep.setAdapter(snowRep);
                    }
                    // set correct row count
                    if (lvSnowRep != null) {
                        titleSnowRep.setText(LanguageHelper.getLocalizedString(R.string.areasearch_snowreport).replaceAll("§1", "" + resortLists.get(2).size()));
                    }
                }
                listtypes[pos++] = Listtype.lt_snow;
            }
            if (resortLists.get(3).size() > 0) {
                if (updateAdapters) {
                    // init the data adapter class
                    weatherRep = new HierachrchicalItemAdapterWeatherReport(context, resortLists.get(3));
                    // set the adapter to the listview
                    if (lvWeatherRep != null) {
                        lvWeatherRep.setAdapter(weatherRep);
                    }
                    // set correct row count
                    if (titleWeatherRep != null) {
                        titleWeatherRep.setText(LanguageHelper.getLocalizedString(R.string.areasearch_weatherreport).replaceAll("§1", "" + resortLists.get(3).size()));
                    }
                }
                listtypes[pos++] = Listtype.lt_weather;
            }

            // The extra holds a Listtype ordinal, and the loop turns it into a page index. With
            // listtypes [lt_all, lt_snow] and extra 2 (lt_snow), the index is 1. If the requested
            // list is empty or the extra is missing (getInt then gives 0), the first page is
            // shown.
            int listtypeFromIntent = getIntent().getExtras().getInt("listtype");
            int listIndexToShow = 0;
            for (int i = 0; i < number; i++) {
                if (listtypes[i].ordinal() == listtypeFromIntent) {
                    listIndexToShow = i;
                    break;
                }
            }

            // Because getItemPosition returns POSITION_NONE, this makes the pager throw away every
            // page and rebuild the pages from the new listtypes.
            adapter.notifyDataSetChanged();
            // Both arrows start hidden; animateArrows shows the ones that apply to the current
            // page and fades them out again.
            mFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            mLeftArrow = (ImageView) findViewById(R.id.detailSwipeArrowLeft);
            mRightArrow = (ImageView) findViewById(R.id.detailSwipeArrowRight);
            mLeftArrow.setVisibility(View.INVISIBLE);
            mRightArrow.setVisibility(View.INVISIBLE);
            mPageControl = (PageControl) findViewById(R.id.detail_pageControl);

            // A pager holds a single listener set this way, so each fill replaces the listener
            // from the previous fill instead of adding a second one.
            myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int nr) {
                    animateArrows(nr);
                    mPageControl.setCurrentPage(nr);
                    // Stores the selected page in a global, so other screens can read the current
                    // tab.
                    SkiresortApplication.currentTabItem = nr;
                    showOrHideWaitMessage();
                    ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeLogo);
                }
            });

            // animateArrows reads mPageCount to decide whether a page lies to the right, so it
            // must be updated before any arrow is drawn.
            mPageCount = number;
            mPageControl.setPageCount(mPageCount);

            // Only on the first fill are the page dots and the pager moved together to the
            // requested list; showOrHideWaitMessage below reads the page from the PageControl.
            if (initialFilling) {
                // set the current page on the first fill
                mPageControl.setCurrentPage(listIndexToShow);
                // switch to the active table (all, best,...)
                myPager.setCurrentItem(listIndexToShow);
            }

            showOrHideWaitMessage();

            initialFilling = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            ActivityHelper.showInfo(this, LanguageHelper.getLocalizedString(R.string.general_error));
        }

        // The sort button listener is installed on every call, even after a failed search; its
        // checks on listtypes cover the case where there are no pages.
        ImageView btnSortSettings = (ImageView) findViewById(R.id.imgSortSettings);
        btnSortSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listtypes == null) {
                    return;
                }
                if (listtypes.length == 0) {
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(LanguageHelper.getLocalizedString(R.string.list_sort_dialog_title));
                List<String> names = new ArrayList<String>();
                // The pager's current item indexes listtypes, which picks the sort settings and
                // the adapter for the visible list.
                switch (listtypes[myPager.getCurrentItem()]) {
                    case lt_all:
                        for (SortField s : sortSettings_all.sortFields) {
                            names.add(s.caption);
                        }
                        // The stored index is the checked item. Picking an entry stores the new
                        // index, asks the adapter to build a cursor for that field and direction,
                        // and scrolls to the top. setSelection is posted so that it runs after the
                        // list has taken in the new data.
                        builder.setSingleChoiceItems(new ArrayAdapter(context, android.R.layout.select_dialog_singlechoice, names), sortSettings_all.sortField, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                sortSettings_all.sortField = item;
                                SortField sf = sortSettings_all.sortFields.get(item);
                                all.createCursorForSortfield(sf.field, sf.asc);
                                // The list is looked up by its id through the activity; each page
                                // layout uses a different id for its list view.
                                final ListView lv = (ListView) findViewById(R.id.allregionsListview);
                                lv.clearFocus();
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv.setSelection(0);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        break;
                    case lt_best:
                        for (SortField s : sortSettings_best.sortFields) {
                            names.add(s.caption);
                        }
                        // Same flow as for the all-resorts list, using the best-list settings,
                        // adapter and list view.
                        builder.setSingleChoiceItems(new ArrayAdapter(context, android.R.layout.select_dialog_singlechoice, names), sortSettings_best.sortField, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                sortSettings_best.sortField = item;
                                SortField sf = sortSettings_best.sortFields.get(item);
                                best.createCursorForSortfield(sf.field, sf.asc);
                                final ListView lv = (ListView) findViewById(R.id.bestregionsListview);
                                lv.clearFocus();
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv.setSelection(0);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        break;
                    case lt_snow:
                        for (SortField s : sortSettings_snow.sortFields) {
                            names.add(s.caption);
                        }
                        // Same flow, using the snow-report settings, adapter and list view.
                        builder.setSingleChoiceItems(new ArrayAdapter(context, android.R.layout.select_dialog_singlechoice, names), sortSettings_snow.sortField, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                sortSettings_snow.sortField = item;
                                SortField sf = sortSettings_snow.sortFields.get(item);
                                snowRep.createCursorForSortfield(sf.field, sf.asc);
                                final ListView lv = (ListView) findViewById(R.id.snowreportregionsListview);
                                lv.clearFocus();
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv.setSelection(0);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        break;
                    case lt_weather:
                        for (SortField s : sortSettings_weather.sortFields) {
                            names.add(s.caption);
                        }
                        // Same flow, using the weather-report settings, adapter and list view.
                        builder.setSingleChoiceItems(new ArrayAdapter(context, android.R.layout.select_dialog_singlechoice, names), sortSettings_weather.sortField, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                sortSettings_weather.sortField = item;
                                SortField sf = sortSettings_weather.sortFields.get(item);
                                weatherRep.createCursorForSortfield(sf.field, sf.asc);
                                final ListView lv = (ListView) findViewById(R.id.weatherreportregionsListview);
                                lv.clearFocus();
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv.setSelection(0);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        break;
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // This dismisses the dialog shown by updateView, whether or not the search succeeded.
        mProgressDialog.dismiss();
    }

    /**
     * Only the snow and weather pages carry the "data not current" warning and the wait-for-sync
     * message. All other pages just hide the wait message. Either way, the arrows are redrawn for
     * the current page at the end. With no page it does nothing.
     */
    private void showOrHideWaitMessage() {
        if (listtypes.length == 0) {
            return;
        }
        // The page is read from the PageControl rather than the pager; onPageSelected and the
        // first fill keep the two in step.
        int nr = mPageControl.getCurrentPage();
        if (listtypes[nr] == Listtype.lt_snow || listtypes[nr] == Listtype.lt_weather) {
            View notCurrentWarning;
            TextView notCurrentWarningText;
            // The snow and weather layouts each have their own warning views, so the ids are
            // chosen by the list type.
            if (listtypes[nr] == Listtype.lt_snow) {
                notCurrentWarning = findViewById(R.id.snow_warning_not_current);
                notCurrentWarningText = (TextView) findViewById(R.id.snow_txt_warning_not_current);
            } else {
                notCurrentWarning = findViewById(R.id.warning_not_current);
                notCurrentWarningText = (TextView) findViewById(R.id.txt_warning_not_current);
            }
            notCurrentWarningText.setText(ResortHelper.getNoCurrentDataWarning(null));
            // The "not current" warning is visible only when a small sync is needed and none is
            // running; while a sync runs, it gives way to the wait message.
            if (DataProvider.getInstance().smallSyncNeeded()) {
                if (DataProvider.getInstance().syncIsRunning) {
                    // we hide the warning when we are in a sync in order to
                    // show the wait for sync message
                    notCurrentWarning.setVisibility(View.GONE);
                } else {
                    notCurrentWarning.setVisibility(View.VISIBLE);
                }
            } else {
                notCurrentWarning.setVisibility(View.GONE);
            }

            // The wait message is shown for these two pages whenever a sync is running, regardless
            // of whether the warning applies.
            if (DataProvider.getInstance().syncIsRunning) {
                findViewById(R.id.waitForSyncMessage).setBackgroundColor(getResources().getColor(R.color.white_very_light));
                findViewById(R.id.waitForSyncMessage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.waitForSyncMessage).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.waitForSyncMessage).setVisibility(View.INVISIBLE);
        }
        animateArrows(mPageControl.getCurrentPage());
    }

    @Override
    public void syncEnded(boolean success) {
        if (success) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateView(true);
                }
            });
        }
        ActivityHelper.hideSyncText(this);
    }

    @Override
    public void syncStarted() {
        ActivityHelper.showSyncText(this,
                LanguageHelper.getLocalizedString(R.string.sync_in_progress));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hierarchical_area_search_detail);

        DataProvider.getInstance().performSmallSync();
        if (DataProvider.getInstance().syncIsRunning) {
            DataProvider.getInstance().addSyncObserver(this);
        }

        context = this;
        adapter = new MyPagerAdapter(context);
        myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);

        if (DataProvider.getInstance().fillingCaches) {
            DataProvider.getInstance().addCacheFilledObserver(this);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = ProgressDialog.show(this, "", LanguageHelper.getLocalizedString(R.string.detail_please_wait), true);
        } else {
            updateView(false);
        }
    }

    @Override
    protected void onResume() {
        ActivityHelper.addSponsorLogo(this);
        super.onResume();
        if (DataProvider.getInstance().syncIsRunning) {
            ActivityHelper.showSyncText(this,
                    LanguageHelper.getLocalizedString(R.string.sync_in_progress));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent showImpressumIntent;
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_imprint:
                showImpressumIntent = new Intent(this, ImpressumActivity.class);
                startActivity(showImpressumIntent);
                break;
            case R.id.menu_search:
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
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        try {
            for (List<Integer> resortList : resortLists) {
                resortList.clear();
            }
            resortLists.clear();
            resortLists = null;
            System.gc();
            adapter.cancelTimers();
            adapter = null;
        } catch (NullPointerException e) {
        }
        super.onDestroy();
        DataProvider.getInstance().removeSyncObserver(this);
        DataProvider.getInstance().removeCacheFilledObserver(this);
    }

    /**
     * Does nothing until fillView has looked up both arrows. Any pending fade timer is cancelled,
     * so only the timer for the latest page fires. With mPageCount 3, page 0 shows only the right
     * arrow, page 1 shows both and page 2 shows only the left. After 1500 ms the visible arrows
     * play the fade-out animation and both are set invisible.
     */
    private void animateArrows(final int pageNr) {
        if (mLeftArrow == null) {
            return;
        }
        if (mRightArrow == null) {
            return;
        }
        // cancel existing timer
        if (mFadeOutTimer != null) {
            mFadeOutTimer.cancel();
            mFadeOutTimer = null;
        }
        // show correct visibility for the arrows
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

        // start new timer
        mFadeOutTimer = new Timer();
        mFadeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        }, 1500);
    }

    /**
     * Supplies one page per listtypes entry. The pager creates and removes the page views itself,
     * and the page view serves as the key for each position.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private Context context;

        public MyPagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stops the timers of the all and best adapters when they exist; the snow and weather
         * adapters are not touched here.
         */
        void cancelTimers() {
            if (all != null) {
                all.stopTimers();
            }
            if (best != null) {
                best.stopTimers();
            }
        }

        @Override
        public int getCount() {
            return listtypes.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt on notifyDataSetChanged, as a refill may change the list types.
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        /**
         * Uses the View-based PagerAdapter overloads. Each call creates a fresh adapter and
         * overwrites the activity's list-view, title and adapter fields for that list kind, so
         * fillView and the sort dialog work on the page built most recently. The final list
         * captured by each click handler is also the lock object during the click. Each click
         * records the global list type and opens the details for the ID that the adapter returns
         * for that row.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            View view = null;

            switch (listtypes[position]) {
                case lt_all:
                    view = getLayoutInflater().inflate(R.layout.viewpage_hierarchicalareasearchdetail_allskiregions, null);
                    lvAll = (ListView) view.findViewById(R.id.allregionsListview);
                    final List<Integer> allResorts = resortLists.get(0);
                    // init the data adapter class
                    all = new HierachrchicalItemAdapterAll(context, allResorts);
                    // set the adapter to the listview
                    lvAll.setAdapter(all);
                    // set correct row count
                    titleAll = (TextView) view.findViewById(R.id.lblDetailHeaderTitle);
                    titleAll.setText(LanguageHelper.getLocalizedString(R.string.areasearch_allskiregion).replaceAll("§1", "" + allResorts.size()));
                    // set the item click listener
                    lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView av, View v, int pos, long arg3) {
                            synchronized (allResorts) {
                                SkiresortApplication.listtype = SkiresortApplication.ListType.LIST_TYPE_ALL;
                                showResortDetails((int) all.getItemId(pos));
                            }
                        }
                    });
                    break;

                case lt_best:
                    view = getLayoutInflater().inflate(R.layout.viewpage_hierarchicalareasearchdetail_bestskireagions, null);
                    lvBest = (ListView) view.findViewById(R.id.bestregionsListview);
                    final List<Integer> bestResorts = resortLists.get(1);
                    // init the data adapter class
                    best = new HierachrchicalItemAdapterBest(context, bestResorts);
                    // set the adapter to the listview
                    lvBest.setAdapter(best);
                    // set correct row count
                    titleBest = (TextView) view.findViewById(R.id.lblDetailHeaderTitle);
                    titleBest.setText(LanguageHelper.getLocalizedString(R.string.areasearch_bestskiregion).replaceAll("§1", "" + bestResorts.size()));
                    lvBest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView av, View v, int pos, long arg3) {
                            synchronized (bestResorts) {
                                SkiresortApplication.listtype = SkiresortApplication.ListType.LIST_TYPE_BEST;
                                showResortDetails((int) best.getItemId(pos));
                            }
                        }
                    });
                    break;

                case lt_snow:
                    view = getLayoutInflater().inflate(R.layout.viewpage_hierarchicalareasearchdetail_snowreport, null);
                    lvSnowRep = (ListView) view.findViewById(R.id.snowreportregionsListview);
                    final List<Integer> snowReportResorts = resortLists.get(2);
                    // init the data adapter class
                    snowRep = new HierachrchicalItemAdapterSnowReport(context, snowReportResorts);
                    // set the adapter to the listview
                    lvSnowRep.setAdapter(snowRep);
                    // set correct row count
                    titleSnowRep = (TextView) view.findViewById(R.id.lblDetailHeaderTitle);
                    titleSnowRep.setText(LanguageHelper.getLocalizedString(R.string.areasearch_snowreport).replaceAll("§1", "" + snowReportResorts.size()));
                    lvSnowRep.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView av, View v, int pos, long arg3) {
                            synchronized (snowReportResorts) {
                                SkiresortApplication.listtype = SkiresortApplication.ListType.LIST_TYPE_SNOW_REPORT;
                                showResortDetails((int) snowRep.getItemId(pos));
                            }
                        }
                    });
                    break;

                case lt_weather:
                    view = getLayoutInflater().inflate(R.layout.viewpage_hierarchicalareasearchdetail_weatherreport, null);
                    lvWeatherRep = (ListView) view.findViewById(R.id.weatherreportregionsListview);
                    final List<Integer> weatherReportResorts = resortLists.get(3);
                    // init the data adapter class
                    weatherRep = new HierachrchicalItemAdapterWeatherReport(context, weatherReportResorts);
                    // set the adapter to the listview
                    lvWeatherRep.setAdapter(weatherRep);
                    // set correct row count
                    titleWeatherRep = (TextView) view.findViewById(R.id.lblDetailHeaderTitle);
                    titleWeatherRep.setText(LanguageHelper.getLocalizedString(R.string.areasearch_weatherreport).replaceAll("§1", "" + weatherReportResorts.size()));
                    lvWeatherRep.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView av, View v, int pos, long arg3) {
                            synchronized (weatherReportResorts) {
                                SkiresortApplication.listtype = SkiresortApplication.ListType.LIST_TYPE_WEATHER_REPORT;
                                showResortDetails((int) weatherRep.getItemId(pos));
                            }
                        }
                    });
                    break;

            }

            // A null or blank breadcrumb falls back to the "worldwide" string. When the first ">"
            // is at an index below 2, or there is none (-1), the " > " separators are removed: " >
            // Austria" has its first ">" at index 1 and is shown as "Austria". Long paths are cut
            // at the start, so the deepest level stays visible.
            TextView bcTitle = (TextView) view.findViewById(R.id.lblBreadcrumb);
            String s = (breadcrumb != null && breadcrumb.trim().length() > 0) ? breadcrumb : getString(R.string.worldwide);
            bcTitle.setText(s.indexOf(">") < 2 ? s.replaceAll(" > ", "") : s);
            bcTitle.setSingleLine(true);
            bcTitle.setEllipsize(TextUtils.TruncateAt.START);
            final int padding = FormatHelper.dp2px(4);
            bcTitle.setPadding(padding, padding, padding, padding);

            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == ((View) arg1));
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public Parcelable saveState() {
            // Saves no pager state, so the pages are rebuilt from listtypes instead of restored.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

    }

    /**
     * Adds the deepest breadcrumb level together with the current page's list type as a favourite
     * and reports the outcome. The View parameter is not used, and nothing happens when there are
     * no pages.
     */
    public void addFavourite(View v) {
        if (listtypes.length == 0) {
            return;
        }
        String bc = breadcrumb;
        if (bc != null) {
            // The breadcrumb is split on " > " and the last part is kept, with any remaining ">"
            // removed and the text trimmed: "Europe > Austria > Tyrol" gives "Tyrol". A null
            // breadcrumb is passed on as null.
            bc = breadcrumb.split(" > ")[breadcrumb.split(" > ").length - 1].replaceAll(">", "").trim();
        }
        FavouriteHelper.FavouriteHelperResult result = FavouriteHelper.getInstance().addFavourite(bc, listtypes[myPager.getCurrentItem()]);
        if (result == FavouriteHelper.FavouriteHelperResult.success) {
            ActivityHelper.showInfo(this, LanguageHelper.getLocalizedString(R.string.fav_added_list));
        } else {
            String msg;
            if (result == FavouriteHelper.FavouriteHelperResult.maximum_reached) {
                // The maximum count shown in the message is the fixed literal put into "§1" here;
                // it is not read from FavouriteHelper.
                msg = LanguageHelper.getLocalizedString(R.string.fav_max_reached).replaceAll("§1", "20");
            } else // show already in list warning
            {
                msg = LanguageHelper.getLocalizedString(R.string.fav_already_there_list);
            }
            ActivityHelper.showInfo(this, msg);
        }
    }

    /**
     * Passes the resort ID under "region_id" and the current page's Listtype ordinal. The detail
     * screen is started with REQUEST_EXIT, so onActivityResult can close this activity when the
     * detail screen finishes with RESULT_OK.
     */
    private void showResortDetails(int resortID) {
        SkiresortApplication.searchtype = SkiresortApplication.SearchType.SEARCH_TYPE_BY_REGION;
        Intent showDetailIntent = new Intent(this, SkiresortDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("region_id", resortID);
        bundle.putInt("listtype", listtypes[myPager.getCurrentItem()].ordinal());
        showDetailIntent.putExtras(bundle);
        this.startActivityForResult(showDetailIntent, Constants.REQUEST_EXIT);
    }

    @Override
    public void cacheFillingEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                updateView(true);
            }
        });

    }
}
