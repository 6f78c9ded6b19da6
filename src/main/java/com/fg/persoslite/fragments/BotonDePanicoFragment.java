/*
 * Fragment that inflates the boton_de_panico_fragment layout, without attaching it to the
 * container, and returns it as its view; it keeps no state.
 */
package com.fg.persoslite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fg.persoslite.R;

public class BotonDePanicoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.boton_de_panico_fragment, container, false);
    }

}
