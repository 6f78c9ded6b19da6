/*
 * Home screen fragment that inflates its layout, keeps the root view and the hosting activity, and
 * wires five image buttons so that each one opens a different settings activity. onCreateView must
 * store the view before addListenerOnButtons runs, because that method looks the buttons up
 * through it.
 */
package com.fg.persoslite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fg.persoslite.R;

public class HomeFragment extends Fragment{
	
	private View view;
	/**
	 * The host activity taken in onCreateView; it serves as the Context for every Intent built
	 * here.
	 */
	private Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.home_fragment, container, false);
		
		mContext = getActivity();
		
		// Must follow the inflate above, because addListenerOnButtons reads the view field and
		// would find nothing before it is set.
		addListenerOnButtons();
		
		return view;
	}
	
	/**
	 * Looks the buttons up inside the inflated fragment view, so it only works after onCreateView.
	 * Each click builds an explicit Intent for one target class and starts it through the
	 * fragment.
	 */
	public void addListenerOnButtons() {

		ImageButton panicButton = (ImageButton) view.findViewById(R.id.panicButton);
		ImageButton zonasButton = (ImageButton) view.findViewById(R.id.zonasButton);
		ImageButton antiRoboButton = (ImageButton) view.findViewById(R.id.antiRoboButton);
		ImageButton taxiButton = (ImageButton) view.findViewById(R.id.taxiButton);
		ImageButton remoteTrackingButton = (ImageButton) view.findViewById(R.id.remoteTrackingButton);
		
		// if click on panicButton, start BotonDePanicoFragmentActivity
		panicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click builds a fresh Intent each time, so no state carries over between
				// launches.
				Intent panicIntent = new Intent();
				panicIntent.setClass(mContext, BotonDePanicoFragmentActivity.class);
				startActivity(panicIntent);
			}         
		});
		// if click on zonasButton, start ZonasFragmentActivity
		zonasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent zonasIntent = new Intent();
				zonasIntent.setClass(mContext, ZonasFragmentActivity.class);
				startActivity(zonasIntent);
			}         
		});
		// if click on antiRoboButton, start AntiRoboFragmentActivity
		antiRoboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent antiRoboIntent = new Intent();
				antiRoboIntent.setClass(mContext, AntiRoboFragmentActivity.class);
				startActivity(antiRoboIntent);
			}         
		});
		// if click on taxiButton, start ModoTaxiFragmentActivity
		taxiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent taxiIntent = new Intent();
				taxiIntent.setClass(mContext, ModoTaxiFragmentActivity.class);
				startActivity(taxiIntent);
			}         
		});
		// if click on remoteTrackingButton, start ConsultaDePosicionFragmentActivity
		remoteTrackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent remoteTrackingIntent = new Intent();
				remoteTrackingIntent.setClass(mContext, ConsultaDePosicionFragmentActivity.class);
				startActivity(remoteTrackingIntent);
			}         
		});
	}
}
