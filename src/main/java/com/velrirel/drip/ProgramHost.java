package com.velrirel.drip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * Six program buttons over the program list (menu 2) that the tile menu loaded, as
 * CommonDetailsLayout has them: button k shows program k's fragment below the buttons, the first
 * program when the screen opens.
 */
public abstract class ProgramHost extends AppBaseActivity implements View.OnClickListener {

    private static final int[] BUTTONS = {R.id.btn_prog1, R.id.btn_prog2, R.id.btn_prog3, R.id.btn_prog4,
            R.id.btn_prog5, R.id.btn_prog6};

    /** The programs P1..P6 of the tile menu that opened this screen. */
    protected abstract ArrayList<ControllerSettingsMenu> getPrograms();

    protected abstract String getHeader();

    /** The fragment for one program; the bundle already holds "pro_name" and "pro_id". */
    protected abstract Fragment createFragment(ControllerSettingsMenu program, int position, Bundle bundle);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_flow_fertlizer);
        findViewById(R.id.iv_quick_settings_back_icon).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_home_page_header_name)).setText(getHeader());
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        showProgram(0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_quick_settings_back_icon) {
            finish();
        }
        for (int k = 0; k < BUTTONS.length; k++) {
            if (view.getId() == BUTTONS[k]) {
                showProgram(k);
            }
        }
    }

    private void showProgram(int position) {
        ArrayList<ControllerSettingsMenu> programs = getPrograms();
        if (programs == null || programs.size() <= position) {
            return;
        }
        for (int k = 0; k < BUTTONS.length; k++) {
            findViewById(BUTTONS[k]).setBackgroundColor(CommonMethods.getColor(this,
                    k == position ? android.R.color.transparent : R.color.btn_unselect));
        }
        ControllerSettingsMenu program = programs.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("pro_name", program.getmMenuItem());
        bundle.putString("pro_id", program.getmProgramId());
        Fragment fragment = createFragment(program, position, bundle);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
    }
}
