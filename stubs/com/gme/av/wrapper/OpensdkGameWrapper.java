// Stand-in for the GME voice engine's wrapper: no native library here; it keeps what it is given
// and whether it was loaded and started.
package com.gme.av.wrapper;

import android.content.Context;

public class OpensdkGameWrapper {
    private static boolean sLibraryLoaded = false;

    private final Context context;
    private boolean started = false;

    public static void loadSdkLibrary() {
        sLibraryLoaded = true;
    }

    public OpensdkGameWrapper(Context context) {
        this.context = context;
    }

    public void initOpensdk() {
        started = true;
    }
}
