/*
 * Drives the prepare page against the printer that the Phone rule provides, and checks the G-code
 * that reaches that printer. Each test starts MainActivity through phone, opens page 1 with
 * showPrepare, then clicks views or picks spinner entries through MainFragment's static fields. It
 * then waits on the printer's recorded axis positions, heater targets or received text. The last
 * test sets MainActivity's static print flag directly, so it can check which views may still send
 * during a print without running one.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 13: the prepare page's jog, home, temperatures, fan and custom commands. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    @Rule
    public Phone phone = new Phone();

    // shows the prepare page, as a user who presses its buttons sees it
    private void showPrepare() {
        phone.activity.selectPage(1);
        phone.idle(50);
    }

    /**
     * Looks the view up in the activity by id and fires its click listener; an id that is not in
     * the current layout gives a null view and a NullPointerException.
     */
    private void click(int id) {
        phone.activity.findViewById(id).performClick();
    }

    /**
     * Scans the adapter in order and selects every match, so the last equal entry wins; when no
     * entry matches, the selection stays unchanged and the previous step size silently remains in
     * force.
     */
    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(value))
                spinner.setSelection(i);
    }

    @Test
    public void arrowsMoveByTheirStepAndHomeResets() {
        phone.startConnected();
        showPrepare();
        // Worked example: with the XY step at 10, one click right puts X at 10 and sends the
        // absolute move G1 X10 F3000; the waits on X and then on E keep the assertions until those
        // moves have arrived.
        select(MainFragment.spinnerXYstep, "10");
        click(R.id.btnXright);
        phone.waitFor(() -> phone.printer.position('X') == 10);
        select(MainFragment.spinnerXYstep, "1");
        click(R.id.btnXleft);
        click(R.id.btnYup);
        select(MainFragment.spinnerZstep, "5");
        click(R.id.btnZup);
        click(R.id.btnEdown);
        phone.waitFor(() -> phone.printer.position('E') == -5);
        // X is 10 then minus one 1 step, so 9; Y gets one 1 step up; Z gets one 5 step up.
        assertEquals(9, phone.printer.position('X'), 0);
        assertEquals(1, phone.printer.position('Y'), 0);
        assertEquals(5, phone.printer.position('Z'), 0);
        // The extruder move is sent in relative mode: G91, the move, then G90 to restore absolute
        // mode, as three consecutive lines.
        assertTrue(phone.printer.received().contains("G91\nG1 E-5 F100\nG90\n"));
        assertTrue(phone.printer.received().contains("G1 X10 F3000"));

        // Homing X alone must zero only X, so Z still reads 5 until the general home button is
        // pressed.
        click(R.id.btnHomeX);
        phone.waitForPrinter("G28 X");
        phone.waitFor(() -> phone.printer.position('X') == 0);
        assertEquals(5, phone.printer.position('Z'), 0);
        MainFragment.btnHome.performClick();
        phone.waitFor(() -> phone.printer.position('Z') == 0);
    }

    @Test
    public void heatersFanAndOffButtonsToggle() {
        phone.startConnected();
        showPrepare();
        select(MainFragment.spinnerExtruder1, "210");
        // The extruder target comes from the spinner, set to 210; the bed is switched on with no
        // value chosen, and the test expects its target to be 50.
        MainFragment.btnExtruder1.performClick();
        MainFragment.btnBed.performClick();
        phone.waitFor(() -> phone.printer.target(0) == 210 && phone.printer.target(2) == 50);
        assertTrue(MainActivity.flagExtruder1 && MainActivity.flagBed);
        // A second click on the same heater button toggles it off: the target drops to 0 and the
        // flag clears.
        MainFragment.btnExtruder1.performClick();
        phone.waitFor(() -> phone.printer.target(0) == 0);
        assertFalse(MainActivity.flagExtruder1);
        // Two fan clicks switch the fan on and then off, so M106, M107 and then M84 from motors
        // off must arrive as consecutive lines.
        MainFragment.btnFan.performClick();
        MainFragment.btnFan.performClick();
        MainFragment.btnMotorsOff.performClick();
        MainFragment.btnTemperaturesOff.performClick();
        phone.waitFor(() -> phone.printer.target(2) == 0);
        assertTrue(phone.printer.received().contains("M106\nM107\nM84\n"));
        assertFalse(MainActivity.flagBed);
    }

    @Test
    public void customCommandsSendTheirSetsGcode() {
        // The preferences are written before the activity starts, so its custom command buttons
        // are built from them; set 1, command 1 maps to button index 0.
        phone.prefs.edit().putString("pref_cmd1-1desc", "Home X").putString("pref_cmd1-1", "G28 X").commit();
        phone.startConnected();
        showPrepare();
        assertEquals("Home X", MainFragment.btnCustomCmd[0].getText().toString());
        MainFragment.btnCustomCmd[0].performClick();
        phone.waitForPrinter("G28 X");
        // The second button has no command stored, so clicking it only shows a toast and its set
        // button stays disabled.
        MainFragment.btnCustomCmd[1].performClick();
        assertEquals("No command set for this button.", ShadowToast.getTextOfLatestToast());
        assertFalse(MainFragment.btnCustomCmdSet[1].isEnabled());
        // Button index 11 is hidden until More is pressed; More then shows it and changes its own
        // label to Less.
        assertEquals(View.GONE, MainFragment.btnCustomCmd[11].getVisibility());
        MainFragment.btnCustomCmdMore.performClick();
        assertEquals(View.VISIBLE, MainFragment.btnCustomCmd[11].getVisibility());
        assertEquals("Less", MainFragment.btnCustomCmdMore.getText().toString());
    }

    @Test
    public void onlyAllowedViewsSendWhilePrintingAndNothingWhenDisconnected() {
        // Started without connecting, so a jog click produces only the not-connected toast.
        phone.start();
        showPrepare();
        click(R.id.btnZup);
        assertEquals("Printer not connected.", ShadowToast.getTextOfLatestToast());

        phone.pressConnect();
        phone.waitFor(MainActivity::isConnected);
        // The print flag is set directly: jogging is refused, heating the second extruder still
        // goes out as M104 T1 S180, and the absence of G91 shows that the refused jog sent
        // nothing.
        MainActivity.flagPrintSd = true;
        click(R.id.btnZup);
        assertEquals("Not allowed while printing.", ShadowToast.getTextOfLatestToast());
        MainFragment.btnExtruder2.performClick();
        phone.waitForPrinter("M104 T1 S180");
        assertFalse(phone.printer.received().contains("G91"));
    }
}
