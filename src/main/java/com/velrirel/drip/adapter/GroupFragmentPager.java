/*
 * Supplies a view pager with up to five tab pages, one per group in the list given at
 * construction, and picks a distinct fragment class by position. Before getItem builds a page, it
 * copies that group's user group id into a public static field for the position, so the value is
 * shared by every instance and outlives the adapter. getPageTitle reads the group name at the same
 * index for the tab label.
 */
package com.velrirel.drip.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velrirel.drip.fragment.GroupFiveFragment;
import com.velrirel.drip.fragment.GroupFourFragment;
import com.velrirel.drip.fragment.GroupOneFragment;
import com.velrirel.drip.fragment.GroupThreeFragment;
import com.velrirel.drip.fragment.GroupTwoFragment;
import com.velrirel.drip.mservice.response.GroupListDetails;

import java.util.ArrayList;

public class GroupFragmentPager extends FragmentPagerAdapter {
    public static String group_one;
    public static String group_two;
    public static String group_three;
    public static String group_four;
    public static String group_five;

    /**
     * Groups in page order, where index i supplies page i's id and title; the constructor keeps
     * the caller's list by reference.
     */
    ArrayList<GroupListDetails> unitDetails;

    public GroupFragmentPager(FragmentManager fm, ArrayList<GroupListDetails> unitDetails) {
        super(fm);
        this.unitDetails = unitDetails;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                // The static field is written before the fragment is created; with two pagers
                // alive, whichever one last built page 0 decides its value.
                group_one = unitDetails.get(position).getUserGroupId();
                fragment = new GroupOneFragment();
                break;
            case 1:
                group_two = unitDetails.get(position).getUserGroupId();
                fragment = new GroupTwoFragment();
                break;
            case 2:
                group_three = unitDetails.get(position).getUserGroupId();
                fragment = new GroupThreeFragment();
                break;
            case 3:
                group_four = unitDetails.get(position).getUserGroupId();
                fragment = new GroupFourFragment();
                break;
            case 4:
                group_five = unitDetails.get(position).getUserGroupId();
                fragment = new GroupFiveFragment();
                break;
        }
        // Positions outside 0 to 4 return null, but getCount keeps the pager within that range.
        return fragment;
    }

    @Override
    public int getCount() {
        // One page per group, up to the five page classes getItem has.
        return Math.min(unitDetails.size(), 5);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Every case, default included, returns the name at the same index, so a position past the
        // list end throws IndexOutOfBoundsException rather than falling back to another title.
        switch (position) {
            case 0:
                return unitDetails.get(position).getGroupName();
            case 1:
                return unitDetails.get(position).getGroupName();
            case 2:
                return unitDetails.get(position).getGroupName();
            case 3:
                return unitDetails.get(position).getGroupName();
            case 4:
                return unitDetails.get(position).getGroupName();
            default:
                return unitDetails.get(position).getGroupName();
        }
    }
}
