/*
 * Shows the user's controller groups as tabs over a ViewPager, fetching the group list from the
 * server and fetching it again every 20 seconds. onCreateView shows a progress dialog and enqueues
 * the request before initView runs. The callback arrives later on the main thread, by which time
 * the pager, tabs and handler exist. A successful response or a network failure posts the next
 * fetch through autoRefresh, which marks later loads as refreshes so the selected page is kept.
 * onDestroyView sets backpress, which makes late responses and pending runnables do nothing.
 */
package com.velrirel.drip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.GroupFragmentPager;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.mservice.ApiInterface;
import com.velrirel.drip.mservice.response.GroupListDetails;
import com.velrirel.drip.mservice.response.ResGroupDetails;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentMyDevicesWithTabs extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabs;
    private ApiInterface apiCall;
    private Activity mActivity;
    private ArrayList<GroupListDetails> unitList;
    private boolean backpress = false;
    private boolean isInternetPresent = false;
    private ConnectionDetector mConnectionDetector;
    /**
     * Created in initView and used only to post the refresh runnable.
     */
    private Handler handler;
    private String userId;
    private ResGroupDetails res;
    private ProgressDialog mProgressDialog;
    /**
     * mPosition follows the selected page; atRefresh stays false for the first load and is true
     * from the first refresh on.
     */
    private int mPosition;
    private boolean atRefresh;

    public FragmentMyDevicesWithTabs() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_devices_with_tabs, container, false);
        mActivity = getActivity();
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backpress = false;
        // The user id defaults to null when none is saved and is sent as it is to getGroupList.
        userId = PreferenceConnector.readString(getActivity(), "user_id", null);
        mProgressDialog = ProgressUtil.showDialog(getActivity(), "Please Wait");
        getData();
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabs = (TabLayout) view.findViewById(R.id.tabs);
        handler = new Handler();
        mConnectionDetector = new ConnectionDetector(getActivity());
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
    }

    private void getData() {

        // On refreshes the dismissed dialog is still referenced, so no new dialog is shown; only a
        // null reference makes this create one and try again.
        if (mProgressDialog != null){

            apiCall = VelrirelApi.getRetroService();
            Call<ResGroupDetails> res2 = apiCall.getGroupList(userId);

            res2.enqueue(new Callback<ResGroupDetails>() {
                @Override
                public void onResponse(Call<ResGroupDetails> call, Response<ResGroupDetails> response) {
                    if (backpress) return;

                    if (response.isSuccessful()){
                        unitList = new ArrayList<>();

                        res = new ResGroupDetails();
                        res = response.body();
                        unitList = res.getData();

                        // The previous listener is replaced on every successful fetch. It records the
                        // selected page so a refresh can return to it.
                        viewPager.clearOnPageChangeListeners();
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                                mPosition = position;

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        viewPager.setOffscreenPageLimit(0);

                        // One tab per group, in the order the server returned them.
                        for (int i = 0; i < unitList.size(); i++) {

                            tabs.addTab(tabs.newTab().setText(unitList.get(i).getGroupName()));
                        }
                        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {

                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {

                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }
                        });

                        // A refresh restores the page the user was on, while the first load starts
                        // at page 0. Both branches schedule the next refresh, as a failed request
                        // does; a refused one ends the polling.
                        if (atRefresh){
                            // Example: on the third tab mPosition is 2, so the pager rebuilt over
                            // the new list goes back to page 2.
                            GroupFragmentPager pager = new GroupFragmentPager(getFragmentManager(),unitList);

                            viewPager.setAdapter(pager);
                            viewPager.setCurrentItem(mPosition);
                            tabs.setupWithViewPager(viewPager);

                            autoRefresh();

                        }else {
                            GroupFragmentPager pager = new GroupFragmentPager(getFragmentManager(),unitList);

                            viewPager.setAdapter(pager);
                            viewPager.setCurrentItem(0);
                            tabs.setupWithViewPager(viewPager);

                            autoRefresh();
                        }

                        mProgressDialog.dismiss();
                    }else {
                        // No further refresh is scheduled after a failed load.
                        mProgressDialog.dismiss();
                        Toast.makeText(mActivity, "Failer", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(Call<ResGroupDetails> call, Throwable t) {
                    // The dialog is dismissed before the backpress check, so it closes even when
                    // the view is already gone.
                    mProgressDialog.dismiss();
                    if (backpress) return;
                    // The failure is shown, and the list is asked for again at the next refresh.
                    Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_SHORT).show();
                    autoRefresh();
                }
            });

        }else {
            mProgressDialog = ProgressUtil.showDialog(getActivity(), "Please Wait");
            getData();
        }

    }

    /**
     * Posts one fetch 20000 ms later. isInternetPresent is only read in initView, so a fragment
     * that started offline stops polling at the first run.
     */
    private void autoRefresh() {
        if (!backpress) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!backpress) {
                        if (isInternetPresent) {
                            atRefresh = true;
                            getData();
                        } else {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            }, 20000);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // backpress is set before callbacks are removed, so a response still in flight, or a
        // runnable already running, returns without touching the destroyed view.
        backpress = true;
        handler.removeCallbacksAndMessages(null);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }
}
