package com.bc.bc_abookn;

import android.app.Activity;

/** The screen that the push notifications open (extra gubun "5"); it shows nothing of its own yet. */
public class GNotice extends Activity {
}
