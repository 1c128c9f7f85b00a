/*
 * Lists a controller's programs by name, one row each. A tap on a row's edit icon becomes
 * showEditProgram with that row's position, and the renaming itself is left to the screen that
 * implements CallBackEdit.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Program;

import java.util.ArrayList;

/**
 * The program names of a controller, one row each with an edit icon that asks the screen to
 * rename that program (showEditProgram).
 */
public class ProgramNameEditAdapter extends ListRowsAdapter<Program> {

    public interface CallBackEdit {
        void showEditProgram(int pos);
    }

    private final LayoutInflater mLayoutInflater;
    private final CallBackEdit mCallBack;

    public ProgramNameEditAdapter(Activity activity, CallBackEdit callBack, ArrayList<Program> programs) {
        super(programs);
        this.mLayoutInflater = LayoutInflater.from(activity);
        this.mCallBack = callBack;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // A row is inflated only when there is no recycled row to reuse; the text and the
            // listener are replaced on every call, so old content never carries over.
            view = mLayoutInflater.inflate(R.layout.list_item_program_name, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_program_name)).setText(mItems.get(position).getProgramName());
        // The listener is replaced each time so that a recycled row reports the position it now
        // shows.
        view.findViewById(R.id.iv_edit_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.showEditProgram(position);
            }
        });
        return view;
    }
}
