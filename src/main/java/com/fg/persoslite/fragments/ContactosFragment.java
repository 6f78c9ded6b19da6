/*
 * List fragment that swaps the default list view for the contactos_fragment layout, inflated
 * unattached, which ListFragment expects to contain a list with the android list id.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class ContactosFragment extends ListFragment {
	
	//-----------------
	//	onCreateView
	//-----------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.contactos_fragment, container, false);
		
	}
}
