/*
 * Group record with per-group permission flags and a member map.
 */
package com.belletor.pttlib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Group {
    public int id;
    public long createTime;
    public String name;
    public boolean bFreeMic;//为true则无需抢麦,可随时讲话
    public boolean bForbidNormalPtt;
    public boolean bForbidNormalSeeLoc;
    public boolean bForbidNormalMessage;
    public boolean bForceListen;
    public boolean bBlockM2m;// 是否禁止组员间对讲
    public Map<Integer, GroupMember> allMembers;//all members of this group

    /**
     * Every flag starts false, so a new group has no restrictions, no free mic, no forced
     * listening and no block on member-to-member talk until they are set.
     */
    public Group() {
        allMembers = new ConcurrentHashMap<Integer, GroupMember>();
        bFreeMic = false;
        bForbidNormalPtt = false;
        bForbidNormalSeeLoc = false;
        bForbidNormalMessage = false;
        bForceListen = false;
        bBlockM2m = false;// false-允许组员间对讲
    }
}
