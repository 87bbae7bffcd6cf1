/*
 * Shows the tips tab as pages of resorts that can be swiped. When the view is created it asks the
 * hosting SkiresortMainActivity for a freshly picked tip list and splits it into pages of up to
 * six resorts, one TippsFragment each. The pages go into a LockableViewPager, whose page changes
 * are passed to a PageControl indicator. onDetach detaches the pages and empties the pager and the
 * page list.
 */
package de.lornelor.skiresort.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.LockableViewPager;
import de.lornelor.skiresort.view.common.PageControl;
import de.lornelor.skiresort.view.common.SimpleFragmentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TippsActivity extends Fragment
{
    private SimpleFragmentAdapter mPagerAdapter;
    private LockableViewPager mViewPager;
    private int mPageCount;
    // swipe hints
    private ImageView mLeftArrow;
    private ImageView mRightArrow;

    ProgressDialog mProgressDialog;

    /**
     * Filled in setupView from getTippsList, which makes a new random pick on every call.
     */
    private List<Resort> resorts;
    List<Fragment> fragmentList = null;

    // swipe hints
    private Animation mFadeOut = null;
    private Timer mFadeOutTimer = null;

    private PageControl mPageControl = null;

    /**
     * The view inflated in onCreateView and returned to the fragment manager.
     */
    View tippsView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        tippsView = inflater.inflate(R.layout.activity_tipps, container, false);

        setupView(tippsView);
        return tippsView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private void setupView(View view)
    {
        // swipe hints
        mLeftArrow = (ImageView)view.findViewById(R.id.detailSwipeArrowLeft);
        mRightArrow = (ImageView)view.findViewById(R.id.detailSwipeArrowRight);
        // The swipe arrows start invisible; nothing in this class makes them visible.
        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setVisibility(View.INVISIBLE);

        mViewPager = (LockableViewPager)view.findViewById(R.id.detail_scrollview1);
        mPageControl = (PageControl)view.findViewById(R.id.detail_pageControl);

        // The cast requires the host to be SkiresortMainActivity.
        resorts = ((SkiresortMainActivity)getActivity()).getTippsList();
        fragmentList = new ArrayList<Fragment>();

        // Pages are cut from the end of the list backwards, and the last page gets the remainder.
        // With 14 resorts the pages are [8,14), [2,8) and then [0,2). With 18 resorts the loop
        // stops once index - 6 reaches 0, giving [12,18), [6,12) and then [0,6). An empty list
        // gives no pages and a page count of 0.
        int index = resorts.size();
        // add pages of 6 resorts, starting from the end of the list
        while(index - 6 > 0) {
                TippsFragment tf = new TippsFragment();
                // subList is a view of resorts, not a copy.
                tf.setResortList(resorts.subList(index-6, index));
                fragmentList.add(tf);
                index -= 6;
        }
        // add the remainder
        if(index > 0) {
                TippsFragment tf = new TippsFragment();
                tf.setResortList(resorts.subList(0, index));
                fragmentList.add(tf);
        }

        mPagerAdapter = new SimpleFragmentAdapter(getFragmentManager(), fragmentList);
        mPageCount = fragmentList.size();
        // At most one page is kept alive on each side of the current page.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setPagingEnabled(true);

        // keep the page indicator in sync with the pager
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageSelected(int nr) {

                // Moves the indicator to the selected page so it matches a swipe.
                mPageControl.setCurrentPage(nr);
            }
        });

        // The indicator is sized to the number of pages and starts at the first page, the one
        // holding the last resorts of the list.
        mPageControl.setPageCount(mPageCount);
        mPageControl.setCurrentPage(0);

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Each page fragment has its onDetach called, then the pager's views are removed; the
        // references are then dropped and the list is emptied.
        for (Fragment f : fragmentList) {
            f.onDetach();
            mViewPager.removeAllViews();
        }
        mViewPager = null;
        mPagerAdapter = null;
        fragmentList.clear();
    }

}
