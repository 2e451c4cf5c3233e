/*
 * Backs a tabbed pager with fragments and titles kept in two parallel lists. addFrag appends to
 * both, so position i gives the i-th fragment and its title, and getCount follows the fragment
 * list.
 */
package com.dorsaria.cinematix.view.videoList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The genre screen's pages: one fragment per tab, each with its tab title.
 */
public class MainVideoPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MainVideoPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Appending to both lists together keeps each title at the same index as its fragment.
     */
    public void addFrag(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
