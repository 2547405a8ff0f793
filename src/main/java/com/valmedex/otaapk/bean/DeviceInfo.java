/*
 * Plain holder of the device report, with setters and no getters. Gson reads the private fields
 * directly when MyService.postDevice serializes it, so these field names become the JSON keys, as
 * AppTest's checks for androidVer and chipType show.
 */
package com.valmedex.otaapk.bean;

/** The device details that MyService reports to the update server. */
public class DeviceInfo {
    private String devId, mac, androidVer, osVer, chipType, nation, province, city, district;
    private int otaApkVer;
    private long useTime;
    /**
     * Boxed so the location stays null until one is known, instead of reading as 0.0.
     */
    private Double latitude, longitude;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setAndroidVer(String androidVer) {
        this.androidVer = androidVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setOtaApkVer(int otaApkVer) {
        this.otaApkVer = otaApkVer;
    }

    public void setChipType(String chipType) {
        this.chipType = chipType;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
