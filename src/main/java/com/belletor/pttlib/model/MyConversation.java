/*
 * Holds the state of one chat with a user or a group, named by convType and convId. The
 * constructor sets the unread count and latest talk time to zero, leaves voice unblocked and no
 * latest message, and creates empty concurrent maps for talkers and castings.
 */
package com.belletor.pttlib.model;

import com.belletor.pttlib.db.ChatMessageBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyConversation {
    public static final int CONV_USER = 0;
    public static final int CONV_GROUP = 1;

    public int convType;
    public int convId;

    public boolean blockVoice;// 是否屏蔽声音播放
    public int unreadMessageCount;

    public int remoteQueryTypePosition; // 定位查询处于 接听/呼叫/通话 状态的远端id
    public int remoteQueryUserId;

    public long latestTalkTime;
    public Map<Integer, Integer> talkerIds;//<用户Id, 所在队列pos 0-排队 -1-通话中>

    public Map<Integer, Casting> castings;//<用户Id, 广播实例> 多人同时广播,后到的放入本地缓存队列

    public ChatMessageBean latestMsg;// 最后一条消息

    public MyConversation(int _convType, int _convId) {
        // Pass CONV_USER or CONV_GROUP here; the constructor does not check the value.
        convType = _convType;//0-User, 1-Group
        convId = _convId;

        blockVoice = false;

        unreadMessageCount = 0;

        latestTalkTime = 0L;
        talkerIds = new ConcurrentHashMap<Integer, Integer>();
        castings = new ConcurrentHashMap<Integer, Casting>();

        latestMsg = null;// 最后一条消息
    }
}
