/*
 * Enterprise account record with month and permission counts and policy flags. The constructor
 * clears all five flags, while the numeric fields keep Java's default of zero and the strings stay
 * null.
 */
package com.belletor.pttlib.model;

public class MyEntInfo {
    public int entId;
    public String entName;
    public long createTime;

    public int allMonth;
    public int remainMonth;
    public int allPerm;
    public int remainPerm;

    public boolean bForbidNormalSeeLocP2p;
    public boolean bForbidNormalP2p;
    public boolean bForceLocate;
    public boolean bForbidNormalEnterAllgroup;// 是否禁止普通用户进入企业群组
    public boolean bForbidNormalSeeEnt;// 是否禁止普通用户进入取得企业用户信息

    public MyEntInfo() {
        bForbidNormalSeeLocP2p = false;
        bForbidNormalP2p = false;
        bForceLocate = false;

        bForbidNormalEnterAllgroup = false;
        bForbidNormalSeeEnt = false;
    }

}
