package com.belletor.pttlib.model;

/**
 * 手麦信息 来自蓝牙协议
 */
public class HandmicInfo {
    /**
     * Every field starts as an empty string.
     */
    public String model;
    public String serial;

    public String firmware;
    public String hardware;
    public String software;

    public String manufacturer;

    public HandmicInfo() {
        model = "";
        serial = "";

        firmware = "";
        hardware = "";
        software = "";

        manufacturer = "";
    }
}
