/*
 * Supplies a ViewPager with fragments created by class name from registered Holder entries. Each
 * fragment gets a "region_ids" list chosen by position: first for 0, second for 1, and third for
 * every later page. A weak reference per position lets getFragment return the live fragment
 * instead of creating one. FragmentStatePagerAdapter saves and restores the pages it destroys.
 */
package de.lornelor.skiresort.view.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TippsPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Weak references let destroyed pages be collected, since this adapter does not keep them
	 * alive.
	 */
	private Map<Integer, WeakReference<Fragment>> weakFragmentMap =new HashMap<Integer, WeakReference<Fragment>>();
	private List<Holder> holderList = new ArrayList<TippsPagerAdapter.Holder>();
	
	/**
	 * getItem reads these lists when a page is created, so they must be set before that; a null
	 * list is stored as null in the arguments.
	 */
	public ArrayList<Integer> first;
	public ArrayList<Integer> second;
	public ArrayList<Integer> third;
	
	private FragmentActivity fragmentActivity;

	public TippsPagerAdapter(FragmentActivity fragmentActivity)
	{
		super(fragmentActivity.getSupportFragmentManager());
		this.fragmentActivity = fragmentActivity;
	}

	/**
	 * Appends a page; its position is the number of pages added before it.
	 */
	public void add(Class<? extends Fragment> className, Bundle params)
	{
		Holder holder = new Holder();
		holder.className = className.getName();
		holder.params = params;
		int position = holderList.size();
		holderList.add(position, holder);
		notifyDataSetChanged();
	}

	/**
	 * When no live fragment is recorded, getItem creates a new one, records it, and returns it
	 * without adding it to the pager.
	 */
	public Fragment getFragment(int position)
	{
		Fragment fragment = null;
		WeakReference<Fragment> weakFragment = weakFragmentMap.get(position);
		if (null != weakFragment && null != weakFragment.get())
		{
			fragment = weakFragment.get();
		}
		else
		{
			fragment = getItem(position);
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int position)
	{
		Holder currentHolder = holderList.get(position);
		// setArguments below replaces this Bundle, so the fragment's arguments end up holding only
		// region_ids.
		Fragment fragment = Fragment.instantiate(fragmentActivity, currentHolder.className, currentHolder.params);
		
		Bundle args = new Bundle();
		if (position==0)
		{
			args.putIntegerArrayList("region_ids", first);
		}
		else if (position==1)
		{
			args.putIntegerArrayList("region_ids", second);
		}
		else
		{
			args.putIntegerArrayList("region_ids", third);
		}
		fragment.setArguments(args);
		
		// The old reference for this position is cleared before it is replaced, so getFragment can
		// no longer reach the earlier fragment.
		WeakReference<Fragment> weakFragment = weakFragmentMap.get(position);
		if (null != weakFragment)
		{
			weakFragment.clear();
		}
		weakFragmentMap.put(position, new WeakReference<Fragment>(fragment));
		return (fragment);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Clearing the reference makes getFragment create a new fragment instead of returning the
		// destroyed one.
		super.destroyItem(container, position, object);
		WeakReference<Fragment> weakFragment = weakFragmentMap.get(position);
		if (weakFragment != null)
		{
			weakFragment.clear();
		}
	}

	@Override
	public int getCount()
	{
		return holderList.size();
	}

	/**
	 * Class name and arguments for one page, in the order pages were added.
	 */
	private class Holder
	{
		String className;
		Bundle params;
	}

}
