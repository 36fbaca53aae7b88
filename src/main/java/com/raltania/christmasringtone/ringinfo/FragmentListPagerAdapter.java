/*
 * Serves a fixed list of fragments to a pager: getItem returns the fragment at the page position
 * and getCount returns the list size, both reading the list handed to the constructor.
 */
package com.raltania.christmasringtone.ringinfo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    List<Fragment> items;
    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.items = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return  items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

}
