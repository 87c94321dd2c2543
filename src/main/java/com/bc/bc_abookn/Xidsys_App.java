package com.bc.bc_abookn;

import android.app.Application;
import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

/** The application: it holds the one Bluetooth LE client the app uses. */
public class Xidsys_App extends Application {

    private static RxBleClient rxBleClient;

    public static synchronized RxBleClient getRxBleClient(Context context) {
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context.getApplicationContext());
        }
        return rxBleClient;
    }
}
