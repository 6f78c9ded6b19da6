/*
 * Fragment that only inflates modo_taxi_fragment into its container without attaching it, and adds
 * no behaviour of its own.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class ModoTaxiFragment extends Fragment {
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.modo_taxi_fragment, container, false);
    }
}
