/*
 * Serializable holder of the request fields shared by all requests: request number, base serial
 * and ICCID values, region codes, and department, channel and staff ids. Each field has a plain
 * getter and setter, and none of them is checked.
 */
package com.quanovio.base.common.bo;

import java.io.Serializable;

/**
 * Common request fields; LogUtils.printAopStartLog logs them when a request is the first argument.
 */
public class ReqInfoBO implements Serializable {

    /**
     * This is fixed at 1 because these objects can travel Java-serialized, for example as message
     * bodies through SerializeUtils. Changing it makes older serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as null and stays null until it is set, so readers such as loggers must
     * accept null.
     */
    private String reqNo;
    private String serialNumberBase;
    private String iccidBase;
    private String provinceCode;
    private String cityCode;
    private String districtCode;
    private String departId;
    private String channelId;
    private String staffId;

    public String getReqNo() {
        return reqNo;
    }

    public void setReqNo(String reqNo) {
        this.reqNo = reqNo;
    }

    public String getSerialNumberBase() {
        return serialNumberBase;
    }

    public void setSerialNumberBase(String serialNumberBase) {
        this.serialNumberBase = serialNumberBase;
    }

    public String getIccidBase() {
        return iccidBase;
    }

    public void setIccidBase(String iccidBase) {
        this.iccidBase = iccidBase;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }
}
