/*
 * Fragment that inflates the zonas_fragment layout, without attaching it to the container, and
 * returns that layout as its view.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class ZonasFragment extends Fragment {
	
@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
		return inflater.inflate(R.layout.zonas_fragment,
				container, false);
		}
}
