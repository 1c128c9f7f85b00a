/*
 * Tests ProgramNameEdit, which lists a controller's programs as "(Pn) name" rows and renames one
 * through a dialog. The rename helper checks that the dialog shows the name without its "(Pn) "
 * prefix, then saves the new name. Results are checked in the row, in the backend's
 * controllerProgram record and in the local database. Online the new name goes to the server;
 * offline only the local row changes, and the name is checked against names already stored.
 */
package com.velrirel.drip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Renaming a controller's programs (ProgramNameEdit). */
public class ProgramNameEditTest extends ProgramsTestCase {

    /**
     * Set by showPrograms, which every test calls first.
     */
    private ProgramNameEdit screen;
    private ListView programs;

    private void showPrograms() {
        screen = Robolectric.buildActivity(ProgramNameEdit.class).setup().get();
        programs = screen.findViewById(R.id.lv_programs);
        // The adapter is set only after the programs have loaded, so rows are read after this
        // wait.
        waitFor(() -> programs.getAdapter() != null);
    }

    /**
     * Builds a fresh row view on each call, so it sees the adapter's data after a reload.
     */
    private String row(int position) {
        return ((TextView) programs.getAdapter().getView(position, null, programs).findViewById(R.id.tv_program_name))
                .getText().toString();
    }

    /** Opens the rename dialog of a row, checks it holds the name without its prefix, and saves the new name. */
    private void rename(int position, String oldName, String newName) {
        // The edit icon belongs to the row view built here, and its click opens the dialog read on
        // the next line.
        programs.getAdapter().getView(position, null, programs).findViewById(R.id.iv_edit_program).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.tv_program);
        assertEquals(oldName, name.getText().toString());
        name.setText(newName);
        dialog.findViewById(R.id.tv_popup_save).performClick();
    }

    @Test
    public void aProgramIsRenamedOnTheServerAndLocally() throws Exception {
        // The old name is stored locally first, so the local copy can be checked after the rename.
        DataBaseHelper.verifyInsertProgramName(context, "(P1) Morning", "1", "1", 1, 0);
        showPrograms();
        // The surrounding spaces are trimmed and the prefix is put back, so " Dawn " becomes "(P1)
        // Dawn".
        rename(0, "Morning", " Dawn ");

        waitFor(() -> row(0).equals("(P1) Dawn"));
        assertEquals("(P1) Dawn", backend.findOne("controllerProgram", "programId", "1").getString("programName"));
        assertTrue(DataBaseHelper.checkProgramName(context, "(P1) Dawn", "1", "1"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        showPrograms();
        // Whitespace alone counts as an empty name.
        rename(0, "Morning", "  ");

        assertEquals("Invalid program name!", waitForMessage());
    }

    @Test
    public void offlineTheNameIsChangedLocally() throws Exception {
        DataBaseHelper.verifyInsertProgramName(context, "(P1) Morning", "1", "1", 1, 0);
        showPrograms();
        goOffline();
        rename(0, "Morning", "Dawn");

        assertEquals("(P1) Dawn", row(0));
        assertTrue(DataBaseHelper.checkProgramName(context, "(P1) Dawn", "1", "1"));
        // The backend still holds Morning, which shows the offline rename never left the device.
        assertEquals("(P1) Morning", backend.findOne("controllerProgram", "programId", "1").getString("programName"));
    }

    @Test
    public void offlineAnExistingNameIsRefused() {
        DataBaseHelper.verifyInsertProgramName(context, "(P1) Morning", "1", "1", 1, 0);
        showPrograms();
        goOffline();
        // Offline, the new name is compared with stored names; "(P1) Morning" already exists, so
        // the rename is refused.
        rename(0, "Morning", "Morning");

        assertEquals("The program name already exists!", waitForMessage());
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        showPrograms();
        // Moving program 2 to controller 9 on the backend makes the server refuse the rename with
        // "Program not found".
        backend.findOne("controllerProgram", "programId", "2").put("controllerId", "9");
        rename(1, "Evening", "Night");

        // The list is reloaded after the reply, so the warning stays under that load's progress dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && dialog.isShowing() && "Program not found".equals(
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
    }
}
