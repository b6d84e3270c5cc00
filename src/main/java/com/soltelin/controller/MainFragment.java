/*
 * Builds one of several printer-control pages, chosen by an "index" argument, and publishes that
 * page's widgets through static fields so code elsewhere in the package can update them.
 * newInstance stores the page number, and onCreateView inflates the matching layout, then wires
 * its listeners. Those listeners keep the SD-card switch, spinner choices and custom-command set
 * in the default SharedPreferences. onResume refreshes the custom command buttons from those
 * preferences and handles a pending print intent. Every static field is overwritten by whichever
 * instance last created that page, so later calls act on the newest views.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Also serves as the item-selected listener for the step and temperature spinners; onItemSelected
 * tells them apart only by the numeric id each spinner is given in onCreateView.
 */
public class MainFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Read and cleared in onResume, so the activity's current intent is checked at most once per
     * time the flag is set.
     */
    static boolean flagNewIntent = false;
    /**
     * These views are static, so they hold the widgets of the page instance created most recently;
     * creating a page again replaces them, and fields of a page never created stay null.
     */
    static LinearLayout containerPrint, containerPrepare;
    static LinearLayout layoutSd1, layoutSd2;

    static ImageButton btnHome;
    static ImageView imgHome, imgHomeBis;

    static ProgressBar progressPrintBar;
    static LinearLayout layoutProgressPrint;
    static TextView progressPrintTxt1, progressPrintTxt2, progressPrintTxt3, positionZbis;
    static TextView temperatureExtruder1bis, temperatureExtruder2bis, temperatureBedbis;

    static TextView out1, out2;
    static Button btnTest1, btnTest2;

    static RadioGroup switchSd;
    static RadioButton switchSd1, switchSd2;
    static Button btnStart, btnStop, btnReconnect;
    static Button btnStart2, btnStop2, btnUpload2;
    static TextView txtTerminalSmallPrint;
    static TextView txtTerminalSmallPrepare;
    static Button btnTemperaturesOff, btnMotorsOff;

    static TextView txtDummyBottomPrint, txtDummyBottomPrepare, txtTerminal;
    static ScrollView viewTerminal;
    static LinearLayout llTerminalSmallPrint, llTerminalSmallPrepare;
    static LinearLayout layoutXY;
    static LinearLayout layoutTemperatureExtruder1, layoutTemperatureExtruder2, layoutTemperatureBed;
    static Spinner spinnerXYstep, spinnerZstep;
    static Spinner spinnerExtruder1, spinnerExtruder2, spinnerBed, spinnerFan;
    static TextView positionX, positionY, positionZ, positionE, txtExtruder;
    static TextView temperatureExtruder1, temperatureExtruder2, temperatureBed;
    static Button btnFan;
    static ArrayAdapter<String> adapterSdFiles, adapterSd2Files;
    static Spinner spinnerSdFiles, spinnerSd2Files;
    static Button btnExtruder1, btnExtruder2, btnBed;

    /**
     * Sized from K constants and filled only when the prepare page (index 2) is created; until
     * then the entries are null.
     */
    static Button btnCustomCmd[] = new Button[K.N_CUSTOM_COMMANDS];
    static TextView btnCustomCmdSet[] = new TextView[K.N_CUSTOM_COMMANDS_SETS];
    static TextView btnCustomCmdMore;
    private View.OnClickListener btnCustomCmdSet_onClick;
    private View.OnClickListener btnCustomCmdMore_onClick;
    /**
     * 1-based number of the active custom command set; it selects the "pref_cmd<set>-<n>"
     * preference keys read by buttonCustomCmdSetup.
     */
    static int customCommandSet = 1;

    // Highlights arrow buttons while pressed
    private View.OnTouchListener buttonArrow_OnTouch = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int colorNormal, colorPressed;
            // A tag beginning with "E" marks an extruder arrow, which gets its own normal and
            // pressed colours; any other or missing tag uses the plain arrow colours.
            if(view.getTag() != null && view.getTag().toString().startsWith("E")) {
                colorNormal = getResources().getColor(R.color.arrowE);
                colorPressed = getResources().getColor(R.color.arrowE_pressed);
            }
            else {
                colorNormal = getResources().getColor(R.color.arrow);
                colorPressed = getResources().getColor(R.color.arrow_pressed);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setColorFilter((ImageView)view, colorPressed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:    // If user slides button outside of screen, Button never receives UP event
                    setColorFilter((ImageView) view, colorNormal);
                    break;
            }
            return false; // False if you still want onClick to be called, true if you don't
        }
    };

    private SharedPreferences mmSharedPreferences;

    /**
     * The adapter built in onCreateView wraps this same list object, so clearing or adding entries
     * here changes what the spinner shows once the adapter is notified; being static, the entries
     * survive page recreation.
     */
    static ArrayList<String> SdFiles = new ArrayList<>();
    private View.OnTouchListener spinnerSdFiles_OnTouch;
    static ArrayList<String> Sd2Files = new ArrayList<>();
    private View.OnTouchListener spinnerSd2Files_OnTouch;

    private CompoundButton.OnCheckedChangeListener switchSd_OnCheckedChanged;

    ViewTreeObserver observer;

    /**
     * The stored index is num+1, so num 0 gives index 1 (print page) and num -1 gives index 0
     * (error page).
     */
    static MainFragment newInstance(int num)
    {
        MainFragment f = new MainFragment();
        Bundle args = new Bundle();
        args.putInt("index", num+1);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int index = getArguments().getInt("index");
        View v = null;
        MainActivity.mLogSystem.write("onCreateView() - index = "+index, this);

        // Loaded before any page branch because the listeners created below and onItemSelected all
        // write through this field.
        mmSharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(index == 0){
            v = inflater.inflate(R.layout.fragment_error, container, false);
        }

        if(index == 1){
            v = inflater.inflate(R.layout.fragment_print, container, false);

            containerPrint = (LinearLayout)v.findViewById(R.id.container);

            layoutSd1 = (LinearLayout)v.findViewById(R.id.layoutSd1);
            layoutSd2 = (LinearLayout)v.findViewById(R.id.layoutSd2);

            positionZbis = (TextView)v.findViewById(R.id.positionZ);
            temperatureExtruder1bis = (TextView)v.findViewById(R.id.temperatureExtruder1);
            temperatureExtruder2bis = (TextView)v.findViewById(R.id.temperatureExtruder2);
            temperatureBedbis = (TextView)v.findViewById(R.id.temperatureBed);

            switchSd = (RadioGroup)v.findViewById(R.id.switchSd);
            switchSd1 = (RadioButton)v.findViewById(R.id.switchSd1);
            switchSd2 = (RadioButton)v.findViewById(R.id.switchSd2);
            // Both radio buttons come from one boolean preference, defaulting to true, so SD card
            // 1 is selected on first run and exactly one button starts checked.
            switchSd1.setChecked(mmSharedPreferences.getBoolean("pref_hiddenSwitchSd", true));
            switchSd2.setChecked(!mmSharedPreferences.getBoolean("pref_hiddenSwitchSd", true));
            // Attached only to switchSd1, so isChecked true means card 1 is chosen; the choice is
            // saved and only the matching layout and file spinner are shown.
            switchSd_OnCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit() writes synchronously, so the stored choice is in place before the
                    // visibility changes below.
                    mmSharedPreferences.edit().putBoolean("pref_hiddenSwitchSd", isChecked).commit();
                    layoutSd1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    layoutSd2.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                    spinnerSdFiles.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    spinnerSd2Files.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                }
            };
            switchSd1.setOnCheckedChangeListener(switchSd_OnCheckedChanged);

            btnStart = (Button) v.findViewById(R.id.btnStart);
            btnStop = (Button) v.findViewById(R.id.btnStop);
            btnReconnect = (Button) v.findViewById(R.id.btnReconnect);
            btnStart2 = (Button) v.findViewById(R.id.btnStart2);
            btnStop2 = (Button) v.findViewById(R.id.btnStop2);
            btnUpload2 = (Button) v.findViewById(R.id.btnUpload2);
            btnHome = (ImageButton) v.findViewById(R.id.btnHome);

            btnTemperaturesOff = (Button) v.findViewById(R.id.btnTemperaturesOff);
            btnMotorsOff = (Button) v.findViewById(R.id.btnMotorsOff);

            // A placeholder entry is added only when the list is empty, so the spinner always has
            // an item and file names kept from an earlier creation are not replaced.
            if (SdFiles.isEmpty()) SdFiles.add(getString(R.string.SdFiles_emptyList));
            if (Sd2Files.isEmpty()) Sd2Files.add(getString(R.string.Sd2Files_emptyList));
            spinnerSdFiles = (Spinner) v.findViewById(R.id.spinnerSdFiles);
            spinnerSd2Files = (Spinner) v.findViewById(R.id.spinnerSd2Files);

            adapterSdFiles = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, SdFiles);
            adapterSdFiles.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerSdFiles.setAdapter(adapterSdFiles);
            // On touch-down the list is cleared and the SD init and file-list G-codes are sent;
            // this listener adds no entries itself, so the list stays empty until something else
            // fills it.
            spinnerSdFiles_OnTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            SdFiles.clear();
                            ((MainActivity)getActivity()).sendGcode("M21   \n" + "M20   \n");	// Init SD, then Get list of files
                            SystemClock.sleep(200);                                             // Short delay after sending
                            break;
                    }
                    // Returning false lets the spinner still handle the touch and open its
                    // drop-down.
                    return false;
                }
            };
            spinnerSdFiles.setOnTouchListener(spinnerSdFiles_OnTouch);

            adapterSd2Files = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, Sd2Files);
            adapterSd2Files.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerSd2Files.setAdapter(adapterSd2Files);
            spinnerSd2Files_OnTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // File.list() returns null when the directory does not exist or cannot
                            // be read, which the null check below treats like an empty folder.
                            File directory = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE);
                            String[] arrayFiles = directory.list();

                            Sd2Files.clear();
                            if(arrayFiles != null && arrayFiles.length>0) {
                                for (String file : arrayFiles) {
                                    // Only a lower-cased copy is used for the extension test, so
                                    // "Part.GCODE" matches while the original name is what gets
                                    // listed.
                                    String ext = file.toLowerCase(Locale.US);
                                    if (ext.endsWith(".g") || ext.endsWith(".gco") || ext.endsWith(".gcode")) {
                                        Sd2Files.add(file);
                                    }
                                }
                            }

                            // With no G-code files, a placeholder keeps the spinner non-empty; if
                            // storage permission is missing the user gets a rationale dialog or a
                            // system request, plus a "No permission" box, and otherwise a box
                            // naming the searched folder.
                            if (Sd2Files.isEmpty()) {
                                Sd2Files.add(getString(R.string.Sd2Files_emptyList));

                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        new MyAlertBoxWithCallback("Info", K.PERMISSIONS_EXPLAIN,
                                            new String[]{"", "OK"}, getFragmentManager(), K.switchOnDialogClick.REQUEST_PERMISSION_STORAGE.toString());
                                    } else {
                                        ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, K.REQUEST_REQUEST_PERMISSION_STORAGE);
                                    }
                                    new MyAlertBoxWithCallback("Info", "No permission to access files on your device.",
                                        new String[]{"", "OK"}, getFragmentManager(), K.switchOnDialogClick.NULL.toString());
                                }
                                else {
                                    new MyAlertBox("Info", "No G-code files available in directory \n" + directory.getAbsolutePath(), getActivity());
                                }
                            }
                            // Sorted by String natural order, which is case-sensitive, so
                            // upper-case names sort before lower-case ones.
                            Collections.sort(Sd2Files);
                            adapterSd2Files.notifyDataSetChanged();
                            // Selecting position 0 shows the first sorted file, or the
                            // placeholder, after the list is rebuilt.
                            spinnerSd2Files.setSelection(0);
                            break;
                    }
                    return false;
                }
            };
            spinnerSd2Files.setOnTouchListener(spinnerSd2Files_OnTouch);

            layoutProgressPrint = (LinearLayout) v.findViewById(R.id.layoutProgressPrint);
            // INVISIBLE rather than GONE keeps the progress area's space reserved in the layout
            // before a print starts.
            layoutProgressPrint.setVisibility(View.INVISIBLE);
            progressPrintTxt1 = (TextView) v.findViewById(R.id.progressPrintTxt1);
            progressPrintTxt2 = (TextView) v.findViewById(R.id.progressPrintTxt2);
            progressPrintTxt3 = (TextView) v.findViewById(R.id.progressPrintTxt3);
            progressPrintBar = (ProgressBar) v.findViewById(R.id.progressPrintBar);

            txtTerminalSmallPrint = (TextView)v.findViewById(R.id.txtTerminalSmall);
            txtTerminalSmallPrint.setMovementMethod(new ScrollingMovementMethod());
            llTerminalSmallPrint = (LinearLayout)v.findViewById( R.id.layout6);
            txtDummyBottomPrint = (TextView)v.findViewById(R.id.dummy_bottom);

            // Also gives the home button its normal tint at once, through the synthetic cancel
            // event sent in buttonArrowSetup.
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnHome));
            imgHomeBis = (ImageView) v.findViewById(R.id.btnHome);
            // Keeps the home button square by copying its height into its width on each layout
            // pass; for example height 120 and width 100 sets the width to 120, while a gap of 5
            // px or less is left alone so the pass does not loop.
            imgHomeBis.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int count = 0;
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        count++;

                        int size = imgHomeBis.getHeight();
                        if (Math.abs(imgHomeBis.getWidth() - size) > 5) {
                            imgHomeBis.getLayoutParams().width = size;
                            imgHomeBis.requestLayout();
                        }
                    }
                }
            );

            // The setChecked calls above ran before the listener was attached, so it is invoked by
            // hand to apply the stored choice to the layouts; the null button argument is unused
            // by the listener.
            switchSd_OnCheckedChanged.onCheckedChanged(null, switchSd1.isChecked());
        }

        if(index == 2){
            v = inflater.inflate(R.layout.fragment_prepare, container, false);

            containerPrepare = (LinearLayout)v.findViewById(R.id.container);

            spinnerXYstep = (Spinner)v.findViewById(R.id.spinnerXYstep);
            spinnerZstep = (Spinner)v.findViewById(R.id.spinnerZstep);
            positionX = (TextView)v.findViewById(R.id.positionX);
            positionY = (TextView)v.findViewById(R.id.positionY);
            positionZ = (TextView)v.findViewById(R.id.positionZ);
            positionE = (TextView)v.findViewById(R.id.positionE);
            temperatureExtruder1 = (TextView)v.findViewById(R.id.temperatureExtruder1);
            temperatureExtruder2 = (TextView)v.findViewById(R.id.temperatureExtruder2);
            temperatureBed = (TextView)v.findViewById(R.id.temperatureBed);

            txtExtruder = (TextView)v.findViewById(R.id.txtE);

            // Custom buttons: set click listeners + more/less button state
            btnCustomCmdSet_onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customCommandSet = Integer.parseInt(((TextView)v).getTag().toString());

                    for(int i=1; i<=btnCustomCmdSet.length; i++) {
                        btnCustomCmdSet[i-1].setTypeface(i == customCommandSet ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    }
                    buttonCustomCmdSetup();
                }
            };
            btnCustomCmdMore_onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView button = (TextView)v;
                    // Toggles on the exact text "More"; buttons from number 7 up to the array
                    // length are shown or hidden together, and the text and arrow icon flip to
                    // match.
                    if(button.getText().equals("More")){
                        button.setText("Less");
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less, 0);
                        for(int i=7; i<=btnCustomCmd.length; i++) {
                            btnCustomCmd[i-1].setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        button.setText("More");
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
                        for(int i=7; i<=btnCustomCmd.length; i++) {
                            btnCustomCmd[i-1].setVisibility(View.GONE);
                        }
                    }
                }
            };

            btnCustomCmdMore = (TextView) v.findViewById(R.id.btnCustomCmdMore);
            btnCustomCmdMore.setOnClickListener(btnCustomCmdMore_onClick);

            for(int i=1; i<=btnCustomCmdSet.length; i++) {
                // Each id is looked up by name ("btnCustomCmdSet1", "btnCustomCmdSet2", ...), so
                // the layout must define one view per set or the next line fails on null.
                int buttonID = getResources().getIdentifier("btnCustomCmdSet" + i, "id", getActivity().getPackageName());
                btnCustomCmdSet[i-1] = (TextView) v.findViewById(buttonID);
                btnCustomCmdSet[i-1].setOnClickListener(btnCustomCmdSet_onClick);
                // Set 1 is always enabled; the others are enabled only when K.PRO is true.
                btnCustomCmdSet[i-1].setEnabled(i == 1 | K.PRO);            // Custom button set 2 and 3 are disabled under Lite version
            }
            // Simulates a click on the active set to bold it; on a first creation btnCustomCmd is
            // still all null here, so buttonCustomCmdSetup stops at once and onResume fills the
            // buttons later.
            btnCustomCmdSet_onClick.onClick(btnCustomCmdSet[customCommandSet-1]);
            for(int i=1; i<=btnCustomCmd.length; i++) {
                int buttonID = getResources().getIdentifier("btnCustomCmd" + i, "id", getActivity().getPackageName());
                btnCustomCmd[i-1] = (Button) v.findViewById(buttonID);
                // Buttons beyond K.N_CUSTOM_COMMANDS_VISIBLE start hidden and are revealed only
                // through the More/Less toggle.
                if(i>K.N_CUSTOM_COMMANDS_VISIBLE) {
                    btnCustomCmd[i-1].setVisibility(View.GONE);             // Custom buttons 7-12 stay hidden until 'More' is pressed
                }
            }

            String stepXYvalues[] = getResources().getStringArray(R.array.spinner_stepXY);
            String stepZvalues[] = getResources().getStringArray(R.array.spinner_stepZ);
            ArrayList<String> stepXY = new ArrayList<>(Arrays.asList(stepXYvalues));
            ArrayList<String> stepZ = new ArrayList<>(Arrays.asList(stepZvalues));

            ArrayAdapter<String> adapterXYstep = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_right, stepXY);
            ArrayAdapter<String> adapterZstep = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_right, stepZ);
            adapterXYstep.setDropDownViewResource(android.R.layout.simple_list_item_1);
            adapterZstep.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerXYstep.setAdapter(adapterXYstep);
            spinnerZstep.setAdapter(adapterZstep);

            // Fixed small ids (1 and 2 here, 10, 11 and 20 below) replace the layout ids so the
            // "pref_hiddenSpinner<id>" keys used by onItemSelected stay the same between builds.
            spinnerXYstep.setId(1);
            spinnerZstep.setId(2);
            // The saved text is looked up in the adapter to restore the last chosen step; the
            // default "" is used when nothing has been saved yet.
            spinnerXYstep.setSelection(adapterXYstep.getPosition(mmSharedPreferences.getString("pref_hiddenSpinner"+spinnerXYstep.getId(), "")));
            spinnerZstep.setSelection(adapterZstep.getPosition(mmSharedPreferences.getString("pref_hiddenSpinner"+spinnerZstep.getId(), "")));

            spinnerXYstep.setOnItemSelectedListener(this);
            spinnerZstep.setOnItemSelectedListener(this);

            txtTerminalSmallPrepare = (TextView) v.findViewById(R.id.txtTerminalSmall);
            txtTerminalSmallPrepare.setMovementMethod(new ScrollingMovementMethod());
            llTerminalSmallPrepare = (LinearLayout)v.findViewById( R.id.layout6);
            txtDummyBottomPrepare = (TextView)v.findViewById( R.id.dummy_bottom);

            // Small and normal screens show only one of the small terminal or the extruder label,
            // the terminal in landscape and the label in portrait; larger screens show both.
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch(screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    if(!App.isLandscape(getActivity())) {
                        llTerminalSmallPrepare.setVisibility(View.GONE);
                        txtExtruder.setVisibility(View.VISIBLE);
                    }
                    else {
                        llTerminalSmallPrepare.setVisibility(View.VISIBLE);
                        txtExtruder.setVisibility(View.GONE);
                    }
                    break;
                default:
                    llTerminalSmallPrepare.setVisibility(View.VISIBLE);
                    txtExtruder.setVisibility(View.VISIBLE);
            }

            // Kept so that setColorFilter can tint this image whenever any of the four home
            // buttons below is pressed.
            imgHome = (ImageView)v.findViewById(R.id.btnHome);
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnXleft));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnXright));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnYup));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnYdown));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnZup));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnZdown));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnEup));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnEdown));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnHomeX));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnHomeY));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnHomeZ));
            buttonArrowSetup((ImageButton)v.findViewById( R.id.btnHomeAll));

            layoutTemperatureExtruder1 = (LinearLayout)v.findViewById( R.id.layoutT1);
            layoutTemperatureExtruder2 = (LinearLayout)v.findViewById( R.id.layoutT2);
            layoutTemperatureBed = (LinearLayout)v.findViewById( R.id.layoutT3);
            btnExtruder1 = (Button)v.findViewById(R.id.btnExtruder1);
            btnExtruder2 = (Button)v.findViewById(R.id.btnExtruder2);
            btnBed = (Button)v.findViewById(R.id.btnBed);
            btnFan = (Button) v.findViewById(R.id.btnFan);

            String temperatureExtruderValues[] = getResources().getStringArray(R.array.spinner_temperatureExtruder);
            ArrayList<String> temperatureExtruder = new ArrayList<String>(Arrays.asList(temperatureExtruderValues));
            ArrayAdapter<String> adapterExtruder = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_right, temperatureExtruder);
            adapterExtruder.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerExtruder1 = (Spinner)v.findViewById(R.id.spinnerExtruder1);
            spinnerExtruder1.setAdapter(adapterExtruder);
            spinnerExtruder1.setId(10);
            spinnerExtruder1.setSelection(adapterExtruder.getPosition(mmSharedPreferences.getString("pref_hiddenSpinner"+spinnerExtruder1.getId(), "")));
            spinnerExtruder1.setOnItemSelectedListener(this);
            spinnerExtruder2 = (Spinner)v.findViewById(R.id.spinnerExtruder2);
            // Both extruders share one adapter, so they offer the same temperature list; each
            // keeps its own selection and preference key (ids 10 and 11).
            spinnerExtruder2.setAdapter(adapterExtruder);
            spinnerExtruder2.setId(11);
            spinnerExtruder2.setSelection(adapterExtruder.getPosition(mmSharedPreferences.getString("pref_hiddenSpinner"+spinnerExtruder2.getId(), "")));
            spinnerExtruder2.setOnItemSelectedListener(this);

            String temperatureBedValues[] = getResources().getStringArray(R.array.spinner_temperatureBed);
            ArrayList<String> temperatureBed = new ArrayList<>(Arrays.asList(temperatureBedValues));
            ArrayAdapter<String> adapterBed = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_right, temperatureBed);
            adapterBed.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerBed = (Spinner)v.findViewById(R.id.spinnerBed);
            spinnerBed.setAdapter(adapterBed);
            spinnerBed.setId(20);
            spinnerBed.setSelection(adapterBed.getPosition(mmSharedPreferences.getString("pref_hiddenSpinner"+spinnerBed.getId(), "")));
            spinnerBed.setOnItemSelectedListener(this);

            layoutXY = (LinearLayout)v.findViewById( R.id.layoutXY);
            // Sets the XY pad's height to two thirds of its width plus the step spinner's height;
            // for example width 600 and spinner height 60 gives 460, applied only when the current
            // height differs by more than 5 px.
            layoutXY.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int count = 0;
                    @Override
                    public void onGlobalLayout() {
                        count++;

                        int size = layoutXY.getWidth()*2/3 + spinnerXYstep.getHeight();
                        if (Math.abs(layoutXY.getHeight() - size) > 5) {
                            layoutXY.getLayoutParams().height = size;
                            layoutXY.requestLayout();
                        }
                    }
                }
            );
        }

        if(index == 3){
            v = inflater.inflate(R.layout.fragment_terminal, container, false);

            viewTerminal = (ScrollView)v.findViewById(R.id.viewTerminal);
            txtTerminal = (TextView)v.findViewById(R.id.txtTerminal);
            // The scrolling movement method lets the terminal text scroll inside its own view.
            txtTerminal.setMovementMethod(new ScrollingMovementMethod());
        }

        if(index == 4){
            v = inflater.inflate(R.layout.fragment_test, container, false);

            out1 = (TextView)v.findViewById(R.id.out1);
            out2 = (TextView)v.findViewById(R.id.out2);
            btnTest1 = (Button) v.findViewById(R.id.btnTest1);
            btnTest2 = (Button) v.findViewById(R.id.btnTest2);
        }

        if(index == 5){
            v = inflater.inflate(R.layout.fragment_test_ui, container, false);
        }

        // An index outside 0–5 matches no branch, so v stays null and no view is returned.
        return v;
    }

    @Override
    public void onResume(){
        // Runs on every resume so the custom command labels and commands always reflect the
        // current preferences of the active set.
        buttonCustomCmdSetup();

        if(flagNewIntent) {
            Intent intent = getActivity().getIntent();
            flagNewIntent = false;

            // For the print action, SD card 2 is forced and its file list is replaced with the
            // single file named in the intent; unchecking switchSd1 fires its listener, which
            // saves the choice and swaps the visible layouts.
            if("com.soltelin.controller.3DFOX_PRINT".equals(intent.getAction())){
                String fileName = intent.getStringExtra("FILE_NAME");

                switchSd1.setChecked(false);
                switchSd2.setChecked(true);

                Sd2Files.clear();
                Sd2Files.add(fileName);
                adapterSd2Files.notifyDataSetChanged();
            }
        }
        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Each selection is stored as the item's text under its spinner id; for example choosing a
        // bed temperature saves it under "pref_hiddenSpinner20".
        mmSharedPreferences.edit().putString("pref_hiddenSpinner"+adapterView.getId(), adapterView.getSelectedItem().toString()).commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * For button n of set s, the label comes from "pref_cmd<s>-<n>desc" and the command from
     * "pref_cmd<s>-<n>" with a newline appended; for example set 2, button 5 reads
     * "pref_cmd2-5desc" and "pref_cmd2-5".
     */
    private void buttonCustomCmdSetup() {
        for(int i=1; i<=btnCustomCmd.length; i++) {

            // Stops at the first null, which happens while the prepare page has not yet been
            // created.
            if(btnCustomCmd[i-1] == null) break;

            btnCustomCmd[i-1].setText(mmSharedPreferences.getString("pref_cmd"+customCommandSet+"-"+i+"desc",""));
            btnCustomCmd[i-1].setTag(mmSharedPreferences.getString("pref_cmd"+customCommandSet+"-"+i,"")+"\n");
            // A second keyed tag of "Y" under R.id.allowedDuringPrinting marks every custom button
            // as usable during a print.
            btnCustomCmd[i-1].setTag(R.id.allowedDuringPrinting, "Y");
        }
    }

    /**
     * Sends a synthetic ACTION_CANCEL through the listener so the button starts with its normal,
     * unpressed colour.
     */
    private void buttonArrowSetup(ImageView button) {
        button.setOnTouchListener(buttonArrow_OnTouch);
        buttonArrow_OnTouch.onTouch(button, MotionEvent.obtain(0,0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    public void setColorFilter(ImageView view, int color) {
        // Presses on any of the four home buttons also tint the shared imgHome so it shows the
        // pressed state.
        boolean buttonHome = view.getId() == R.id.btnHomeAll | view.getId() == R.id.btnHomeX | view.getId() == R.id.btnHomeY | view.getId() == R.id.btnHomeZ;

        // SRC_ATOP tints only the drawable's non-transparent pixels, so the button shape keeps its
        // outline; invalidate() forces a redraw with the new colour.
        view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        view.invalidate();
        if(buttonHome) {
            imgHome.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            imgHome.invalidate();
        }
    }
}
