/*
 * Keeps a client-side model of users, groups, departments and conversations in step with a
 * push-to-talk server, and turns local actions into protobuf requests. Most outgoing methods fill
 * one ServerProto builder and pass it with a MessageType to the connection's sendTcpMessage.
 * Incoming TCP frames enter through processTcp, which maps the short type code onto a MessageType
 * ordinal, parses the payload, and then either merges it into the shared maps or forwards it to
 * the protocol host. UDP packets, whether tunnelled or direct, go through processUdp, which routes
 * voice frames to playback and recording. A ServerSync message resolves currentUser and starts the
 * audio output thread; stop() makes both entry points ignore further input and joins that thread.
 */
package com.belletor.pttlib.service;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.R;
import com.belletor.pttlib.audio.AudioOutput;
import com.belletor.pttlib.audio.AudioOutputHost;
import com.belletor.pttlib.model.DepMember;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.utils.ServerProto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one session. The model maps, currentUser, myEntInfo and the host strings are
 * filled only by incoming messages, while the connection can be swapped at any time through
 * updateConnection.
 */
public class InterpttProtocolHandler {

    public enum DisconnectReason {
        Generic,
        Kick,
        Reject
    }

    /**
     * The ordinal of each constant is the wire type code, because processTcp indexes values() with
     * the received short. For example, code 15 selects Ping and code 10 selects EntInfo. Inserting
     * or reordering constants therefore changes how every later code is decoded. With the trailing
     * Res entries there are 73 constants, so codes 0 to 72 are accepted.
     */
    public enum MessageType {
        Version,
        UDPTunnel,
        Register,
        Login,
        AdminLogin,
        CreateEnt,
        CreateEntResult,
        ServerInfoForAdmin,
        ServerInfoForClient,
        QueryEnts,
        EntInfo,
        EntsInfo,
        AdminPassword,
        GroupMemberInfo,
        GroupMembersInfo,
        Ping,
        Reject,
        ServerSync,
        CreateGroup,
        GroupInfo,
        GroupsInfo,
        DepInfo,
        DepsInfo,
        DepMemberInfo,
        DepMembersInfo,
        UserInfo,
        UsersInfo,
        PermissionDenied,
        ApplyMic,
        UserTalking,
        UserCasting,
        ReportUdpReady,
        StopTalk,
        DeleteEnt,
        DeleteUser,
        DeleteGroup,
        ChangeGroupMember,
        DeleteDepartment,
        ChangeDepartmentMember,
        InstantMessage,
        CreateUser,
        EditUser,
        UserCastingKeep,
        RequestMessage,
        InviteToGroup,
        QueryOfflineMessage,
        OfflineMessages,
        ConfCall,
        Feedback,
        Feedbacks,
        QueryFeedback,
        UserComment,
        UserComments,
        OfflineMessagesSync,
        BlockVoice,
        Res2,
        Res3,
        Res4,
        Res5,
        Res6,
        Res7,
        Res8,
        Res9,
        Res10,
        Res11,
        Res12,
        Res13,
        Res14,
        Res15,
        Res16,
        Res17,
        Res18,
        Res19,
    }

    /**
     * These are the UDP message types, taken from the top three bits of a packet's first byte.
     * Values 3 to 7 are possible but fall through to processUdp's default branch.
     */
    public static final int UDPMESSAGETYPE_UDPPING = 0;
    public static final int UDPMESSAGETYPE_UDPVOICEOPUS = 1;
    public static final int UDPMESSAGETYPE_SERVERPING = 2;

    private InterpttService mService;
    private AudioOutput mAudioOutput;
    /**
     * Keyed by user id. ServerSync's delayed thread and the voice path read this map while
     * processTcp writes to it, which is why it is a concurrent map.
     */
    public Map<Integer, User> allUsers = new ConcurrentHashMap<>();
    public Map<Integer, Group> allGroups = new ConcurrentHashMap<>();
    public Map<Integer, Department> allDeps = new ConcurrentHashMap<>();
    /**
     * Keys are "0" plus a user id for user conversations and "1" plus a group id for group
     * conversations. For example, user 42 becomes "042" and group 1000 becomes "11000". The
     * DeleteUser, DeleteGroup and ChangeGroupMember cases rebuild the same keys to remove entries.
     */
    public Map<String, MyConversation> allConversations = new ConcurrentHashMap<>();
    /**
     * Updated field by field from EntInfo messages. Its entId is also copied into every outgoing
     * EntInfo request, so those requests carry MyEntInfo's initial entId until the first EntInfo
     * arrives.
     */
    MyEntInfo myEntInfo = new MyEntInfo();

    /**
     * These six host and encryption strings are set only from ServerInfoForClient. Each one is
     * overwritten only when its field is present, so a message without a field keeps the earlier
     * value, which starts as null.
     */
    String encryptString;
    String fileHost;
    String locationHost;
    String recordHost;
    String streamingHost;
    String avHost;

    /**
     * This is the thread that runs mAudioOutput. setupAudioOutput always assigns both fields
     * together, which stopThreads relies on when it joins this thread after finding mAudioOutput
     * set.
     */
    private Thread audioOutputThread;
    /**
     * Replaced by updateConnection. Methods that test it for null drop their request without
     * reporting anything when no connection is set.
     */
    private InterpttConnection conn;
    /**
     * Stays null until ServerSync finds the synced id in allUsers. Methods that read
     * currentUser.iId, such as confCall, setAvatar and the message senders, need it to be set
     * first.
     */
    public User currentUser = null;
    /**
     * Set by stop() and never cleared, so after stop() this handler ignores all TCP and UDP input.
     */
    private boolean stopped = false;
    /**
     * Mirrors the last talking state passed to reportTalkingState. While it is true, incoming
     * voice is not queued for playback, although it is still recorded.
     */
    private boolean imTalking = false;
    private long lastSeq = System.currentTimeMillis();
    private final AudioOutputHost audioHost;
    /**
     * May be null at construction; processTcp then fetches it from the service before handling the
     * first frame.
     */
    private InterpttProtocolHost host;

    /**
     * Marks the host as not synchronized, so it stays unsynchronized until a ServerSync frame
     * resolves the current user.
     */
    public InterpttProtocolHandler(InterpttService mService, InterpttProtocolHost host, AudioOutputHost audioHost, InterpttConnection conn, Context context) {
        this.mService = mService;
        this.host = host;
        this.audioHost = audioHost;
        this.conn = conn;
        if(this.host != null) {
            this.host.setSynchronized(false);
        }
    }

    /**
     * Later sends and processUdp's switch to UDP use the new connection; the model maps and
     * currentUser are kept as they are.
     */
    public void updateConnection(InterpttConnection conn) {
        this.conn = conn;
    }

    /**
     * The UserInfo sent here carries only the audio source field, with no user id.
     */
    public final void reportAudioSource(int audioSource) {
        ServerProto.UserInfo.Builder builder = ServerProto.UserInfo.newBuilder();
        builder.setAudioSource(audioSource);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.UserInfo, builder);
        }
    }

    public final void reportStrongOnline(boolean isStrongOnline) {
        ServerProto.UserInfo.Builder builder = ServerProto.UserInfo.newBuilder();
        builder.setStrongOnline(isStrongOnline);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.UserInfo, builder);
        }
    }

    /**
     * Does nothing until ServerSync has set currentUser. The server's answer comes back as an
     * ApplyMic frame, which processTcp forwards as host.applyMicResult only when it carries both
     * applyGiveback and success.
     */
    public void applyMic(int targetType, int targetId, boolean apply, boolean temporary, boolean urgent) {
        if(currentUser == null) {
            return;
        }
        ServerProto.ApplyMic.Builder builder = ServerProto.ApplyMic.newBuilder();
        builder.setTargetType(targetType);
        builder.setTargetId(targetId);
        builder.setApplyGiveback(apply);
        builder.setUrgent(urgent);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.ApplyMic, builder);
        }
    }

    /**
     * For a month card, an empty month means 1, "3" means 3, and text that does not parse, such as
     * "abc", also leaves the count at 1. month must not be null because its length is read. Any
     * clientType other than 0 or 1 sends the user with no card at all.
     */
    public final void createUser(int clientType, String name, String month, String password, String phone, String email) {
        ServerProto.CreateUser.Builder builder = ServerProto.CreateUser.newBuilder();
        builder.setName(name);
        builder.setPhone(phone);
        builder.setEmail(email);
        builder.setPassword(password);
        // 0: month card, 1: permanent card
        if(clientType == 0) {
            int count = 1;
            if(month.length() > 0) {
                try {
                    count = Integer.parseInt(month);
                } catch (Exception e) {
                }
            }
            builder.setMonthCard(count);
        } else if(clientType == 1) {
            builder.setPermCard(1);
        }
        conn.sendTcpMessage(MessageType.CreateUser, builder);
    }

    /**
     * The local maps are not changed here; they change only when processTcp handles a DeleteUser
     * frame.
     */
    public final void deleteUser(int userId) {
        ServerProto.DeleteUser.Builder builder = ServerProto.DeleteUser.newBuilder();
        builder.setUserId(userId);
        conn.sendTcpMessage(MessageType.DeleteUser, builder);
    }

    public final void deleteDep(int id) {
        ServerProto.DeleteDepartment.Builder builder = ServerProto.DeleteDepartment.newBuilder();
        builder.setDepId(id);
        conn.sendTcpMessage(MessageType.DeleteDepartment, builder);
    }

    /**
     * Shares the DepInfo message with createDep. A rename sets depId and a name, while createDep
     * sets parentId and a name but no depId.
     */
    public void changeDepName(int depId, String name) {
        ServerProto.DepInfo.Builder builder = ServerProto.DepInfo.newBuilder();
        builder.setDepId(depId);
        builder.setDepName(name);
        conn.sendTcpMessage(MessageType.DepInfo, builder);
    }

    /**
     * Uses myEntInfo.entId, so it targets the enterprise only after an EntInfo frame has filled
     * that field.
     */
    public void changeEntName(String name) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setEntName(name);
        conn.sendTcpMessage(MessageType.EntInfo, builder);
    }

    /**
     * The resulting BlockVoice frame reaches host.blockVoiceChanged only when it carries a target
     * type, a target id and a block flag.
     */
    public void blockVoice(int targetType, int targetId, boolean block) {
        ServerProto.BlockVoice.Builder builder = ServerProto.BlockVoice.newBuilder();
        builder.setTargetType(targetType);
        builder.setTargetId(targetId);
        builder.setBlock(block);
        conn.sendTcpMessage(MessageType.BlockVoice, builder);
    }

    public void createDep(int parentId, String name) {
        ServerProto.DepInfo.Builder builder = ServerProto.DepInfo.newBuilder();
        builder.setParentId(parentId);
        builder.setDepName(name);
        conn.sendTcpMessage(MessageType.DepInfo, builder);
    }

    /**
     * Needs currentUser to be set. calleeIds is sent as a single string, exactly as the caller
     * passes it.
     */
    public void confCall(String calleeIds, String roomName, boolean video) {
        ServerProto.ConfCall.Builder builder = ServerProto.ConfCall.newBuilder();
        builder.setCallerId(currentUser.iId);
        builder.setCalleeIds(calleeIds);
        builder.setRoomName(roomName);
        builder.setNeedVideo(video);
        conn.sendTcpMessage(MessageType.ConfCall, builder);
    }

    /**
     * Only removal echoes change local state; processTcp returns early on ChangeDepartmentMember
     * frames whose add flag is true.
     */
    public void changeDepMember(boolean add, int depId, int userId) {
        ServerProto.ChangeDepartmentMember.Builder builder = ServerProto.ChangeDepartmentMember.newBuilder();
        builder.setAdd(add);
        builder.setDepId(depId);
        builder.setUserId(userId);
        conn.sendTcpMessage(MessageType.ChangeDepartmentMember, builder);
    }

    /**
     * This method and the next two each send EditUser with the user id and exactly one field set.
     * Every EditUser reply makes processTcp show the edit-succeeded toast.
     */
    public void changeUserName(int userId, String name) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        builder.setName(name);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    public void changeUserPhone(int userId, String phone) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        builder.setPhone(phone);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    public void changeUserEmail(int userId, String email) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        builder.setEmail(email);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    /**
     * Needs currentUser to be set; it always edits the user's own record.
     */
    public void setAvatar(String avatarUrl) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(currentUser.iId);
        builder.setAvatarUrl(avatarUrl);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    /**
     * When the EditUser reply carries a password for the current user, processTcp passes that
     * password to mService.passwordChanged.
     */
    public void changePassword(String old, String newOne) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(currentUser.iId);
        builder.setOldPassword(old);
        builder.setPassword(newOne);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    /**
     * Unlike changePassword, no old password is included; the new password comes from the code,
     * not from the caller.
     */
    public void resetUserPwd(int userId) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        builder.setPassword("123456");
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    /**
     * The UserComment reply is merged by handleUserComment into the target user's strComment.
     */
    public void changeUserComment(int userId, String comment) {
        ServerProto.UserComment.Builder builder = ServerProto.UserComment.newBuilder();
        builder.setTargetId(userId);
        builder.setComment(comment);
        conn.sendTcpMessage(MessageType.UserComment, builder);
    }

    /**
     * clientType 0 adds month month cards and clientType 1 adds one permanent card. Any other
     * value sends an EditUser message that holds only the user id.
     */
    public void allocCard(int userId, int clientType, int month) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        if(clientType == 0) {
            builder.setAddMonthCard(month);
        } else if(clientType == 1) {
            builder.setAddPermCard(1);
        }
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    /**
     * The echoed DepMemberInfo is merged by handleDepMemberInfo, which overwrites the member's
     * title.
     */
    public void changeTitle(int depId, int userId, String title) {
        ServerProto.DepMemberInfo.Builder builder = ServerProto.DepMemberInfo.newBuilder();
        builder.setDepId(depId);
        builder.setUserId(userId);
        builder.setTitle(title);
        conn.sendTcpMessage(MessageType.DepMemberInfo, builder);
    }

    /**
     * This setter and the ones after it send GroupInfo with the group id and one field.
     * handleGroupInfo overwrites only the fields that are present, so the echo changes just that
     * one property.
     */
    public void changeGroupName(int groupId, String groupName) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setGroupName(groupName);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupFreemic(int groupId, boolean freeMic) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setFreeMic(freeMic);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupForbidNormalPtt(int groupId, boolean forbid) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setForbidNormalPtt(forbid);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupForbidNormalSeeLoc(int groupId, boolean forbid) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setForbidNormalSeeLoc(forbid);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupForbidNormalMessage(int groupId, boolean forbid) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setForbidNormalMessage(forbid);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupForceListen(int groupId, boolean forceListen) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setForceListen(forceListen);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    public void setGroupBlockM2m(int groupId, boolean forbid) {
        ServerProto.GroupInfo.Builder builder = ServerProto.GroupInfo.newBuilder();
        builder.setGroupId(groupId);
        builder.setBlockM2M(forbid);
        conn.sendTcpMessage(MessageType.GroupInfo, builder);
    }

    /**
     * No group id is sent. processTcp ignores CreateGroup frames, so the new group appears locally
     * only when a GroupInfo frame for it reaches handleGroupInfo.
     */
    public void createGroup(String groupName) {
        ServerProto.CreateGroup.Builder builder = ServerProto.CreateGroup.newBuilder();
        builder.setGroupName(groupName);
        conn.sendTcpMessage(MessageType.CreateGroup, builder);
    }

    public void deleteGroup(int groupId) {
        ServerProto.DeleteGroup.Builder builder = ServerProto.DeleteGroup.newBuilder();
        builder.setGroupId(groupId);
        conn.sendTcpMessage(MessageType.DeleteGroup, builder);
    }

    /**
     * As with departments, processTcp acts only on removal echoes and returns early when the add
     * flag is true.
     */
    public void changeGroupMember(boolean add, int groupId, int userId) {
        ServerProto.ChangeGroupMember.Builder builder = ServerProto.ChangeGroupMember.newBuilder();
        builder.setAdd(add);
        builder.setGroupId(groupId);
        builder.setUserId(userId);
        conn.sendTcpMessage(MessageType.ChangeGroupMember, builder);
    }

    /**
     * This setter and the three after it send GroupMemberInfo with the user and group ids and one
     * field. handleGroupMemberInfo merges only the fields that are present.
     */
    public void setGroupRole(int userId, int groupId, int role) {
        ServerProto.GroupMemberInfo.Builder builder = ServerProto.GroupMemberInfo.newBuilder();
        builder.setUserId(userId);
        builder.setGroupId(groupId);
        builder.setRole(role);
        conn.sendTcpMessage(MessageType.GroupMemberInfo, builder);
    }

    /**
     * Sets an enterprise-wide role through EditUser, unlike setGroupRole, which sets a role within
     * one group.
     */
    public void setEntRole(int userId, int role) {
        ServerProto.EditUser.Builder builder = ServerProto.EditUser.newBuilder();
        builder.setUserId(userId);
        builder.setRole(role);
        conn.sendTcpMessage(MessageType.EditUser, builder);
    }

    public void setMicLevel(int userId, int groupId, int micLevel) {
        ServerProto.GroupMemberInfo.Builder builder = ServerProto.GroupMemberInfo.newBuilder();
        builder.setUserId(userId);
        builder.setGroupId(groupId);
        builder.setMicLevel(micLevel);
        conn.sendTcpMessage(MessageType.GroupMemberInfo, builder);
    }

    public void setDumb(int userId, int groupId, boolean dumb) {
        ServerProto.GroupMemberInfo.Builder builder = ServerProto.GroupMemberInfo.newBuilder();
        builder.setUserId(userId);
        builder.setGroupId(groupId);
        builder.setDumb(dumb);
        conn.sendTcpMessage(MessageType.GroupMemberInfo, builder);
    }

    public void setMute(int userId, int groupId, boolean mute) {
        ServerProto.GroupMemberInfo.Builder builder = ServerProto.GroupMemberInfo.newBuilder();
        builder.setUserId(userId);
        builder.setGroupId(groupId);
        builder.setMute(mute);
        conn.sendTcpMessage(MessageType.GroupMemberInfo, builder);
    }

    /**
     * imTalking is updated before the null check on conn, so local playback suppression follows
     * the caller's state even when nothing is sent. Needs currentUser to be set.
     */
    public void reportTalkingState(int targetType, int targetId, boolean talking, String url) {
        ServerProto.UserTalking.Builder messageBuilder = ServerProto.UserTalking.newBuilder();
        messageBuilder.setFromId(currentUser.iId);
        messageBuilder.setTargetType(targetType);
        messageBuilder.setTargetId(targetId);
        messageBuilder.setStart(talking);
        imTalking = talking;
        if(conn != null) {
            conn.sendTcpMessage(MessageType.UserTalking, messageBuilder);
        }
    }

    /**
     * castUrl is always set, but videoUrl and thumb are left out when null. Needs currentUser to
     * be set.
     */
    public void castVideo(String castUrl, String videoUrl, ByteString thumb, int duration, int targetType, int targetId, boolean casting) {
        ServerProto.UserCasting.Builder messageBuilder = ServerProto.UserCasting.newBuilder();
        messageBuilder.setFromId(currentUser.iId);
        messageBuilder.setTargetType(targetType);
        messageBuilder.setTargetId(targetId);
        messageBuilder.setCastUrl(castUrl);
        if(videoUrl != null) {
            messageBuilder.setVideoUrl(videoUrl);
        }
        if(thumb != null) {
            messageBuilder.setThumbnail(thumb);
        }
        messageBuilder.setDuration(duration);
        messageBuilder.setStart(casting);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.UserCasting, messageBuilder);
        }
    }

    /**
     * The message carries no fields; the type code alone is what is sent.
     */
    public void keepCast() {
        ServerProto.UserCastingKeep.Builder messageBuilder = ServerProto.UserCastingKeep.newBuilder();
        if(conn != null) {
            conn.sendTcpMessage(MessageType.UserCastingKeep, messageBuilder);
        }
    }

    /**
     * The InstantMessage senders use messageType 0 for text, 2 for picture, 3 for video, 5 for
     * location and 6 for file.
     */
    public void sendTextMessage(int targetType, int targetId, String content) {
        ServerProto.InstantMessage.Builder builder = ServerProto.InstantMessage.newBuilder();
        builder.setFromId(currentUser.iId);
        builder.setTargtType(targetType);
        builder.setTargetId(targetId);
        builder.setMessageType(0);
        builder.setContent(content);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.InstantMessage, builder);
        }
    }

    /**
     * thumb must not be null, because protobuf builder setters reject null. sendLocationMessage is
     * the only sender here that checks its thumbnail first.
     */
    public void sendPictureMessage(int targetType, int targetId, String filename, int size, ByteString thumb) {
        ServerProto.InstantMessage.Builder builder = ServerProto.InstantMessage.newBuilder();
        builder.setFromId(currentUser.iId);
        builder.setTargtType(targetType);
        builder.setTargetId(targetId);
        builder.setMessageType(2);
        builder.setContent(filename);
        builder.setThumbnail(thumb);
        builder.setSize(size);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.InstantMessage, builder);
        }
    }

    public void sendVideoMessage(int targetType, int targetId, String filename, int size, int duration, ByteString thumb) {
        ServerProto.InstantMessage.Builder builder = ServerProto.InstantMessage.newBuilder();
        builder.setFromId(currentUser.iId);
        builder.setTargtType(targetType);
        builder.setTargetId(targetId);
        builder.setMessageType(3);
        builder.setContent(filename);
        builder.setThumbnail(thumb);
        builder.setSize(size);
        builder.setDuration(duration);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.InstantMessage, builder);
        }
    }

    public void sendFileMessage(int targetType, int targetId, String filename, int size, String orgname) {
        ServerProto.InstantMessage.Builder builder = ServerProto.InstantMessage.newBuilder();
        builder.setFromId(currentUser.iId);
        builder.setTargtType(targetType);
        builder.setTargetId(targetId);
        builder.setMessageType(6);
        builder.setContent(filename);
        builder.setSize(size);
        builder.setOrigName(orgname);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.InstantMessage, builder);
        }
    }

    public void sendLocationMessage(int targetType, int targetId, String url, ByteString thumb) {
        ServerProto.InstantMessage.Builder builder = ServerProto.InstantMessage.newBuilder();
        builder.setFromId(currentUser.iId);
        builder.setTargtType(targetType);
        builder.setTargetId(targetId);
        builder.setMessageType(5);
        builder.setContent(url);
        if(thumb != null) {
            builder.setThumbnail(thumb);
        }
        if(conn != null) {
            conn.sendTcpMessage(MessageType.InstantMessage, builder);
        }
    }

    public void reportFeedback(String content, String contact) {
        ServerProto.Feedback.Builder builder = ServerProto.Feedback.newBuilder();
        builder.setContent(content);
        builder.setContact(contact);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.Feedback, builder);
        }
    }

    /**
     * The commander id is always the current user, so currentUser must be set.
     */
    public void requestMessage(int assignedId, int msgType, int targetType, int targetId, boolean force, boolean start) {
        ServerProto.RequestMessage.Builder builder = ServerProto.RequestMessage.newBuilder();
        builder.setCommanderId(currentUser.iId);
        builder.setAssignedId(assignedId);
        builder.setMsgType(msgType);
        builder.setTargetType(targetType);
        builder.setTargetId(targetId);
        builder.setForce(force);
        builder.setStart(start);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.RequestMessage, builder);
        }
    }

    /**
     * maxId is the highest message id held locally. The answer arrives as OfflineMessages, each of
     * which processTcp hands to the host with the offline flag set to true.
     */
    public void queryOfflineMessage(int maxId) {
        ServerProto.QueryOfflineMessage.Builder builder = ServerProto.QueryOfflineMessage.newBuilder();
        builder.setLocalMaxMsgid(maxId);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.QueryOfflineMessage, builder);
        }
    }

    /**
     * This setter and the ones after it send the current entId plus one flag. The EntInfo echo
     * then updates myEntInfo; for forceLocate, the echo can also switch location on.
     */
    public void setForbidP2p(boolean forbid) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setForbidNormalP2P(forbid);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.EntInfo, builder);
        }
    }

    public void setForbidSeeLocP2p(boolean forbid) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setForbidNormalSeeLocP2P(forbid);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.EntInfo, builder);
        }
    }

    public void setForceLocate(boolean forceLocate) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setForceLocate(forceLocate);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.EntInfo, builder);
        }
    }

    public void setForbidNormalEnterAllgroup(boolean forbid) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setForbidNormalEnterAllgroup(forbid);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.EntInfo, builder);
        }
    }

    public void setForbidNormalSeeEnt(boolean forbid) {
        ServerProto.EntInfo.Builder builder = ServerProto.EntInfo.newBuilder();
        builder.setEntId(myEntInfo.entId);
        builder.setForbidNormalSeeEnt(forbid);
        if(conn != null) {
            conn.sendTcpMessage(MessageType.EntInfo, builder);
        }
    }

    public void processTcp(short type, byte[] data) throws IOException {
        // Once stop() has run, every frame is dropped before it is parsed.
        if(stopped) {
            return;
        }
        if(host == null) {
            host = mService.getProtocolHost();
        }

        // Out-of-range codes are dropped silently. With 73 constants, a code of -1 or 73 returns
        // here, while 72 maps to Res19.
        if(type < 0 || type >= MessageType.values().length) {
            return;
        }

        MessageType msgType = MessageType.values()[type];
        // Ping and UDPTunnel frames are left out of the warning log.
        if(msgType != MessageType.Ping && msgType != MessageType.UDPTunnel) {
            Log.w("pttlib", "----------------to handle message: " + msgType);
        }
        // Becomes true only when ServerSync arrives while currentUser is already set.
        boolean resync = false;
        switch(msgType) {
            case Version:
                break;
            case UDPTunnel:
                // The whole payload is treated as one UDP packet, with its full length passed as
                // len.
                processUdp(data, data.length);
                break;
            case Register:
                break;
            case Login:
                break;
            case AdminLogin:
                break;
            case CreateEnt:
                break;
            case CreateEntResult: {
                ServerProto.CreateEntResult ret = ServerProto.CreateEntResult.parseFrom(data);
                boolean success = ret.getSuccess();
                int id = ret.getEntId();
                String name = ret.getEntName();
                int month = ret.getRemainMonth();
                host.createEntResult(success, id, name, month);
                break;
            }
            case ServerInfoForAdmin:
                break;
            case ServerInfoForClient: {
                ServerProto.ServerInfoForClient info = ServerProto.ServerInfoForClient.parseFrom(data);
                if(info.hasEncryptString()) {
                    encryptString = info.getEncryptString();
                }
                if(info.hasFileHost()) {
                    fileHost = info.getFileHost();
                }
                if(info.hasLocationHost()) {
                    locationHost = info.getLocationHost();
                }
                if(info.hasRecordHost()) {
                    recordHost = info.getRecordHost();
                }
                if(info.hasStreamingHost()) {
                    streamingHost = info.getStreamingHost();
                }
                if(info.hasAvHost()) {
                    avHost = info.getAvHost();
                }
                break;
            }
            case QueryEnts:
                break;
            case EntInfo: {
                ServerProto.EntInfo ret = ServerProto.EntInfo.parseFrom(data);
                if(ret.hasEntId()) {
                    myEntInfo.entId = ret.getEntId();
                }
                if(ret.hasEntName()) {
                    myEntInfo.entName = ret.getEntName();
                }
                if(ret.hasAllMonth()) {
                    myEntInfo.allMonth = ret.getAllMonth();
                }
                if(ret.hasRemainMonth()) {
                    myEntInfo.remainMonth = ret.getRemainMonth();
                }
                if(ret.hasAllPerm()) {
                    myEntInfo.allPerm = ret.getAllPerm();
                }
                if(ret.hasRemainPerm()) {
                    myEntInfo.remainPerm = ret.getRemainPerm();
                }
                if(ret.hasCreateTime()) {
                    myEntInfo.createTime = ret.getCreateTime();
                }
                if(ret.hasForbidNormalP2P()) {
                    myEntInfo.bForbidNormalP2p = ret.getForbidNormalP2P();
                }
                if(ret.hasForbidNormalSeeLocP2P()) {
                    myEntInfo.bForbidNormalSeeLocP2p = ret.getForbidNormalSeeLocP2P();
                }
                // Location is only ever switched on here. A true flag with location off toggles it
                // on, while a false flag leaves the location setting unchanged.
                if(ret.hasForceLocate()) {
                    myEntInfo.bForceLocate = ret.getForceLocate();
                    if(myEntInfo.bForceLocate && !mService.getLocationOn()) {
                        mService.toggleLocationOn();
                    }
                }
                if(ret.hasForbidNormalEnterAllgroup()) {
                    myEntInfo.bForbidNormalEnterAllgroup = ret.getForbidNormalEnterAllgroup();
                }
                if(ret.hasForbidNormalSeeEnt()) {
                    myEntInfo.bForbidNormalSeeEnt = ret.getForbidNormalSeeEnt();
                }
                host.entInfoChanged();
                break;
            }
            case AdminPassword:
                break;
            case Ping:
                // Any Ping frame counts as a sign of life and clears the missed TCP ping count.
                mService.resetTcpPingMissed();
                break;
            case Reject: {
                ServerProto.Reject reject = ServerProto.Reject.parseFrom(data);
                if(host != null) {
                    host.setReject(reject);
                }
                break;
            }
            case ServerSync: {
                final ServerProto.ServerSync ss = ServerProto.ServerSync.parseFrom(data);
                if (currentUser != null) {
                    resync = true;
                }

                // On a resync, currentUser is looked up again and may become null, which sends
                // control to the delayed retry below.
                if (resync == true) {
                    Log.i("pttlib", "We received a second ServerSync message.");
                }
                currentUser = findUser(ss.getUserId());
                // The delayed thread looks the user up again after one second, as its UserInfo may
                // have come meanwhile; still unknown, it returns without marking the host
                // synchronized.
                if(currentUser == null) {
                    // The user may not be known yet; retry once after a short delay
                    final boolean isResync = resync;
                    // isResync copies resync into a final local so that the anonymous Runnable can
                    // read it. Each unresolved ServerSync starts its own retry thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            if(currentUser == null) {
                                currentUser = findUser(ss.getUserId());
                            }
                            if(currentUser == null) {
                                return;
                            }
                            currentUser.isCurrent = true;
                            host.setSynchronized(true);
                            if (isResync == false) {
                                setupAudioOutput();
                            }
                            mService.reportAudioSource();
                        }
                    }).start();
                } else {
                    // The order matters: the user is marked current and the host synchronized
                    // before audio output starts, and on a resync only the audio output restart is
                    // skipped.
                    currentUser.isCurrent = true;
                    host.setSynchronized(true);
                    if (resync == false) {
                        setupAudioOutput();
                    }
                    mService.reportAudioSource();
                }
                break;
            }
            case GroupInfo:
                handleGroupInfo(ServerProto.GroupInfo.parseFrom(data));
                break;
            case CreateGroup:
                break;
            case GroupsInfo: {
                // Each entry goes through the same merge as a single GroupInfo, so the host gets
                // one groupAdded or groupUpdated per entry.
                List<ServerProto.GroupInfo> groups = ServerProto.GroupsInfo.parseFrom(data).getGroupInfoList();
                for(ServerProto.GroupInfo info: groups) {
                    handleGroupInfo(info);
                }
                break;
            }
            case GroupMemberInfo:
                handleGroupMemberInfo(ServerProto.GroupMemberInfo.parseFrom(data));
                break;
            case GroupMembersInfo: {
                List<ServerProto.GroupMemberInfo> members = ServerProto.GroupMembersInfo.parseFrom(data).getGroupMemberInfoList();
                for(ServerProto.GroupMemberInfo info: members) {
                    handleGroupMemberInfo(info);
                }
                break;
            }
            case DepInfo:
                handleDepInfo(ServerProto.DepInfo.parseFrom(data));
                break;
            case DepsInfo: {
                List<ServerProto.DepInfo> deps = ServerProto.DepsInfo.parseFrom(data).getDepInfoList();
                for(ServerProto.DepInfo info: deps) {
                    handleDepInfo(info);
                }
                break;
            }
            case DepMemberInfo:
                handleDepMemberInfo(ServerProto.DepMemberInfo.parseFrom(data));
                break;
            case DepMembersInfo: {
                List<ServerProto.DepMemberInfo> members = ServerProto.DepMembersInfo.parseFrom(data).getDepMemberInfoList();
                for(ServerProto.DepMemberInfo info: members) {
                    handleDepMemberInfo(info);
                }
                break;
            }
            case UserInfo:
                handleUserInfo(ServerProto.UserInfo.parseFrom(data));
                break;
            case UsersInfo: {
                List<ServerProto.UserInfo> users = ServerProto.UsersInfo.parseFrom(data).getUserInfoList();
                for(ServerProto.UserInfo info: users) {
                    handleUserInfo(info);
                }
                break;
            }
            case PermissionDenied: {
                ServerProto.PermissionDenied denied = ServerProto.PermissionDenied.parseFrom(data);
                String reason = denied.getReason();
                // The denial type enum is passed to the host as its numeric value.
                int denyType = denied.getType().getNumber();
                host.permissionDenied(reason, denyType);
                break;
            }
            case ApplyMic: {
                ServerProto.ApplyMic result = ServerProto.ApplyMic.parseFrom(data);
                // The reply is ignored unless both applyGiveback and success are present. A
                // missing urgent flag is reported as false.
                if(result.hasApplyGiveback() && result.hasSuccess()) {
                    if(result.hasUrgent()) {
                        host.applyMicResult(result.getApplyGiveback(), result.getSuccess(), result.getUrgent());
                    } else {
                        host.applyMicResult(result.getApplyGiveback(), result.getSuccess(), false);
                    }
                }
                break;
            }
            case UserTalking: {
                ServerProto.UserTalking info = ServerProto.UserTalking.parseFrom(data);
                host.talkingChanged(info);
                break;
            }
            case UserCasting: {
                ServerProto.UserCasting info = ServerProto.UserCasting.parseFrom(data);
                host.castingChanged(info);
                break;
            }
            case ReportUdpReady:
                break;
            case StopTalk: {
                // The payload is parsed only to validate it. A malformed one throws
                // InvalidProtocolBufferException, an IOException, out of processTcp, and the host
                // is not told to stop talking.
                ServerProto.StopTalk.parseFrom(data);
                host.stopTalk();
                break;
            }
            case DeleteEnt:
                break;
            // Removes the user, their "0" conversation, and every group and department membership
            // keyed by that id. The host gets one groupUpdated for each group and one depUpdated
            // for each department that held the user, then userRemoved.
            case DeleteUser: {
                ServerProto.DeleteUser info = ServerProto.DeleteUser.parseFrom(data);
                int id = info.getUserId();
                allUsers.remove(id);
                allConversations.remove("0" + id);
                //群删除listtener
                for(Group group: allGroups.values()) {
                    for(GroupMember member: group.allMembers.values()) {
                        if(member.uid == id) {
                            group.allMembers.remove(id);
                            host.groupUpdated(group.id);
                        }
                    }
                }
                //部门删除listener
                for (Department department: allDeps.values()) {
                    for(DepMember depMember: department.allMembers.values()) {
                        if(depMember.uid == id) {
                            department.allMembers.remove(id);
                            host.depUpdated();
                        }
                    }
                }
                host.userRemoved(info.getUserId());
                break;
            }
            case DeleteGroup: {
                ServerProto.DeleteGroup info = ServerProto.DeleteGroup.parseFrom(data);
                int groupId = info.getGroupId();
                Group group = findGroup(groupId);
                if(group != null) {
                    // Nothing is removed and the host is not told when the group is not known
                    // locally.
                    allGroups.remove(group.id);
                    allConversations.remove("1" + groupId);
                    host.groupRemoved(group.id);
                }
                break;
            }
            case ChangeGroupMember: {
                ServerProto.ChangeGroupMember info = ServerProto.ChangeGroupMember.parseFrom(data);
                boolean add = info.getAdd();
                //PTT里不接收群增加成员消息
                if(add) {
                    return;
                }
                int groupId = info.getGroupId();
                int userId = info.getUserId();
                // The member is removed and groupUpdated fires even if that member is the current
                // user; in that case groupRemoved follows for the same group, and the group and
                // its conversation are dropped.
                Group group = allGroups.get(groupId);
                if(group != null) {
                    group.allMembers.remove(userId);
                    host.groupUpdated(groupId);
                }
                if(currentUser != null && userId == currentUser.iId) {
                    allConversations.remove("1" + groupId);
                    allGroups.remove(groupId);
                    host.groupRemoved(groupId);
                }
                break;
            }
            case DeleteDepartment: {
                ServerProto.DeleteDepartment info = ServerProto.DeleteDepartment.parseFrom(data);
                int id = info.getDepId();
                Department dep = findDep(id);

                if(dep != null) {
                    // deleteLocalDep removes the whole subtree, but the host gets depRemoved only
                    // for the top department id.
                    deleteLocalDep(dep.depId);
                    host.depRemoved(dep.depId);
                }
                break;
            }
            case ChangeDepartmentMember: {
                ServerProto.ChangeDepartmentMember info = ServerProto.ChangeDepartmentMember.parseFrom(data);
                boolean add = info.getAdd();
                //加入部门的消息不处理
                if(add) return;
                int depId = info.getDepId();
                int userId = info.getUserId();
                // Unknown departments are skipped without notifying the host.
                Department department = allDeps.get(depId);
                if(department != null) {
                    department.allMembers.remove(userId);
                    host.depUpdated();
                }
                break;
            }
            case InstantMessage: {
                ServerProto.InstantMessage info = ServerProto.InstantMessage.parseFrom(data);
                // The false flag marks a live message, as opposed to the offline batch handled
                // below.
                host.messageReceived(info, false);
                break;
            }
            case CreateUser:
                break;
            case EditUser: {
                // Every EditUser reply shows the success toast; one that changed my password hands
                // the new password to the service.
                ServerProto.EditUser ret = ServerProto.EditUser.parseFrom(data);
                if(ret.hasPassword() && currentUser != null && ret.getUserId() == currentUser.iId) {
                    mService.passwordChanged(ret.getPassword());
                }
                host.showToast(mService.getString(R.string.edit_user_ok));
                break;
            }
            case UserCastingKeep:
                break;
            case RequestMessage: {
                ServerProto.RequestMessage info = ServerProto.RequestMessage.parseFrom(data);
                host.requestMessageReceived(info);
                break;
            }
            case InviteToGroup:
                break;
            case QueryOfflineMessage:
                break;
            case OfflineMessages: {
                List<ServerProto.InstantMessage> offlineMsgs = ServerProto.OfflineMessages.parseFrom(data).getMsgList();
                for(ServerProto.InstantMessage info: offlineMsgs) {
                    host.messageReceived(info, true);
                }
                break;
            }
            case ConfCall: {
                ServerProto.ConfCall info = ServerProto.ConfCall.parseFrom(data);
                host.confCallReceived(info);
                break;
            }
            case UserComment:
                handleUserComment(ServerProto.UserComment.parseFrom(data));
                break;
            case UserComments: {
                List<ServerProto.UserComment> userCommentList = ServerProto.UserComments.parseFrom(data).getUserCommList();
                for(ServerProto.UserComment userComment: userCommentList) {
                    handleUserComment(userComment);
                }
                break;
            }
            case BlockVoice:
                // The host is told only when the target type, target id and block flag are all
                // present.
                ServerProto.BlockVoice blockVoice = ServerProto.BlockVoice.parseFrom(data);
                if(blockVoice.hasTargetType() && blockVoice.hasTargetId() && blockVoice.hasBlock()) {
                    host.blockVoiceChanged(blockVoice.getTargetType(), blockVoice.getTargetId(), blockVoice.getBlock());
                }
                break;
        }
    }

    /**
     * Runs only for the first ServerSync, either on processTcp's thread or on the retry thread.
     * Any earlier output is stopped and its thread joined before a new one starts, so this handler
     * keeps at most one audio output.
     */
    private void setupAudioOutput() {
        if (mAudioOutput != null && audioOutputThread != null) {
            mAudioOutput.stop();
            try {
                audioOutputThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mAudioOutput = new AudioOutput(mService, audioHost, false);
        audioOutputThread = new Thread(mAudioOutput, "audio output");
        audioOutputThread.start();
    }

    /**
     * Children are removed before their parent. For example, with department 5 as parent of 7 and
     * 7 as parent of 9, deleteLocalDep(5) removes 9, then 7, then 5. Members of the removed
     * departments are not handled separately.
     */
    private void deleteLocalDep(int id) {
        for(Department department: allDeps.values()) {
            if(department.parentId == id) {
                deleteLocalDep(department.depId);
            }
        }
        allDeps.remove(id);
    }

    /**
     * Frames that lack a group or user id are dropped, as are frames for groups not yet in
     * allGroups, so GroupInfo must come before its members. A member is created on first sight and
     * then gets only the fields present. groupUpdated fires after every merge that reaches the
     * end.
     */
    private void handleGroupMemberInfo(ServerProto.GroupMemberInfo info) {
        if (!info.hasGroupId() || !info.hasUserId()) {
            return;
        } else {
            int groupId = info.getGroupId();
            Group group = allGroups.get(groupId);
            if(group == null) {
                return;
            }
            int userId = info.getUserId();
            GroupMember groupMember = group.allMembers.get(userId);
            if (groupMember == null) {
                groupMember = new GroupMember();
                groupMember.uid = userId;
                group.allMembers.put(userId, groupMember);
            }
            if (info.hasRole()) {
                groupMember.role = info.getRole();
            }
            if (info.hasMicLevel()) {
                groupMember.micLevel = info.getMicLevel();
            }
            if (info.hasDumb()) {
                groupMember.dumb = info.getDumb();
            }
            if (info.hasMute()) {
                groupMember.mute = info.getMute();
            }
            host.groupUpdated(groupId);
        }
    }

    /**
     * Works like handleGroupMemberInfo: unknown departments are skipped, a member is created on
     * first sight, and only the title is merged before depUpdated fires.
     */
    private void handleDepMemberInfo(ServerProto.DepMemberInfo info) {
        if (!info.hasDepId() || !info.hasUserId()) {
            return;
        } else {
            int depId = info.getDepId();
            Department department = allDeps.get(depId);
            if(department == null) {
                return;
            }
            int userId = info.getUserId();
            DepMember depMember = department.allMembers.get(userId);
            if(depMember == null) {
                depMember = new DepMember();
                depMember.uid = userId;
                department.allMembers.put(userId, depMember);
            }
            if(info.hasTitle()) {
                depMember.title = info.getTitle();
            }
            host.depUpdated();
        }
    }

    /**
     * Merges into an existing group or creates one, overwriting only the fields present. Group
     * 1000 with a missing or empty name is given the localized enterprise group name. A new group
     * also gets its "1" conversation and a groupAdded call; an existing one gets groupUpdated.
     */
    private void handleGroupInfo(ServerProto.GroupInfo info) {
        Group group = findGroup(info.getGroupId());
        boolean isNew = group == null;
        if (isNew) {
            group = new Group();
        }

        group.id = info.getGroupId();
        if (info.hasGroupName()) {
            group.name = info.getGroupName();
        }
        if (info.hasCreateTime()) {
            group.createTime = info.getCreateTime();
        }
        if (info.hasFreeMic()) {
            group.bFreeMic = info.getFreeMic();
        }
        if(info.hasForbidNormalPtt()) {
            group.bForbidNormalPtt = info.getForbidNormalPtt();
        }
        if(info.hasForbidNormalSeeLoc()) {
            group.bForbidNormalSeeLoc = info.getForbidNormalSeeLoc();
        }
        if(info.hasForbidNormalMessage()) {
            group.bForbidNormalMessage = info.getForbidNormalMessage();
        }
        if(info.hasForceListen()) {
            group.bForceListen = info.getForceListen();
        }
        if(info.hasBlockM2M()) {
            group.bBlockM2m = info.getBlockM2M();
        }
        if(group.id == 1000 && (group.name == null || group.name.length() == 0)) {
            group.name = mService.getString(R.string.ent_group);
        }
        if(isNew) {
            allGroups.put(group.id, group);
            allConversations.put("1" + group.id, new MyConversation(MyConversation.CONV_GROUP, group.id));
            host.groupAdded(group.id);
        } else {
            host.groupUpdated(group.id);
        }
    }

    /**
     * depId and parentId are set only when the department is created, so a later DepInfo with
     * another parentId does not move it. The name is overwritten whenever it is present.
     */
    private void handleDepInfo(ServerProto.DepInfo info) {
        Department department = findDep(info.getDepId());
        boolean isNew = department == null;
        if(isNew) {
            department = new Department();
            department.depId = info.getDepId();
            department.parentId = info.getParentId();
        }
        if(info.hasDepName()) {
            department.name = info.getDepName();
        }
        if(isNew) {
            allDeps.put(department.depId, department);
            host.depAdded(department);
        } else {
            host.depUpdated();
        }
    }

    /**
     * A user id of 0 is ignored. A new user is stored together with its "0" conversation before
     * any field is merged. hasAvatar tells the host whether this message carried an avatar URL.
     */
    private void handleUserInfo(ServerProto.UserInfo info) {
        boolean hasAvatar = false;
        int userId = info.getUserId();
        if(userId == 0) {
            return;
        }
        User user = findUser(userId);
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.iId = userId;
            allUsers.put(user.iId, user);
            allConversations.put("0" + user.iId, new MyConversation(MyConversation.CONV_USER, user.iId));
        }
        if (info.hasSession()) {
            user.session = info.getSession();
        }
        if (info.hasName()) {
            user.name = info.getName();
        }
        if (info.hasEmail()) {
            user.email = info.getEmail();
        }
        if (info.hasPhone()) {
            user.phone = info.getPhone();
        }
        if (info.hasAudioSource()) {
            user.audioSource = info.getAudioSource();
        }
        if (info.hasOnline()) {
            user.online = info.getOnline();
        }
        if (info.hasExpireTime()) {
            user.expireTime = info.getExpireTime();
        }
        if (info.hasAvatarUrl()) {
            user.avatarUrl = info.getAvatarUrl();
            hasAvatar = true;
        }
        boolean bCurrentUser = currentUser != null && userId == currentUser.iId;
        if (info.hasRole()) {
            user.role = info.getRole();
        }
        if(isNew) {
            host.userAdded(user, hasAvatar);
        }
        //不是新建user
        else {
            host.userUpdated(user, hasAvatar);
        }
        // online is checked after the merge. Any UserInfo for the current user therefore calls
        // beKicked while the stored flag is false, not only a message that carries the online
        // field.
        if (bCurrentUser) {
            host.currentUserUpdated();
            if (!user.online) {
                host.beKicked();
            }
        }
    }

    /**
     * Ignores a target id of 0, users not in allUsers, and messages without a comment. Otherwise
     * it replaces strComment and reports an update without an avatar.
     */
    private void handleUserComment(ServerProto.UserComment userComment) {
        int targetId = userComment.getTargetId();
        if(targetId == 0) {
            return;
        }
        User user = findUser(targetId);
        if(user == null) {
            return;
        }
        if(!userComment.hasComment()) {
            return;
        }
        user.strComment = userComment.getComment();

        host.userUpdated(user, false);
    }

    /**
     * data must hold at least one byte. The type comes from the top three bits of the first byte.
     * For example, 0x20 gives 1, a voice packet, and 0x40 gives 2, a server ping, which is
     * ignored. A UDP ping clears the missed UDP ping count and switches the connection to UDP
     * unless UDP is already in use or the service forces TCP.
     */
    public void processUdp(byte[] data, int len) {
        if (stopped) {
            return;
        }

        // Use the first byte to determine the type of the message
        int msgType = (data[0] >> 5) & 0x7;

        switch (msgType) {
            case UDPMESSAGETYPE_UDPVOICEOPUS: {
                processVoicePacket(data);
                break;
            }
            case UDPMESSAGETYPE_SERVERPING: {
                break;
            }
            case UDPMESSAGETYPE_UDPPING: {
                mService.resetUdpPingMissed();
                if(conn != null && !conn.getUsingUdp() && !mService.getForceTcp()) {
                    conn.setUsingUdp(true);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * stopped is set before the threads are joined, so frames that arrive during the join are
     * already ignored.
     */
    public void stop() {
        stopped = true;
        stopThreads();
    }

    private Department findDep(int depId) {
        return allDeps.get(depId);
    }

    private Group findGroup(int groupId) {
        return allGroups.get(groupId);
    }

    private User findUser(int userId) {
        return allUsers.get(userId);
    }

    /**
     * The value after the flag byte is the sender id, narrowed to int. Packets from unknown
     * senders are dropped entirely, recording included. The stream is rewound before it is handed
     * to the audio output.
     */
    private void processVoicePacket(byte[] packet) {
        int flags = packet[0];
        int type = (flags >> 5) & 0x7;
        int target = flags & 0x1f;
        PacketDataStream pds = new PacketDataStream(packet);
        pds.skip(1); // Skip flags
        long senderL = pds.readLong();
        int sender = (int) senderL;
        User talkingUser = findUser(sender);
        if (talkingUser == null) {
            Log.e("pttlib", "User ID " + sender + " not found!");
            return;
        }

        pds.rewind();

        // Playback needs an audio output, the service not in playback mode, and the local user not
        // talking. If a conversation lists the sender among its talkers, the first one found
        // decides blocking; if none does, the voice is played.
        if (mAudioOutput != null && !mService.isPlayback() && imTalking != true ) {
            boolean blockV = false;
            for(MyConversation conversation: allConversations.values()) {
                if(conversation.talkerIds.containsKey(sender)) {
                    blockV = conversation.blockVoice;
                    break;
                }
            }
            if(!blockV) {
                mAudioOutput.addFrameToBuffer(talkingUser, pds);
            }
        }

        //复制一份数据包用于录音
        byte[] newPacket = packet.clone();
        PacketDataStream newPds = new PacketDataStream(newPacket);
        newPds.skip(1);
        newPds.readLong();
        newPds.readLong();
        // Only the low 13 bits give the voice length. For example, a value of 0x2050 yields 0x50,
        // which is 80 bytes.
        int len = (int) (newPds.readLong() & 0x1fff);
        byte[] voice = new byte[len];
        newPds.dataBlock(voice, len);
        host.doRecord(sender, voice, len);
    }

    /**
     * When mAudioOutput is set, audioOutputThread is too, because setupAudioOutput assigns both
     * together. The join blocks the caller until the audio loop ends.
     */
    private void stopThreads() {
        if (mAudioOutput != null) {
            mAudioOutput.stop();
            try {
                audioOutputThread.join();
            } catch (InterruptedException e) {
                Log.e("pttlib", "Interrupted while waiting for audio thread to end", e);
            }
        }
    }
}
