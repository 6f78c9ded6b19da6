/*
 * Fragment whose view is only the datos_de_alerta_fragment layout, inflated without attaching to
 * the container, which is left to the fragment manager.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class DatosDeAlertaFragment extends Fragment {
	
	//-----------------
	//	onCreateView
	//-----------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.datos_de_alerta_fragment, container, false);
	}
	
}
