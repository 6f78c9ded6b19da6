package com.fg.persoslite;

import android.app.Activity;

/**
 * Twitter authorization screen named by the legacy preferences (code that never runs).
 */
public class TokenAccesoOAuth extends Activity {
}
