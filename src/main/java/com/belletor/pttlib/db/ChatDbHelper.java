/*
 * Stores chat messages in one SQLite table whose columns mirror ChatMessageBean, plus conv_type
 * and conv_id to group rows by conversation. Two private helpers hold the whole mapping: toValues
 * writes a bean's fields, and query reads rows back by column position in COLUMNS order. Because
 * toValues leaves out msg_id and the conversation columns, an update never moves a message between
 * conversations. Each public method is synchronized, so calls through one helper run one at a
 * time.
 */
package com.belletor.pttlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat store of one account: every message sent, received or recorded, filed under the
 * conversation it belongs to (conv_type 0 with the other user's id, or 1 with the group id).
 */
public class ChatDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "messages";
    /**
     * The order here must match the positions 0 to 15 that query reads; conv_type and conv_id are
     * never read back.
     */
    private static final String COLUMNS = "msg_id, server_id, from_id, target_type, target_id, content_type, content, time, "
            + "thumbnail, local_file_path, download_progress, upload_progress, duration, size, orig_name, unread";

    public ChatDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (msg_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, "
                + "conv_type INTEGER, conv_id INTEGER, from_id INTEGER, target_type INTEGER, target_id INTEGER, "
                + "content_type INTEGER, content TEXT, time INTEGER, thumbnail BLOB, local_file_path TEXT, "
                + "download_progress INTEGER, upload_progress INTEGER, duration INTEGER, size INTEGER, "
                + "orig_name TEXT, unread INTEGER)");
        // Serves the per-conversation lookups: load, latest, unreadCount and clearUnread.
        db.execSQL("CREATE INDEX idx_conv ON " + TABLE + " (conv_type, conv_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(ChatMessageBean bean, int convType, int convId) {
        ContentValues values = toValues(bean);
        values.put("conv_type", convType);
        values.put("conv_id", convId);
        // The new row id, or −1 on failure, is cast to int and written back into the bean.
        long id = getWritableDatabase().insert(TABLE, null, values);
        bean.setMsg_id((int) id);
    }

    public synchronized void update(ChatMessageBean bean) {
        // Rewrites every mapped column of the row with this msg_id; an id not in the table changes
        // nothing.
        getWritableDatabase().update(TABLE, toValues(bean), "msg_id = ?", new String[]{String.valueOf(bean.getMsg_id())});
    }

    public synchronized ChatMessageBean get(int msgId) {
        List<ChatMessageBean> list = query("msg_id = ?", new String[]{String.valueOf(msgId)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest message whose content is the given key, e.g. an own upload.
     */
    public synchronized ChatMessageBean getByContent(String key) {
        // With AUTOINCREMENT ids, msg_id DESC puts the most recently inserted match first.
        List<ChatMessageBean> list = query("content = ?", new String[]{key}, "msg_id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized boolean hasServerId(int serverId) {
        return !query("server_id = ?", new String[]{String.valueOf(serverId)}, null, "1").isEmpty();
    }

    public synchronized int maxServerId() {
        // On an empty table MAX returns one NULL row, which getInt reads as 0 on Android's SQLite
        // cursor.
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(server_id) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * One page counted back from the newest, returned oldest first.
     */
    public synchronized List<ChatMessageBean> load(int convType, int convId, int offset, int count) {
        // SQLite's offset,count limit: offset 20 and count 20 give the 21st to 40th newest rows.
        // They are ordered by insertion (msg_id), not by the time column, then reversed.
        List<ChatMessageBean> list = query("conv_type = ? AND conv_id = ?", convArgs(convType, convId), "msg_id DESC", offset + "," + count);
        Collections.reverse(list);
        return list;
    }

    public synchronized ChatMessageBean latest(int convType, int convId) {
        List<ChatMessageBean> list = query("conv_type = ? AND conv_id = ?", convArgs(convType, convId), "msg_id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized int unreadCount(int convType, int convId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE conv_type = ? AND conv_id = ? AND unread = 1",
                convArgs(convType, convId));
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized void clearUnread(int convType, int convId) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Only rows still marked unread are touched, so rows already read are not rewritten.
        getWritableDatabase().update(TABLE, values, "conv_type = ? AND conv_id = ? AND unread = 1", convArgs(convType, convId));
    }

    private static String[] convArgs(int convType, int convId) {
        return new String[]{String.valueOf(convType), String.valueOf(convId)};
    }

    private List<ChatMessageBean> query(String selection, String[] args, String order, String limit) {
        List<ChatMessageBean> list = new ArrayList<>();
        // Splitting on a comma and space turns COLUMNS back into the projection array, in the same
        // order as the reads below.
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS.split(", "), selection, args, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                ChatMessageBean bean = new ChatMessageBean();
                bean.setMsg_id(c.getInt(0));
                bean.setServer_id(c.getInt(1));
                bean.setFrom_id(c.getInt(2));
                bean.setTarget_type(c.getInt(3));
                bean.setTarget_id(c.getInt(4));
                bean.setContent_type(c.getInt(5));
                bean.setContent(c.getString(6));
                bean.setTime(c.getLong(7));
                bean.setThumbnail(c.getBlob(8));
                bean.setLocal_file_path(c.getString(9));
                bean.setDownloadProgress(c.getInt(10));
                // A NULL upload progress stays null. The other integer columns read NULL as 0.
                bean.setUploadProgress(c.isNull(11) ? null : c.getInt(11));
                bean.setDuration(c.getInt(12));
                bean.setSize(c.getInt(13));
                bean.setOrigName(c.getString(14));
                bean.setUnread(c.getInt(15) == 1);
                list.add(bean);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues toValues(ChatMessageBean bean) {
        ContentValues values = new ContentValues();
        values.put("server_id", bean.getServer_id());
        values.put("from_id", bean.getFrom_id());
        values.put("target_type", bean.getTarget_type());
        values.put("target_id", bean.getTarget_id());
        values.put("content_type", bean.getContent_type());
        values.put("content", bean.getContent());
        values.put("time", bean.getTime());
        values.put("thumbnail", bean.getThumbnail());
        values.put("local_file_path", bean.getLocal_file_path());
        values.put("download_progress", bean.getDownloadProgress());
        values.put("upload_progress", bean.getUploadProgress());
        values.put("duration", bean.getDuration());
        values.put("size", bean.getSize());
        values.put("orig_name", bean.getOrigName());
        // Stored as 1 or 0 to match the unread = 1 filters and the read-back test.
        values.put("unread", bean.isUnread() ? 1 : 0);
        return values;
    }
}
