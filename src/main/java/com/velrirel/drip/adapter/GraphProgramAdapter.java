/*
 * Lists the programs as radio buttons in a RecyclerView. Each row shows the program name and is
 * checked when its 1-based position equals selectedNo. The adapter sets no click listener of its
 * own, so it only displays the current choice.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Program;

import java.util.ArrayList;

/**
 * The programs to choose from in the status screen's program picker. The row at the 1-based
 * position selectedNo is shown as chosen.
 */
public class GraphProgramAdapter extends RecyclerView.Adapter<GraphProgramAdapter.ViewHolder> {

    private final Activity mActivity;
    private final ArrayList<Program> mPrograms;
    private final int mSelectedNo;

    public GraphProgramAdapter(Activity activity, ArrayList<Program> programs, int selectedNo) {
        this.mActivity = activity;
        this.mPrograms = programs;
        this.mSelectedNo = selectedNo;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.list_item_graph_program, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.rbProgram.setText(mPrograms.get(position).getProgramName());
        // Positions start at 0, hence the +1: with selectedNo 3, the row at position 2 is checked,
        // and selectedNo 0 checks none. Setting the value on every bind also clears a check left
        // on a recycled holder.
        holder.rbProgram.setChecked(position + 1 == mSelectedNo);
    }

    @Override
    public int getItemCount() {
        return mPrograms.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton rbProgram;

        ViewHolder(View view) {
            super(view);
            rbProgram = (RadioButton) view.findViewById(R.id.rb_program);
        }
    }
}
