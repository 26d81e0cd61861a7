package com.belletor.pttlib.model;

/**
 * 手麦信息 来自蓝牙协议
 */
public class HandmicInfo {
    /**
     * Fields start as null; calling HandmicInfo() sets them all to empty strings.
     */
    public String model;
    public String serial;

    public String firmware;
    public String hardware;
    public String software;

    public String manufacturer;

    public void HandmicInfo() {
        model = "";
        serial = "";

        firmware = "";
        hardware = "";
        software = "";

        manufacturer = "";
    }
}
