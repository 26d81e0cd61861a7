/*
 * User or contact record. showName picks the name to display, and the hash is the id alone.
 */
package com.belletor.pttlib.model;

public class User {
    public int iId;				//用户id（gen20）
    public int role;            //角色：0-普通用户，2-管理员，1-企业创建者(owner)
    public String name;			//用户名
    public String strComment;	//用户昵称：取自user_comments表，以userId+entId为key
    public String phone;        //手机号
    public String email;        //CEO/管理员角色：邮箱
    public boolean online;	//是否在线
    public int session;
    public long expireTime;
    public String avatarUrl;      //头像
    public boolean isCurrent;   //是否当前登录用户，为true表示登录用户、false表示联系人
    public int audioSource;     //音频源，0-手机自带， 1-外接手麦

    @Override
    public final int hashCode() {
        return iId;
    }

    public User() {
        iId = 0;
        role = 0;
    }

    /**
     * Returns strComment when it is non-null and not empty, and name otherwise, which may itself
     * be null. For example, strComment "" with name "li" gives "li".
     */
    public String showName() {
        if (null != strComment && strComment.length()>0) {
            return strComment;
        } else {
            return name;
        }
    }
}
