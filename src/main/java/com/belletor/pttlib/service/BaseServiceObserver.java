package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.utils.ServerProto;

/**
 * Callbacks from InterpttService to its observers. Most declare RemoteException, but those from
 * onConnectFailed onward do not, except onBlockVoiceChanged. Implementations of those cannot throw
 * it.
 */
public interface BaseServiceObserver {
    /**
     * @param state new state
     * @throws RemoteException
     */
    void onConnectionStateChanged(InterpttService.ConnState state)
            throws RemoteException;

    /**
     * Reports whether enterprise creation succeeded, along with the enterprise id, its name and an
     * error code.
     */
    void onCreateEntResult(boolean result, int entId, String entName, int errCode);

    /**
     * 当前用户信息已更新
     *
     * @throws RemoteException
     */
    void onCurrentUserUpdated() throws RemoteException;

    /**
     * 添加新用户
     *
     * @param user
     * @throws RemoteException
     */
    void onUserAdded(User user) throws RemoteException;

    /**
     * 更新用户信息
     *
     * @param user
     * @throws RemoteException
     */
    void onUserUpdated(User user) throws RemoteException;

    /**
     * 删除用户
     *
     * @param userId
     * @throws RemoteException
     */
    void onUserRemoved(int userId) throws RemoteException;

    /**
     * 添加新部门
     *
     * @param dep
     * @throws RemoteException
     */
    void onDepAdded(Department dep) throws RemoteException;

    /**
     * 更新部门信息
     *
     * @throws RemoteException
     */
    void onDepUpdated() throws RemoteException;

    /**
     * 删除部门
     *
     * @param depId
     * @throws RemoteException
     */
    void onDepRemoved(int depId) throws RemoteException;

    /**
     * 添加新群组
     *
     * @param groupId
     * @throws RemoteException
     */
    void onGroupAdded(int groupId) throws RemoteException;

    /**
     * 更新群组信息
     *
     * @param groupId
     * @throws RemoteException
     */
    void onGroupUpdated(int groupId) throws RemoteException;

    /**
     * 删除群组
     *
     * @param groupId
     * @throws RemoteException
     */
    void onGroupRemoved(int groupId) throws RemoteException;

    /**
     * 麦克风状态变化
     *
     * @throws RemoteException
     */
    void onMicStateChanged(InterpttService.MicState micState) throws RemoteException;

    /**
     * 同步完成
     *
     * @throws RemoteException
     */
    void onSynced() throws RemoteException;

    /**
     * 通话对方已变更
     *
     * @throws RemoteException
     */
    void onTalktoChanged() throws RemoteException;

    /**
     * 接收到新消息
     *
     * @param message
     * @throws RemoteException
     */
    void onMessageReceived(ChatMessageBean message) throws RemoteException;

    /**
     * 更新某个变更message消息（接收、发送状态变化）
     *
     * @param id (数据库中的id)
     * @throws RemoteException
     */
    void onMessageUpdated(int id) throws RemoteException;

    /**
     * 更新某个变更message消息
     *
     * @param id (queryId)
     * @throws RemoteException
     */
    void onMessageUpdated(final String id) throws RemoteException;

    /**
     * 提示信息，核心层错误、校验错误等
     *
     * @param message
     * @throws RemoteException
     */
    void onShowToast(String message) throws RemoteException;

    /**
     * 未读消息条数变化
     *
     * @throws RemoteException
     */
    void onUnreadMsgChanged() throws RemoteException;

    /**
     * 活跃通话列表变化
     *
     * @throws RemoteException
     */
    void onTalkingChanged(ServerProto.UserTalking talking) throws RemoteException;

    /**
     * rejected by server
     *
     * @throws RemoteException
     */
    void onRejected(ServerProto.Reject.RejectType type) throws RemoteException;

    /**
     * Carries no detail about which conversation changed, so observers must read the casting state
     * again.
     */
    void onCastingChanged() throws RemoteException;

    /**
     * Carries no conversation or caster id.
     */
    void onStopBroadcast() throws RemoteException;

    /**
     * 停止对讲计时并归零
     *
     * @throws RemoteException
     */
    void onTalkingTimerCanceled() throws RemoteException;

    /**
     * 对讲计时回调
     *
     * @throws RemoteException
     */
    void onTalkingTimerTick(int seconds) throws RemoteException;

    /**
     * 权限拒绝
     *
     * @param reason
     * @param denyType
     * @throws RemoteException
     */
    void onPermissionDenied(String reason, int denyType) throws RemoteException;

    /**
     * @param device new device
     * @throws RemoteException
     */
    void onLeDeviceFound(BluetoothDevice device) throws RemoteException;

    /**
     * @param bStart new scan state
     * @throws RemoteException
     */
    void onLeDeviceScanStarted(boolean bStart) throws RemoteException;

    /**
     * @param device new device
     * @param state  new state
     * @throws RemoteException
     */
    void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state)
            throws RemoteException;

    /**
     * @param state new state
     * @throws RemoteException
     */
    void onHeadsetStateChanged(InterpttService.HeadsetState state)
            throws RemoteException;

    /**
     * @param state
     * @throws RemoteException
     */
    void onScoStateChanged(int state) throws RemoteException;

    /**
     * @param volume
     * @throws RemoteException
     */
    void onNewVolumeData(short volume) throws RemoteException;

    /**
     * Unlike most callbacks here, this cannot throw RemoteException.
     */
    void onConnectFailed();

    void onEntInfoChanged();

    /**
     * Delivers the incoming conference call as the server message itself.
     */
    void onConfCallReceived(final ServerProto.ConfCall confCall);

    /**
     * enable is the new state of the voice toggle.
     */
    void onVoiceToggleChanged(boolean enable);

    /**
     * enable is the new state of the location toggle.
     */
    void onLocationToggleChanged(boolean enable);

    /**
     * The conversation is given by convType (MyConversation.CONV_USER or CONV_GROUP) and convId.
     */
    void onPlaybackChanged(final int convType, final int convId, final int pos, boolean playing);

    /**
     * bBlock is the new blockVoice value for the conversation given by convType and convId.
     */
    void onBlockVoiceChanged(final int convType, final int convId, boolean bBlock) throws RemoteException;
}
