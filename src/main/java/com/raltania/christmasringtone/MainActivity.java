/*
 * Builds the launch screen by inflating activity_main and giving the main_pager ViewPager a
 * FragmentListPagerAdapter over a one-item list that holds a new MyRingFragment.
 */
package com.raltania.christmasringtone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.raltania.christmasringtone.ringinfo.FragmentListPagerAdapter;
import com.raltania.christmasringtone.ringinfo.MyRingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one ViewPager whose only page is the ringtone list.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new MyRingFragment());
        // setContentView has to run before this lookup, or findViewById finds no pager and the
        // cast value is null.
        ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
    }
}
