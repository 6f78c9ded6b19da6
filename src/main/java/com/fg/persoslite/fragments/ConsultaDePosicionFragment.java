/*
 * Fragment whose view is only the consulta_de_posicion_fragment layout, inflated without attaching
 * to the container because the fragment manager adds it.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class ConsultaDePosicionFragment extends Fragment {
	
	//-----------------
	//	onCreateView
	//-----------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.consulta_de_posicion_fragment, container, false);
	}
	
}
