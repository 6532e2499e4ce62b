// Stand-in for the FMOD sound engine's Java side: keeps the context it is given.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context;
    }
}
