// Stand-in for com.intel.inde.mp.domain.IAndroidMediaObjectFactory of the Intel INDE Media Pack,
// which is not available here: the factory of platform objects that MediaComposer and
// MediaFileInfo are built with.
package com.intel.inde.mp.domain;

import android.content.Context;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public interface IAndroidMediaObjectFactory {
    IEglUtil getEglUtil();

    Context getContext();
}
