package com.fg.persoslite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Taxi-mode alarm; the countdown of a taxi trip runs in AvisoDeDisparoAlarmService, so this
 * service is only ever stopped (StopActivity, PopUpFireOrCancelActivity).
 */
public class TaxiModeAlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
