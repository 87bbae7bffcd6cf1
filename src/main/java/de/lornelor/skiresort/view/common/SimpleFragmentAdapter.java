/*
 * Pages over a fixed, caller-owned list of fragments.
 */
package de.lornelor.skiresort.view.common;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter over the given fragments; getItem returns those very instances.
 */
public class SimpleFragmentAdapter extends FragmentStatePagerAdapter {

	private final List<Fragment> fragments;

	public SimpleFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The list is kept as passed, so changes to it show up in getCount; the pager learns of
		// them only through notifyDataSetChanged.
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside the list throws from List.get.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
