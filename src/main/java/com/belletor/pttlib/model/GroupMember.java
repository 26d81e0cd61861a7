package com.belletor.pttlib.model;

public class GroupMember {
    public int uid;
    public int role;	// 角色：0-普通成员 1-群主 2-副群主  3-派遣成员  4-派遣管理员
    public int micLevel;// 对该组的麦序
    public boolean dumb;	//禁言
    public boolean mute; //隐身
    public GroupMember() {
        // Defaults describe an ordinary member who may speak and is visible.
        role = 0;//default: normal user
        micLevel = 0;
        dumb = false;
        mute = false;
    }
}
