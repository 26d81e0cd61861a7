/*
 * Declares the callbacks through which the protocol layer reports events and state changes to a
 * host, such as the UI. The implementer supplies every method, and each one returns nothing, so
 * the host only reacts to the notification. The events cover audio and talking state, departments,
 * groups and users, incoming messages and calls, Bluetooth headsets and hand mics, and session
 * events such as being kicked or rejected.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;

import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.utils.ServerProto;

/**
 * A mediator which drives the interaction between the protocol layer and UI layer.
 */
@SuppressWarnings("EmptyMethod")
public interface InterpttProtocolHost {
    /**
     * The convType and convId pair also identifies the conversation in playbackChanged, so a host
     * can key its per-conversation state on both values.
     */
    void blockVoiceChanged(int convType, int convId, boolean block);

    void scoStateChanged(int state);

    void doRecord(int sender, byte[] voice, int len);

    void talkingTimerTick(int lastSeconds);

    void voiceToggleChanged(boolean isOn);

    /**
     * The three flags are reported together, so the host can tell a granted request from a refused
     * one and an urgent request from a normal one.
     */
    void applyMicResult(boolean apply, boolean success, boolean urgent);

    void locationToggleChanged(boolean isOn);

    void playbackChanged(int convType, int convId, int pos, boolean playing);

    void depUpdated();

    void groupUpdated(int depId);

    void depRemoved(int depId);

    void confCallReceived(ServerProto.ConfCall callInfo);

    /**
     * This carries the same User and hasAvatar arguments as userAdded, so a host can handle both
     * through one path.
     */
    void userUpdated(User user, boolean hasAvatar);

    void depAdded(Department department);

    void requestMessageReceived(ServerProto.RequestMessage message);

    void userRemoved(int id);

    void showToast(String toastMsg);

    void messageReceived(ServerProto.InstantMessage message, boolean isOlder);

    void headsetStateChanged(InterpttService.HeadsetState state);

    void userAdded(User user, boolean hasAvatar);

    void targetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state);

    void micStateChanged(InterpttService.MicState state);

    /**
     * This reports success or failure along with the new enterprise's id and name and the
     * remainingChance count.
     */
    void createEntResult(boolean isSuccessful, int entId, String entName, int remainingChance);

    void setSynchronized(boolean isSyncing);

    void castingChanged(ServerProto.UserCasting userCasting);

    void beKicked();

    void leDeviceFound(BluetoothDevice device);

    void talkingChanged(ServerProto.UserTalking userTalking);

    void groupAdded(int groupId);

    void entInfoChanged();

    void stopTalk();

    void setReject(ServerProto.Reject clientReject);

    void talkingTimerCanceled();

    void groupRemoved(int groupId);

    void leDeviceScanStarted(boolean isScanStarted);

    void currentUserUpdated();

    void permissionDenied(String reason, int denyType);

    void userCreated(ServerProto.CreateUser message);
}
