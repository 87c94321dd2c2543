/*
 * Asks for camera and microphone access and then closes. On API 23 and up it shows the system
 * request and finishes on any answer; on older versions it finishes at once, because there is
 * nothing to ask.
 */
package com.bc.bc_abookn;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/** Asks for the camera and microphone that the consultation room needs, and closes when answered. */
public class Bsangdam_permission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The screen closes whether access was granted or refused, since grantResults is never
        // read.
        finish();
    }
}
