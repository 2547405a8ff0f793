package com.valmedex.otaapk.bean;

/** A delete row of the update server: the app to uninstall and the devices it applies to. */
public class AsDelApp {
    /**
     * Empty or null criteria match any device; mac1..mac2 is an inclusive range, see
     * MyService.isCheckOk.
     */
    public String pkgName, androidVer, chipType, mac1, mac2;

    public String getPkgName() {
        return pkgName;
    }

    public String getAndroidVer() {
        return androidVer;
    }

    public String getChipType() {
        return chipType;
    }

    public String getMac1() {
        return mac1;
    }

    public String getMac2() {
        return mac2;
    }
}
