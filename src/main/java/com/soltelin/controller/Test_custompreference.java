package com.soltelin.controller;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Test_custompreference extends DialogPreference {

    public Test_custompreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        // Get the Layout inflater
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get the custom layout
        View customLayout = layoutInflater.inflate(R.layout.test_custompreference, parent, false);       
        // Return the customLayout, which is shown in the row where
        // this custompreference occurs.
        return customLayout;
    }
    
}
