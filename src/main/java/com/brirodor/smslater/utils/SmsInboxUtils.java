/*
 * Reads messages from the Android SMS content provider. It counts inbox messages in an optional
 * date window, loads one inbox message by id as a MessageIn, and lists sent messages in a date
 * window as MessageOut objects. Each method makes one ContentResolver query and closes its cursor
 * before returning. A static comparator orders ISMS items newest first, and a Gson type token
 * describes a list of SMSForwardLog.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirodor.smslater.domain.ISMS;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.MessageOut;
import com.brirodor.smslater.domain.SMSForwardLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SmsInboxUtils {
    /**
     * Returns the second item's time minus the first's, so later occurTime sorts earlier:
     * comparing a 1000 item with a 2000 item gives 1000, placing the 2000 item first.
     */
    private static Comparator byOccurTimeDesc = new Comparator() {
        public int compare(Object object1, Object object2) {

            ISMS c1 = (ISMS) object1;
            ISMS c2 = (ISMS) object2;
            return (int) (c2.getOccurTime() - c1.getOccurTime());
        }
    };

    /**
     * The TypeToken keeps the generic ArrayList<SMSForwardLog> type, which Gson needs to build
     * list elements of the right class.
     */
    private static final Type smsForwardLogListType = new TypeToken<ArrayList<SMSForwardLog>>() {
    }.getType();
    private static final Gson gson = new Gson();

    /**
     * 获得指定范围的收件箱中短信数量
     * 传入-1代表所有短信
     *
     * @param context
     * @param sinceTime
     * @param beforeTime
     * @return
     */
    public static int countInboxSms(Context context, long sinceTime, long beforeTime) {

        Uri uri = Uri.parse("content://sms/inbox");

        String selection = null;
        String[] selectionArgs = null;

        // The filter applies only when both bounds differ from -1; if either is -1, every inbox
        // message is counted. Both bounds are inclusive and compared with the date column.
        if (sinceTime != -1 && beforeTime != -1) {
            selectionArgs = new String[]{Long.toString(sinceTime), Long.toString(beforeTime)};
            selection = " date>=? and date<=?";
        }

        // The count(*) projection returns one row holding the count instead of every message row.
        Cursor cur = context.getContentResolver().query(uri, new String[]{"count(*) AS count"}, selection, selectionArgs, null);

        // A null cursor is reported as a count of 0.
        if (cur == null) {
            return 0;
        }

        int count = 0;

        if (cur.getCount() > 0) {
            cur.moveToNext();
            count = cur.getInt(0);
        }

        cur.close();

        return count;
    }

    /**
     * 根据短信id获得短信内容
     * @param context
     * @param messageId
     * @return
     */
    public static MessageIn getInboxMessage(Context context, String messageId){
        // A null or blank id returns null without querying the provider.
        if(messageId==null || messageId.trim().length() == 0){
            return null;
        }
        Uri uri = Uri.parse("content://sms/inbox");

        String selection = " _id=?";
        String[] params = new String[] { messageId};
        String[] queryFileds = { "_id", "date", "address", "body" };

        // Only the first row is read, so the result is at most one message, the newest by date;
        // null is returned when no row matches.
        Cursor cur = context.getContentResolver().query(uri, queryFileds, selection, params, "date desc");

        if (cur == null) {
            return null;
        }

        MessageIn mi = null;

        if (cur.getCount() > 0) {
            cur.moveToNext();
            mi = new MessageIn();

            mi.setMessageId(cur.getString(cur.getColumnIndex("_id")));
            mi.setRecvDate(cur.getLong(cur.getColumnIndex("date")));
            mi.setFromAddress(cur.getString(cur.getColumnIndex("address")));
            mi.setBody(cur.getString(cur.getColumnIndex("body")));
        }

        cur.close();

        return mi;
    }

    /**
     * 获得某一段时间内的已发送短信
     * @param context
     * @param sinceTime
     * @param beforeTime
     * @return
     */
    public static List<MessageOut> getSentMessages(Context context,long sinceTime, long beforeTime) {
        Uri uri = Uri.parse("content://sms/sent");
        String[] queryFileds = { "_id", "date", "address", "body" };

        List<MessageOut> messages = new ArrayList<MessageOut>();

        Cursor cur = null;


        try {
            // Equal bounds, such as 0 and 0, mean no date filter and return every sent message;
            // otherwise both bounds are exclusive.
            if(sinceTime == beforeTime) {
                cur = context.getContentResolver().query(uri, queryFileds, null, null, "date desc");
            } else {
                String selection = " date>? and date<?";
                String[] params = new String[] { Long.toString(sinceTime), Long.toString(beforeTime)};

                cur = context.getContentResolver().query(uri, queryFileds, selection, params, "date desc");
            }

            if (cur == null) {
                return messages;
            }


            // This first move places the cursor on the first row; on an empty result the cursor is
            // after the last row, so the loop body never runs.
            cur.moveToNext();
            while (!cur.isAfterLast()) {
                MessageOut mo = new MessageOut();

                mo.setMessageId(cur.getString(cur.getColumnIndex("_id")));
                mo.setSentDate(cur.getLong(cur.getColumnIndex("date")));
                mo.setToAddress(cur.getString(cur.getColumnIndex("address")));
                mo.setBody(cur.getString(cur.getColumnIndex("body")));

                messages.add(mo);

                // 提前挪动游标
                cur.moveToNext();
            }
        } finally {
            // The finally block closes the cursor even when a query or column read throws.
            if(cur!=null){
                cur.close();
            }
        }

        return messages;
    }
}
