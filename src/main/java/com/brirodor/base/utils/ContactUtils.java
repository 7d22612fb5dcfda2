/*
 * Reads the device contacts provider to turn phone numbers into display names, to list contact
 * groups and their members, and to test whether a number belongs to a group. Without READ_CONTACTS
 * it returns an empty list or null. A name lookup tries several spellings of a number in one
 * query, with and without the +86 prefix and grouped by dashes or spaces. If none matches, it
 * falls back to the provider's phone lookup filter. Group checks are built on getGroupMembers,
 * which runs a separate query for each member's numbers, so every membership check reads the
 * provider again. Text helpers join names without repeats and render a space-separated list of
 * numbers with their names.
 */
package com.brirodor.base.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.brirodor.base.R;
import com.brirodor.base.domain.ContactGroup;
import com.brirodor.base.domain.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 联系人工具类
 */
public class ContactUtils {
    /**
     * Checked by hasContactPermission before each provider query. Without it the query methods
     * return an empty list or null instead of touching the provider.
     */
    private static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    static Map phoneNameCache = new HashMap();
    final static Pattern CHINA_MOBILE_PATTERN = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");

    private ContactUtils() {
    }

    /**
     * Adds a +86 prefix unless the number already starts with it, and returns null unchanged.
     * Example: "13812345678" becomes "+8613812345678", while "+8613812345678" is returned as it
     * is.
     */
    private static String addCountryCode(String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.startsWith("+86")) {
            return "+86" + phoneNumber;
        }
        return phoneNumber;
    }

    /**
     * A number that is 14 characters long after the prefix is added (an 11-digit local number) is
     * split 3-3-4-4 with split between the groups. Any other length gets only the prefix. Example
     * with "-": "13812345678" → "+8613812345678" → "+86-138-1234-5678". The input must not be
     * null, because the length check runs on the result of addCountryCode.
     */
    private static String formatPhoneNumber(String phoneNumber, String split) {
        phoneNumber = addCountryCode(phoneNumber);
        StringBuffer rsBuff = new StringBuffer();
        if (phoneNumber.length() == 14) {            //国家码+86
            rsBuff.append(phoneNumber.substring(0, 3));
            rsBuff.append(split);
            rsBuff.append(phoneNumber.substring(3, 6));
            rsBuff.append(split);
            rsBuff.append(phoneNumber.substring(6, 10));
            rsBuff.append(split);
            rsBuff.append(phoneNumber.substring(10));
        } else {
            rsBuff.append(phoneNumber);
        }
        return rsBuff.toString();
    }

    /**
     * Maps the four built-in group titles to localized strings, comparing the trimmed title
     * without regard to case, so " FAMILY " matches. Any other title is returned unchanged and
     * untrimmed. groupName must not be null, because trim() is called on it.
     */
    public static CharSequence translateGroupName(Context context, String groupName) {
        //分组名称国际化
        if (groupName.trim().equalsIgnoreCase("family")) {
            return context.getString(R.string.group_family);
        } else if (groupName.trim().equalsIgnoreCase("Friends")) {
            return context.getString(R.string.group_friends);
        } else if (groupName.trim().equalsIgnoreCase("Coworkers")) {
            return context.getString(R.string.group_coworkers);
        } else if (groupName.trim().equalsIgnoreCase("ICE")) {
            return context.getString(R.string.sys_group_ICE);
        } else {
            return groupName;
        }
    }

    private static boolean hasContactPermission(Context context) {
        return PermissionUtils.hasAllPermissions(context, CONTACT_PERMISSIONS);
    }

    /**
     * True only when getContactName finds a name, so it is also false without the contacts
     * permission or for a null number.
     */
    public static boolean isContact(Context context, String phoneNumber) {
        return getContactName(context, phoneNumber) != null;
    }

    /**
     * Loads the whole member list of the group and scans it. An exact string match is tried first,
     * then PhoneNumberUtils.compare, which tolerates formatting differences between the stored
     * number and the given one.
     */
    public static boolean isInGroup(Context context, String phoneNumber, long groupId) {
        boolean isInGroup = false;

        List<ContactItem> items = getGroupMembers(context, groupId);

        if (items != null) {
            for (ContactItem item : items) {
                if (item.getNumber().equals(phoneNumber) || PhoneNumberUtils.compare(context, item.getNumber(), phoneNumber)) {
                    isInGroup = true;
                    break;
                }
            }
        }
        return isInGroup;
    }

    /**
     * Returns true at the first listed group that contains the number. String.split treats split
     * as a regular expression, so separators such as "|" or "." must be escaped. Empty pieces,
     * such as the middle of "3,,7", are skipped. A non-numeric piece makes Long.parseLong throw
     * NumberFormatException.
     */
    public static boolean isInAnyGroup(Context context, String phoneNumber, String groupIds, String split) {
        if (StringUtils.isEmpty(phoneNumber) ||
                StringUtils.isEmpty(groupIds)) return false;
        String[] ids = groupIds.split(split);

        for (String id : ids) {
            if (StringUtils.isEmpty(id)) continue;
            if (isInGroup(context, phoneNumber, Long.parseLong(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects group members in two steps. A Data query over the group-membership rows of groupId
     * yields each member's display name and contact id. A Phone query for each contact then yields
     * that contact's numbers. One ContactItem is added per number, so a member with two numbers
     * appears twice and a member with none is left out.
     */
    public static List getGroupMembers(Context ctx, long groupId) {
        Cursor groupContactCursor = null;

        List<ContactItem> items = new ArrayList<>();
        if (!hasContactPermission(ctx)) return items;
        // A failure anywhere in this block, including the first query, ends the scan and returns
        // the items gathered so far. The finally block closes the group cursor in either case.
        try {
            String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
            String CONTACT_NUM = ContactsContract.CommonDataKinds.Phone.NUMBER;

            final String[] RAW_PROJECTION = new String[]{
                    ContactsContract.Data.DISPLAY_NAME, CONTACT_ID
            };
            String DATA_PHONE_ID = CONTACT_ID;

            // The group id is bound through the ? argument and the MIME type constant is written
            // inline. Limiting rows to the group-membership MIME type stops GROUP_ROW_ID, which is
            // a generic data column, from matching rows of other data kinds.
            String SELECTION = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

            groupContactCursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    RAW_PROJECTION,
                SELECTION,
                new String[]{String.valueOf(groupId)},
                null);

            if (groupContactCursor != null && groupContactCursor.moveToFirst()) {
                ContactItem item = null;
                String name = "";
                do {
                    name = groupContactCursor.getString(groupContactCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    long contact_ID = groupContactCursor.getLong(groupContactCursor.getColumnIndex(DATA_PHONE_ID));

                    Cursor phoneCursor = null;
                    // A failure while reading one contact only drops that contact's numbers. The
                    // outer loop then moves on to the next member.
                    try {
                        phoneCursor = ctx.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{CONTACT_NUM}, DATA_PHONE_ID + "=" + contact_ID, null, null);
                        if (phoneCursor.moveToFirst()) {
                            do {
                                int num_col = phoneCursor.getColumnIndex(CONTACT_NUM);
                                String num = phoneCursor.getString(num_col);//得到联系号码
                                item = new ContactItem(name, num);
                                items.add(item);
                            } while (phoneCursor.moveToNext());

                        }
                    } catch (Exception e) {
                        // skip this contact
                    } finally {
                        if (phoneCursor != null) {
                            phoneCursor.close();
                        }
                    }

                } while (groupContactCursor.moveToNext());
            }
        } catch (Exception e) {
            // return what was collected so far
        } finally {
            if (groupContactCursor != null) {
                groupContactCursor.close();
            }
        }
        return items;
    }

    /**
     * Lists every group as a ContactGroup holding its numeric id and its raw, untranslated title.
     * Returns an empty list without permission and a partial list if reading fails.
     */
    public static List getGroups(Context context) {
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        if (!hasContactPermission(context)) return groups;

        Cursor groupsCur = null;
        try {
            groupsCur = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                    null, null, null);
            while (groupsCur.moveToNext()) {
                String groupId = groupsCur.getString(groupsCur.getColumnIndex(ContactsContract.Groups._ID));
                String groupName = groupsCur.getString(groupsCur.getColumnIndex(ContactsContract.Groups.TITLE));

                ContactGroup cg = new ContactGroup();
                // The group _ID is read as a string and parsed to a long to fit ContactGroup's id.
                cg.setId(Long.parseLong(groupId));
                cg.setName(groupName);

                groups.add(cg);
            }
        } catch (Exception ex) {
            // return what was collected so far
        } finally {
            if (groupsCur != null) {
                groupsCur.close();
            }
        }
        return groups;

    }

    /**
     * Resolves a number to a display name. It first queries Phone rows whose NUMBER equals any of
     * five spellings of the input. If no row matches, it asks PhoneLookup's filter URI with the
     * raw number. Returns null for a null number, without permission, when nothing matches, or
     * when an exception is caught here.
     */
    public static String getContactName(Context context, String phone) {
        if (phone == null) return null;
        if (!hasContactPermission(context)) return null;
        Cursor pCur = null;
        String name = null;
        String phoneNumber = null;
        try {
            String[] columns = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            ContentResolver cr = context.getContentResolver();
            Uri phoneDataUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String where = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                    + " or " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                    + " or " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                    + " or " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                    + " or " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
            // Five spellings of the same number, because stored numbers may or may not carry +86
            // and may be grouped with dashes or spaces. Example for "13812345678": itself,
            // "13812345678", "+8613812345678", "+86-138-1234-5678" and "+86 138 1234 5678".
            String[] whereArgs = new String[]{phone, removeCountryCode(phone), addCountryCode(phone),
                    formatPhoneNumber(phone, "-"), formatPhoneNumber(phone, " ")};
            String sortOrder = null;

            pCur = cr.query(phoneDataUri, columns, where, whereArgs, sortOrder);
            if (pCur == null) return null;


            if (pCur.getCount() > 0) {
                // Only the first row is read. When several contacts hold a matching number, the
                // provider's row order decides which name is returned.
                pCur.moveToFirst();
                int name_index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int number_index = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String contactName = pCur.getString(name_index);
                phoneNumber = pCur.getString(number_index);
                // A matching row whose number is null counts as no match, so its name is dropped
                // and nothing is cached.
                if (phoneNumber == null) {
                    contactName = null;
                }

                if (contactName != null) {
                    // The cache key is the number as passed in, not the spelling stored in the
                    // provider.
                    phoneNameCache.put(phone, contactName);
                }
                name = contactName;
            } else {
                //找不到的话，整个号码再找一遍
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone);
                Cursor cursor2 = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                String contactName = null;
                if (cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    int nameFieldColumnIndex = cursor2.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    contactName = cursor2.getString(nameFieldColumnIndex);
                }
                cursor2.close();
                name = contactName;
            }


        } catch (Exception ex) {
            Log.e("base", ex.getMessage());
        } finally {
            if (pCur != null) {
                try {
                    pCur.close();
                } catch (Exception ex) {

                }
            }
        }
        return name;

    }

    /**
     * Strips a leading "+86" and then a leading "12520", each at most once and in that order.
     * Example: "+8612520138001" → "12520138001" → "138001". null is returned as null.
     */
    private static String removeCountryCode(String phone) {
        if (phone == null) return null;
        String rsPhone = phone;
        if (phone.startsWith("+86")) {
            rsPhone = phone.substring(3);
        }
        if (rsPhone.startsWith("12520")) {
            rsPhone = rsPhone.substring(5);
        }

        return rsPhone;
    }

    /**
     * 多个联系人名称相连的时候去除重复的名字
     */
    public static CharSequence joinNames(String scurr, List<String> r, String sign) {

        // Appends to scurr the names from r whose trimmed form is not already an entry of scurr.
        // Names in r are not compared with each other, so a repeat within r is appended twice.
        // Example with sign " ": scurr "Ann" and r ["Bob", "Ann"] give "Ann Bob". A null or empty
        // r returns scurr unchanged.
        if (r == null || r.size() == 0) return scurr;

        //新数组存名字
        List<String> strings = new ArrayList<>();
        String temp;
        for (Iterator<String> iterator = r.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            // Wrapping both strings in sign matches whole entries only, so "Ann" does not count as
            // present inside "Anna".
            if ((sign + scurr + sign).indexOf(sign + temp.trim() + sign) == -1) {
                strings.add(temp);
            }
        }

        // When every name was already present, scurr is returned with no separator added.
        if (strings.size() == 0) return scurr;

        StringBuffer ret = new StringBuffer(scurr).append(sign);
        for (Iterator<String> iterator = strings.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            ret.append(temp.trim() + sign);
        }

        // Each appended name is followed by sign. trim strips only whitespace, so with sign " "
        // the result ends on the last name.
        return ret.toString().trim();
    }

    /**
     * Turns space-separated numbers into a display string. Each number is written as
     * "number(name)" when getContactName finds a name, and as the bare number otherwise. Each
     * number costs a provider lookup.
     */
    public static String formatContactNames(Context context, String phones) {
        if (StringUtils.isEmpty(phones)) return "";
        String[] contacts = phones.split(" ");
        StringBuffer rs = new StringBuffer();


        if (contacts != null && contacts.length > 0) {
            String contact = "";
            String contactName = "";
            int cnt = 0;
            for (String phone : contacts) {
                contactName = ContactUtils.getContactName(context, phone);
                if (StringUtils.isNotEmpty(contactName)) {
                    contact = phone + "(" + contactName + ")";
                } else {
                    contact = phone;
                }

                rs.append(contact);
                rs.append(" ");

                cnt++;
                // Stops after the sixth entry only when more numbers remain, and marks the cut
                // with "......". Example: eight numbers give six entries and then "......", while
                // exactly six give all six with no marker.
                if (cnt > 5 && cnt < contacts.length) {
                    rs.append("......");
                    break;
                }
            }
        }

        // trim drops the space added after the last entry.
        return rs.toString().trim();
    }
}
