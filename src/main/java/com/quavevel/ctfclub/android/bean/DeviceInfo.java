/*
 * Static helpers that read the screen width and height in pixels from the context's display
 * metrics. They also return a device id, creating a random UUID and passing it to
 * LocaleResolver.setDeviceId when none is stored yet.
 */
package com.quavevel.ctfclub.android.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quavevel.ctfclub.android.util.LocaleResolver;

import java.util.UUID;

public class DeviceInfo {
    /**
     * get windows width
     */
    public static int getWinWidth(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        return dm.widthPixels;
    }

    /**
     * get windows height
     */
    public static int getWinHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        return dm.heightPixels;
    }



    /**
     * Returns a unique device id, generating and storing one on first use.
     */
    public static String getDeviceId(Context context) {
        LocaleResolver preference=new LocaleResolver(context);
        String deviceId=preference.getDeviceId();
        // A null or empty stored id causes a new id to be generated, so a non-empty stored id is
        // returned unchanged.
        if(TextUtils.isEmpty(deviceId)){
            deviceId= UUID.randomUUID().toString();
            preference.setDeviceId(deviceId);
        }

        return deviceId;
    }

}
