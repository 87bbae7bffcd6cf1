/*
 * Builds and runs the app's main screen: a TabHost with four tabs (search, favourites, tips,
 * shake-it), whose real content is a fragment that the nested TabManager swaps into the
 * realtabcontent container whenever the selected tab changes. onCreate calls setupView, which sets
 * the static instance, builds the tabs and starts a background pick of tip resorts. onResume does
 * the once-per-launch work, such as the rating prompt and the full-sync check, then applies any
 * pending tab jump and restores the saved tab. The activity listens for sync status from onResume
 * until onDestroy. The static instance lets other classes and the nested TabManager reach the
 * running activity.
 */
package de.lornelor.skiresort.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AppRatingHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.SearchLayout;
import de.lornelor.skiresort.view.favourites.FavouritesActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SkiresortMainActivity extends SkiresortBaseFragmentActivity implements DataProvider.SyncObserver
{
    /**
     * Assigned in setupView and read by switchToSearchLayout, leaveSearchLayout, updateFavorites
     * and TabManager.onTabChanged, so those calls need setupView to have run; a new instance, such
     * as the one onActivityResult starts, overwrites it.
     */
    public static SkiresortMainActivity instance;
    private static final String TAG = "SkiresortMainActivity";

    TabHost      mTabHost;
    TabManager   mTabManager;
    
    /**
     * Written by generateNewTipps, both from the thread started in setupView and again on the
     * caller's thread in getTippsList; it holds at most 18 resorts.
     */
    private List<Resort> tippsList;

    /**
     * Tab tag saved under the key "tab" by onSaveInstanceState, read back in onCreate and
     * onRestoreInstanceState, and applied and cleared in onResume.
     */
    String tagToSwitchTo = null;

    TextView title;
    
    @Override
    protected void onDestroy()
    {
        // Undoes what onResume set up: the timer from initTimer and the sync observer
        // registration.
        super.onDestroy();
        SkiresortApplication.stopTimer();
        
        /* stop listen to sync-status*/
        DataProvider.getInstance().removeSyncObserver(this);
    }
    
    @Override
    protected void onResume()
    {
        Log.d("MAIN_ACTIVITY", "ON RESUME");
        // The flag gates the once-per-launch work; after it is set true here, later resumes skip
        // the rating check and the full-sync check for as long as it stays true.
        if (!SkiresortApplication.appIsActive)
        {
            /*
             * App was just opened, not switched back from another app!
             */
            SkiresortApplication.appIsActive = true;
            /* Check if app should AppRating dialog should be shown now */
            AppRatingHelper.app_launched(this);
            
            DataProvider.getInstance().checkFullSyncNeeded(this);
        }
        
        
        // A value of -1 means no pending jump; any other value is used as a tab index, in the
        // order the tabs are added in setupView (0 search up to 3 shake-it). The search fragment
        // is taken out of search mode, and the value is reset so the jump happens only once.
        if(SkiresortApplication.gotoFunction>-1)
        {
            mTabHost.setCurrentTab(SkiresortApplication.gotoFunction);
            SearchActivity sa = (SearchActivity) mTabManager.mTabs.get("search").fragment;
            sa.leaveSearchLayout();
            SkiresortApplication.gotoFunction=-1;
        }
        
        // Paired with stopTimer in onDestroy.
        SkiresortApplication.initTimer();
        super.onResume();
        
        // The sync text is shown here for a sync that is already running, because the observer has
        // only just been added and may have missed syncStarted.
        ActivityHelper.addSponsorLogo(this);
        
        /* listen to sync-status*/
        DataProvider.getInstance().addSyncObserver(this);
        
        /* Show sync-in-progress text if required*/
        if(DataProvider.getInstance().syncIsRunning)
            ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
        
        AppRatingHelper.showDialogWhenNecessary(this);
        
        // TabHost does not notify the listener when the tab is already current, so onTabChanged is
        // called directly. mLastTab is kept: setupView's first addTab has already shown the search
        // tab, so a switch removes that fragment and a repeat of the current tab starts no
        // transaction.
        if (tagToSwitchTo != null)
        {
            Log.d("MAIN_ACTIVITY", "switch to tab " + tagToSwitchTo);
            mTabHost.setCurrentTabByTag(tagToSwitchTo);
            mTabManager.onTabChanged(tagToSwitchTo);
            // Cleared so that a restored tab is applied on only one resume.
            tagToSwitchTo = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d("MAIN_ACTIVITY", "ON SAVE INSTANCE");

        super.onSaveInstanceState(outState);
        // mTabHost is null if setupView has not run, so nothing is saved then.
        if ((outState != null) && (mTabHost != null))
        {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Overrides what onCreate read under the same key; onResume runs afterwards and applies
        // it.
        tagToSwitchTo = savedInstanceState.getString("tab");
        Log.d("MAIN_ACTIVITY", "ON RESTORE INSTANCE: restore state with tab " + tagToSwitchTo);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("MAIN_ACTIVITY", "ON START");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("MAIN_ACTIVITY", "ON STOP");
    }

    public void setupView()
    {
        Log.d("MAIN_ACTIVITY", "SETUP VIEW!");
        this.getWindow().setType(2004);
        
        /*
         *	Set the correct language
         */
        LanguageHelper.setLanguage();

        // Set before the tabs are built: the first addTab makes TabHost select tab 0 and call
        // onTabChanged, which reaches this activity through instance.
        instance = this;

        setContentView(R.layout.main);

        /*
         * Header
         */
        title = (TextView) findViewById(R.id.header_title_text);
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // The constructor registers TabManager as the tab-change listener, so it has to exist
        // before any tab is added.
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        // The tags "search", "favs", "tipps" and "shake_it" are the keys that onTabChanged,
        // onResume, onOptionsItemSelected and updateFavorites look up in mTabs, and the order of
        // these calls fixes the indices 0 to 3 used by setTabColor and onBackPressed.
        mTabManager.addTab(
                mTabHost.newTabSpec("search").setIndicator(getResources().getString(R.string.search), getResources().getDrawable(R.drawable.lupe_grau)),
                SearchActivity.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("favs").setIndicator(getResources().getString(R.string.favorites), getResources().getDrawable(R.drawable.favoriten_grau)),
                FavouritesActivity.class, null);

        mTabManager.addTab(mTabHost.newTabSpec("tipps").setIndicator(getResources().getString(R.string.tipps), getResources().getDrawable(R.drawable.tipps_grau)),
                TippsActivity.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("shake_it").setIndicator(getResources().getString(R.string.shake_it), getResources().getDrawable(R.drawable.shake_it_grau)),
                ShakeItActivity.class, null);

        // Run once all four tabs exist; the onTabChanged call made during the first addTab styled
        // the bar while it held only one tab.
        setTabColor(mTabHost);
        
        SearchLayout.setMainActivity(this);
        
        /*
         * In einem separaten Task Tipps - Liste generieren
         */
        Thread generateTipps = new Thread(new Runnable()
        {

            public void run()
            {
                generateNewTipps();
            }
        });
        generateTipps.start();
        
        
        /* Show AppRating dialog when necessary */
        AppRatingHelper.showDialogWhenNecessary(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MAIN_ACTIVITY", "ON CREATE");

        // The bundle is non-null only when the activity is recreated; the saved tag is applied
        // later in onResume.
        if (savedInstanceState != null)
        {
            tagToSwitchTo = savedInstanceState.getString("tab");
        }

        setupView();
    }

    /**
     * Resets every tab to a white background and a gray title, and sets the first four icons to
     * their gray drawables. It then marks the current tab with a tab_blue title and, in the
     * switch, its blue icon. The selected background is also white, so only the text and icon
     * colors show which tab is selected.
     */
    public static void setTabColor(TabHost tabhost)
    {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(tabhost.getResources().getColor(R.color.white)); // unselected
            TextView titleView = (TextView)tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            titleView.setTextColor(tabhost.getResources().getColor(R.color.gray));
        }
        
        // Each icon is guarded by the child count and a null check because this method also runs
        // while tabs are still being added, when fewer than four children exist.
        if(tabhost.getTabWidget().getChildCount()>0     && tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon) != null)
            ((ImageView)tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.lupe_grau));
        if(tabhost.getTabWidget().getChildCount()>1     && tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon) != null)
            ((ImageView)tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.favoriten_grau));
        if(tabhost.getTabWidget().getChildCount()>2     && tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon) != null)
            ((ImageView)tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.tipps_grau));
        if(tabhost.getTabWidget().getChildCount()>3     && tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon) != null)
            ((ImageView)tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.shake_it_grau));
        
        // Blau
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(tabhost.getResources().getColor(R.color.white)); // selected
        ((TextView)tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(tabhost.getResources().getColor(R.color.tab_blue));
        
        // Maps tab index to its blue icon in the same order as the gray icons above; other indices
        // leave the icons gray.
        switch(tabhost.getCurrentTab())
        {
            case 0:
            {
                if(tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon) != null)
                    ((ImageView)tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.lupe_blau));
                
                
                break;
            }
            case 1:
            {
                if(tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon) != null)
                    ((ImageView)tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.favoriten_blau));
                
                break;
            }
            case 2:
            {
                if(tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon) != null)
                    ((ImageView)tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.tipps_blau));
                
                break;
            }
            case 3:
            {
                if(tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon) != null)
                    ((ImageView)tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon)).setImageDrawable(tabhost.getResources().getDrawable(R.drawable.shake_it_blau));
                
                break;
            }
            default:
                break;
        }
        
        
    }

    @Override
    public void onBackPressed()
    {
        // On the search tab, Back first leaves search mode and only a second Back goes to the
        // default handling; on any other tab Back returns to the search tab instead of closing the
        // activity.
        if(mTabHost.getCurrentTab() == 0)
        {
            // While tab 0 is current, mLastTab is the search tab's info, because onTabChanged
            // assigns it on every switch.
            SearchActivity sa = (SearchActivity) mTabManager.mLastTab.fragment;
            if(sa.isInSearchMode())
                sa.leaveSearchLayout();
            else
                super.onBackPressed();
        }
        else
        {
            mTabHost.setCurrentTab(0);
        }
    }
    
    /**
     * A String overload that sets the header text view, not the window title; the inherited
     * CharSequence and int versions stay as they are.
     */
    public void setTitle(String title)
    {
        this.title.setText(title);
    }
    
    
    /*
     * Purpose: moves layout for search if keyboard is shown.
     * Without this behaviour the layout would bounce.
     */
    
    public void doSwitchToSearchLayout()
    {
        // The search layout gets a negative top margin equal to the header height, which pulls it
        // up over the header; with a 120 px header the margin becomes -120. h2 is 0 and adds
        // nothing. The tab bar is hidden to free the space below.
        int h1 = findViewById(R.id.mainHeader).getHeight();
        final int h2 = 0;
        int abstand = -(h1+h2);
        ActivityHelper.setMarginInPx(findViewById(R.id.mainSearchLayout), 0, abstand,0,0);
        mTabHost.getTabWidget().setVisibility(View.GONE);
    }

    /*
     * Purpose: moves layout for search if keyboard is not longer shown.
     */
    public void doLeaveSearchLayout()
    {
        // Restores the zero margin and shows the tab bar again, reversing doSwitchToSearchLayout.
        ActivityHelper.setMargin(findViewById(R.id.mainSearchLayout), 0, 0,0,0);
        mTabHost.getTabWidget().setVisibility(View.VISIBLE);
    }

    /**
     * The static wrappers forward to the activity held in instance, so they need setupView to have
     * run.
     */
    public static void switchToSearchLayout()
    {
        instance.doSwitchToSearchLayout();
    }
    public static void leaveSearchLayout()
    {
        instance.doLeaveSearchLayout();
    }
    
    /**
     * Builds a new selection on every call, so each call can return a different random set of
     * resorts.
     */
    public List<Resort> getTippsList()
    {   
        generateNewTipps();
        return tippsList;
    }
    
    private void generateNewTipps()
    {
        List<Resort> resultList = new ArrayList<Resort>();
        List<Resort> resortList = new ArrayList<Resort>();
        
        try
        {
            // If the query throws, resortList stays the empty list created above, so tippsList
            // becomes empty.
            resortList = DataProvider.getInstance().getWinterPackageCustomers();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        
        // With 18 or fewer resorts, all of them are used, in the order the provider returns them.
        if(resortList.size()<=18)
            tippsList=resortList;
        else
        {
            List<Integer> randomNumbers = new ArrayList<Integer>();
            
            // pick 18 distinct random resorts
            for(int i=18;i>0;i--)
            {
                // Math.random() times the size, truncated, gives an index from 0 to size - 1; with
                // 20 resorts that is 0 to 19. An index already drawn is drawn again. Since there
                // are more than 18 resorts, enough distinct indices exist for the loop to finish.
                Integer randomNumber = new Integer((int) (Math.random() * resortList.size()));
                while(randomNumbers.contains(randomNumber))
                    randomNumber = new Integer((int) (Math.random() * resortList.size()));
                
                randomNumbers.add(randomNumber);
                resultList.add(resortList.get(randomNumber));
            }
            
            // The tips are kept in the order they were drawn.
            tippsList=resultList;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;
        
        /*
         * If currently in Search-mode leave this mode.
         */
        SearchActivity sa = (SearchActivity) mTabManager.mTabs.get("search").fragment;
        // Any menu action first leaves search mode, so the tab bar that doSwitchToSearchLayout
        // hides is shown again.
        if(sa.isInSearchMode())
            sa.leaveSearchLayout();
        
        switch(item.getItemId())
        {
            case R.id.menu_imprint:
                Intent showImpressumIntent = new Intent(this, ImpressumActivity.class);
                startActivity(showImpressumIntent);
                returnValue = true;
                break;
            case R.id.menu_search:
                // setCurrentTab makes TabHost call TabManager.onTabChanged, which swaps the
                // fragment, sets the title and recolors the tabs.
                mTabHost.setCurrentTab(SkiresortApplication.GOTO_FUNCTION_SEARCH);
                returnValue = true;
                break;
            case R.id.menu_favs:
                mTabHost.setCurrentTab(SkiresortApplication.GOTO_FUNCTION_FAVS);
                returnValue = true;
                break;
            case R.id.menu_tipps:
                mTabHost.setCurrentTab(SkiresortApplication.GOTO_FUNCTION_TIPPS);
                returnValue = true;
                break;
            case R.id.menu_shake_it:
                mTabHost.setCurrentTab(SkiresortApplication.GOTO_FUNCTION_SHAKEIT);
                returnValue = true;
                break;
        default:
            // Items not handled here go to the default handling, whose result is returned.
            returnValue = super.onOptionsItemSelected(item); 
            break;
        }
        
        return returnValue;
    }

    @Override
    public void syncStarted()
    {
        // Called by DataProvider while this activity is registered as an observer, from onResume
        // until onDestroy.
        ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
    }

    @Override
    public void syncEnded(boolean success)
    {
        // The text is hidden whether or not the sync succeeded.
        ActivityHelper.hideSyncText(this);
    }
    
    public void showSettings(View v)
    {
        Intent showSettingsIntent = new Intent(v.getContext(), SettingsActivity.class);
        // The request code 143 is the same value onActivityResult checks.
        startActivityForResult(showSettingsIntent,/*requestCodeSettings*/143);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity is restarted whatever the result code; the new instance runs setupView
        // again, which applies the language through LanguageHelper.setLanguage.
        if(requestCode == /*requestCodeSettings*/143)
        {
            /* Restart the activity so changed settings take effect */
            SkiresortMainActivity.this.finish();
            SkiresortMainActivity.this.startActivity(SkiresortMainActivity.this.getIntent());
        }
        
        
        
    }
    
    public void showSyncHint()
    {
        runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The hint count is read from the "skiresort_prefs" preferences and
                        // defaults to 0; only the values 1 and 2 select a text, and any other
                        // value shows no dialog. The work is posted with runOnUiThread, so this
                        // method can be called from any thread.
                        int hintNr = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE).getInt("SYNC_NR_HINTS", 0);
                        String dialogText=null;
                        if(hintNr==1)
                        {
                            dialogText = LanguageHelper.getLocalizedString(R.string.sync_hint_text_1);
                        }
                        if(hintNr==2)
                        {
                            dialogText = LanguageHelper.getLocalizedString(R.string.sync_hint_text_2);
                        }
                        
                        if(dialogText!=null)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SkiresortMainActivity.this);
                            builder.setMessage(dialogText).setPositiveButton(LanguageHelper.getLocalizedString(R.string.sync_hint_btn_now), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // The positive button starts a sync right away; the negative
                                    // button only closes the dialog.
                                    DataProvider.getInstance().performSync();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(LanguageHelper.getLocalizedString(R.string.sync_hint_btn_later), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            

                        }
                    }
                });
    }
    
    /**
     * Runs on the UI thread through instance. The favourites fragment is null if that tab was
     * never shown, or if addTab detached a leftover fragment and cleared the reference.
     */
    public static void updateFavorites()
    {
        instance.runOnUiThread(

                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Gets the favourites tab's fragment from mTabs by its tag.
                        FavouritesActivity favourites = (FavouritesActivity) SkiresortMainActivity.instance.mTabManager.mTabs.get("favs").fragment;
                        if(favourites != null)
                            favourites.refresh();
                        
                    }
                });
    }
    
    /**
     * Each tab's TabHost content is a zero-size placeholder view. onTabChanged does the real
     * switch: it removes the previous tab's fragment from the container and adds the selected one.
     * One TabInfo per tag keeps the fragment for reuse.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {

        private final FragmentActivity mActivity;
        private final TabHost mTabHost;

        /**
         * Keyed by tab tag; filled by addTab and read by onTabChanged and by the activity.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        private final int mContainerId;
        /**
         * The tab whose fragment is in the container at the moment; onBackPressed reads it.
         */
        public TabInfo mLastTab;


        static final class TabInfo {

            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(final String _tag, final Class<?> _class, final Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Gives TabHost a zero-size view for each tab, because the visible content comes from the
         * fragments.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {

            private final Context mContext;

            public DummyTabFactory(final Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(final String tag) {
                final View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }

        }

        public TabManager(final FragmentActivity activity, final TabHost tabHost, final int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(final TabHost.TabSpec tabSpec, final Class<?> clss, final Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mActivity));
            final String tag = tabSpec.getTag();

            final TabInfo info = new TabInfo(tag, clss, args);
            // After a recreation the fragment manager may still hold a fragment under this tag. It
            // is detached and the reference cleared, so onTabChanged creates a new one instead of
            // showing the leftover.
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(
                    tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                Log.d("MAIN_ACTIVITY", "detach tab " + tag);
                final FragmentTransaction ft = mActivity
                        .getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                info.fragment = null;
                ft.commit();
            }
            // A repeated tag replaces the earlier TabInfo in the map.
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

       
        @Override
        public void onTabChanged(final String tabId) {
            Log.d("SEARCH_ACTIVITY", "TAB CHANGED " + tabId);
            
            ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeLogo);
            
            // Sets the header title and stores the tab index in
            // SkiresortApplication.currentTabItem, in the same 0 to 3 order used by setupView.
            if(tabId.equals("search"))
            {
                SkiresortMainActivity.instance.setTitle(SkiresortMainActivity.instance.getResources().getString(R.string.search));
                SkiresortApplication.currentTabItem = 0;
            }
            else if(tabId.equals("favs"))
            {
                SkiresortMainActivity.instance.setTitle(SkiresortMainActivity.instance.getResources().getString(R.string.favorites));
                SkiresortApplication.currentTabItem = 1;
            }
            else if(tabId.equals("tipps"))
            {
                SkiresortMainActivity.instance.setTitle(SkiresortMainActivity.instance.getResources().getString(R.string.tipps));
                SkiresortApplication.currentTabItem = 2;
            }
            else if(tabId.equals("shake_it"))
            {
                SkiresortMainActivity.instance.setTitle(SkiresortMainActivity.instance.getResources().getString(R.string.shake_it));
                SkiresortApplication.currentTabItem = 3;
            }

            // An unknown tag gives null: the old fragment is still removed, but nothing is added.
            final TabInfo newTab = mTabs.get(tabId);
            // Selecting the tab that is already shown starts no transaction and does not recolor
            // the tabs.
            if (mLastTab != newTab) {
                final FragmentTransaction ft = mActivity
                        .getSupportFragmentManager().beginTransaction();
                if (mLastTab != null && mLastTab.fragment != null) {
                    // The previous fragment is removed, not detached, and its TabInfo keeps the
                    // reference; that same object is added again on the next visit.
                    ft.remove(mLastTab.fragment);
                }
                if (newTab != null) {
                    // A fragment is created on the first visit. Later visits re-add the stored
                    // one, except the tips tab, which gets a new instance each time.
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(mActivity,
                                newTab.clss.getName(), newTab.args);
                    }
                    else if(newTab != null && newTab.fragment instanceof TippsActivity){
                        /* Tipps are regenerated each time, so always a new instance */
                        newTab.fragment = Fragment.instantiate(mActivity,
                                newTab.clss.getName(), newTab.args);
                    }
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                }
                mLastTab = newTab;
                ft.commit();

                // Recolors the tabs after the commit so the newly selected tab is highlighted.
                SkiresortMainActivity.setTabColor(mTabHost);
            }
        }

    }
}
