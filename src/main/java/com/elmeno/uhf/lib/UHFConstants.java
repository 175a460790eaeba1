package com.elmeno.uhf.lib;

import android.content.Context;
import android.os.Build;

public class UHFConstants {
    /** The vendor's own UHF service, which embeds this library. */
    public static final String INNER_UHF_SERVICE_PACKAGE = "com.elmeno.uhfservice";

    /** True on the vendor's own handhelds. */
    public static boolean isNewlandPDA() {
        return "newland".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when this code runs inside the vendor's own UHF service. */
    public static boolean isEmbedInNewlandInnerUHFService(Context context) {
        return INNER_UHF_SERVICE_PACKAGE.equals(context.getPackageName());
    }
}
