// Stand-in for com.intel.inde.mp.android.AndroidMediaObjectFactory of the Intel INDE Media Pack,
// which is not available here: gives the composer the application context and the GL helper.
package com.intel.inde.mp.android;

import android.content.Context;

import com.intel.inde.mp.domain.IAndroidMediaObjectFactory;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class AndroidMediaObjectFactory implements IAndroidMediaObjectFactory {
    private final Context context;
    // The stand-in has no GL context: effects draw on Bitmaps, so the helper carries nothing.
    private final IEglUtil eglUtil = new IEglUtil() {
    };

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }

    @Override
    public IEglUtil getEglUtil() {
        return eglUtil;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
