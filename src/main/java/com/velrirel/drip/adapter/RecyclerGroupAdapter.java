package com.velrirel.drip.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.card.MaterialCardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrirel.drip.NewNodes;
import com.velrirel.drip.R;
import com.velrirel.drip.fragment.SharedDevicesFragment;
import com.velrirel.drip.model.GroupListWithDetails;
import com.velrirel.drip.model.GroupUnitDetails;

import java.util.ArrayList;

/**
 * Lists groups, one row each. Each row holds an inner RecyclerView whose layout depends on how
 * many groups there are and how many units the bound group has.
 */
public class RecyclerGroupAdapter extends RecyclerView.Adapter<RecyclerGroupAdapter.MyGroupViewHolder> {

    private RecyclerSingleViewAdapter adapter;
    private RecyclerChildHorAdapter multiListAdapter;
    private Activity mActivity;
    /**
     * Static, so each new adapter replaces the list every instance reads, getItemCount included.
     */
    public static ArrayList<GroupListWithDetails> groupList;
    Context mContext;

    public RecyclerGroupAdapter(Activity mActivity, Context mContext, ArrayList<GroupListWithDetails> groupList){
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.groupList = groupList;
    }

    @NonNull
    @Override
    public MyGroupViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_group_view, viewGroup, false);
        return new MyGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyGroupViewHolder myGroupViewHolder, int position) {

        // Only exactly one group holding exactly one unit gets here. The card and the inner list
        // are stretched to MATCH_PARENT so the single unit fills the screen.
        if(groupList.size() == 1 && groupList.get(position).getUnitArrayList().size() == 1) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams paramsChild = myGroupViewHolder.recyclerView_horizontal.getLayoutParams();
            paramsChild.height = LinearLayout.LayoutParams.MATCH_PARENT;
            myGroupViewHolder.recyclerView_horizontal.setLayoutParams(paramsChild);
            myGroupViewHolder.cardView.setLayoutParams(params);

            myGroupViewHolder.single_device.setVisibility(View.VISIBLE);
            String groupName = groupList.get(position).getGroupName();
            myGroupViewHolder.txt_group_name.setText(groupName);
            ArrayList<GroupUnitDetails> unitArrayList = groupList.get(position).getUnitArrayList();

            // Switches the row to the shared-devices view. The cast needs mContext to be an
            // AppCompatActivity, or it throws ClassCastException.
            myGroupViewHolder.img_share_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myGroupViewHolder.txt_header_name.setText("SHARED DEVICES");
                    myGroupViewHolder.img_share_device.setVisibility(View.VISIBLE);
                    myGroupViewHolder.img_share_hide.setVisibility(View.GONE);
                    myGroupViewHolder.linearLayout_list.setVisibility(View.GONE);
                    myGroupViewHolder.frameLayout.setVisibility(View.VISIBLE);

                    // The fragment is kept on the holder, so later taps only toggle visibility and
                    // never commit a second transaction.
                    if(myGroupViewHolder.mFragment == null){
                        FragmentManager fragmentManager = ((AppCompatActivity)mContext).getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        myGroupViewHolder.mFragment = new SharedDevicesFragment();
                        // replace() targets R.id.content_frame, the FrameLayout made visible just
                        // above.
                        fragmentTransaction.replace(R.id.content_frame, myGroupViewHolder.mFragment);

                        fragmentTransaction.commit();
                    }
                }
            });

            // Reverses the hide-icon handler: the list comes back, the frame is hidden and the
            // header text is restored.
            myGroupViewHolder.img_share_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myGroupViewHolder.txt_header_name.setText("MY DEVICE");
                    myGroupViewHolder.frameLayout.setVisibility(View.GONE);
                    myGroupViewHolder.img_share_device.setVisibility(View.GONE);
                    myGroupViewHolder.img_share_hide.setVisibility(View.VISIBLE);
                    myGroupViewHolder.linearLayout_list.setVisibility(View.VISIBLE);
                }
            });

            // The list is hidden and the frame shown before NewNodes starts. Nothing here restores
            // them on return.
            myGroupViewHolder.img_add_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myGroupViewHolder.linearLayout_list.setVisibility(View.GONE);
                    myGroupViewHolder.frameLayout.setVisibility(View.VISIBLE);

                    Intent updateNodes = new Intent(mActivity, NewNodes.class);
                    mActivity.startActivity(updateNodes);
                }
            });

            // One unit is laid out horizontally with a divider. A new adapter is built on every
            // bind.
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    mContext,
                    LinearLayoutManager.HORIZONTAL,
                    false);
            myGroupViewHolder.recyclerView_horizontal.setLayoutManager(layoutManager);
            myGroupViewHolder.recyclerView_horizontal.setNestedScrollingEnabled(false);
            adapter = new RecyclerSingleViewAdapter(mContext, mActivity, unitArrayList);
            while (myGroupViewHolder.recyclerView_horizontal.getItemDecorationCount() > 0) {
                myGroupViewHolder.recyclerView_horizontal.removeItemDecorationAt(0);
            }
            myGroupViewHolder.recyclerView_horizontal.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.HORIZONTAL));
            myGroupViewHolder.recyclerView_horizontal.setAdapter(adapter);
        }

        // Separate from the single-unit check above, but the two cannot both match because the
        // unit counts differ. One group with two or more units shows a two-column grid.
        if(groupList.size() == 1 && groupList.get(position).getUnitArrayList().size() >= 2){
            String groupName = groupList.get(position).getGroupName();
            myGroupViewHolder.txt_group_name.setText(groupName);
            ArrayList<GroupUnitDetails> unitArrayList = groupList.get(position).getUnitArrayList();
            myGroupViewHolder.single_device.setVisibility(View.GONE);

            GridLayoutManager linearLayoutManager = new GridLayoutManager(mContext, 2);
            myGroupViewHolder.recyclerView_horizontal.setLayoutManager(linearLayoutManager);
            myGroupViewHolder.recyclerView_horizontal.setNestedScrollingEnabled(false);
            multiListAdapter = new RecyclerChildHorAdapter(mActivity, mContext, unitArrayList);
            // Pixel spacing between grid cells, read from the dimension resource.
            int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.spacing);
            while (myGroupViewHolder.recyclerView_horizontal.getItemDecorationCount() > 0) {
                myGroupViewHolder.recyclerView_horizontal.removeItemDecorationAt(0);
            }
            myGroupViewHolder.recyclerView_horizontal.addItemDecoration(new SpacesItemDecoration(spacing));
            myGroupViewHolder.recyclerView_horizontal.setAdapter(multiListAdapter);

            StartSnapHelper snapHelper = new StartSnapHelper();
            snapHelper.attachToRecyclerView(myGroupViewHolder.recyclerView_horizontal);

        }else if(groupList.size()>1 && groupList.get(position).getUnitArrayList().size() >= 1){
            String groupName = groupList.get(position).getGroupName();
            myGroupViewHolder.txt_group_name.setText(groupName);
            ArrayList<GroupUnitDetails> unitArrayList = groupList.get(position).getUnitArrayList();

            myGroupViewHolder.single_device.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    mContext,
                    LinearLayoutManager.HORIZONTAL,
                    false);
            myGroupViewHolder.recyclerView_horizontal.setLayoutManager(layoutManager);
            myGroupViewHolder.recyclerView_horizontal.setNestedScrollingEnabled(false);
            multiListAdapter = new RecyclerChildHorAdapter(mActivity, mContext, unitArrayList);
            while (myGroupViewHolder.recyclerView_horizontal.getItemDecorationCount() > 0) {
                myGroupViewHolder.recyclerView_horizontal.removeItemDecorationAt(0);
            }
            myGroupViewHolder.recyclerView_horizontal.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.HORIZONTAL));
            myGroupViewHolder.recyclerView_horizontal.setAdapter(multiListAdapter);

            StartSnapHelper snapHelper = new StartSnapHelper();
            snapHelper.attachToRecyclerView(myGroupViewHolder.recyclerView_horizontal);
        }
    }

    @Override
    public int getItemCount() {
        // Row count always follows the static list.
        return groupList.size();
    }

    /**
     * mFragment lives as long as the holder, so a recycled holder keeps the fragment it created.
     */
    public class MyGroupViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView cardView;
        AppCompatTextView txt_header_name, txt_group_name;
        RelativeLayout single_device;
        ImageView img_share_device, img_add_device, img_share_hide;
        LinearLayout rel_group;
        RecyclerView recyclerView_horizontal;
        LinearLayout linearLayout_list;
        FrameLayout frameLayout;
        Fragment mFragment = null;

        public MyGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = (MaterialCardView)itemView.findViewById(R.id.card_view_group);
            txt_header_name = (AppCompatTextView)itemView.findViewById(R.id.recycler_page_header_name);
            rel_group = (LinearLayout)itemView.findViewById(R.id.rel_group_view);
            single_device = (RelativeLayout)itemView.findViewById(R.id.rl_header_sin);
            txt_group_name = (AppCompatTextView)itemView.findViewById(R.id.txt_group_name);
            img_share_device = (ImageView)itemView.findViewById(R.id.ic_share_device_single);
            img_share_hide = (ImageView)itemView.findViewById(R.id.ic_img_hide_share);
            recyclerView_horizontal = (RecyclerView)itemView.findViewById(R.id.recycler_view_horizontal);
            img_share_device = (ImageView)itemView.findViewById(R.id.ic_share_device_single);
            img_add_device = (ImageView)itemView.findViewById(R.id.ic_add_device_single);
            linearLayout_list = (LinearLayout)itemView.findViewById(R.id.lin_recy_list);
            frameLayout = (FrameLayout)itemView.findViewById(R.id.content_frame);
        }
    }
}
