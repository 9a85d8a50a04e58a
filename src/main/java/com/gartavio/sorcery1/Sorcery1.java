package com.gartavio.sorcery1;

import com.gartavio.common.GartavioApplication;

import org.acra.annotation.ReportsCrashes;

// ACRA's settings; no report address is named, so reports stay on the device.
@ReportsCrashes
public class Sorcery1 extends GartavioApplication {
    @Override
    public int logo() {
        // Uses com.gartavio.sorcery1.R because com.gartavio.sorcery.R has no logo, icon or icon_small
        // drawable ids.
        return com.gartavio.sorcery1.R.drawable.logo;
    }
    @Override
    public int icon() {
        return com.gartavio.sorcery1.R.drawable.icon;
    }
    @Override
    public int iconSmall() {
        return com.gartavio.sorcery1.R.drawable.icon_small;
    }
    @Override
    public Class<?> bootActivity() {
        return BootActivity.class;
    }

    @Override
    public String getPublicKey() {
        return "YOUR_BASE64_LICENSE_PUBLIC_KEY";
    }
}
