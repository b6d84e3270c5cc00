/*
 * Builds a page fragment whose layout is chosen from the "index" argument set by newInstance, then
 * exposes its spinner and two text views as public fields for other code to use once the view
 * exists.
 */
package com.soltelin.controller;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class TabFragment extends Fragment {
	public Spinner sp1;
	public TextView out1;
	public TextView out2;

	static TabFragment newInstance(int num) {

		TabFragment f = new TabFragment();

		Bundle args = new Bundle();
		// The stored index is num + 1, so num 1 gives 2 and selects the print layout; only num -1
		// reaches the error layout.
		args.putInt("index", num + 1);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		if (getArguments().getInt("index") == 0)
			view = inflater.inflate(R.layout.fragment_error, container, false);
		if (getArguments().getInt("index") == 1)
			view = inflater.inflate(R.layout.fragment_test, container, false);
		if (getArguments().getInt("index") == 2)
			view = inflater.inflate(R.layout.fragment_print, container, false);
		// Indexes 2 and 3 both inflate the print layout.
		if (getArguments().getInt("index") == 3)
			view = inflater.inflate(R.layout.fragment_print, container, false);
		if (getArguments().getInt("index") == 4)
			view = inflater.inflate(R.layout.fragment_terminal, container,
					false);

		sp1 = (Spinner) view.findViewById(R.id.spinner1);

		out1 = (TextView) view.findViewById(R.id.out1);
		out2 = (TextView) view.findViewById(R.id.out2);

		return view;
	}

}
