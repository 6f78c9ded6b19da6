/*
 * Fragment that only inflates the location and GPS layout, without attaching it to the container,
 * and returns it; it holds no state or logic.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class LocalizacionYGPSFragment extends Fragment {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.localizacion_y_gps_fragment, container, false);
	}
	
}
