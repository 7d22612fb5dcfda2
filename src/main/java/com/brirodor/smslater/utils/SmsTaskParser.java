/*
 * Turns a text block into pending SmsTask objects, one per line shaped
 * phone@@@content@@@yyyyMMddHHmmss. Blank lines, lines with the wrong field count and unparseable
 * times are skipped, so the list may be empty but is never null.
 */
package com.brirodor.smslater.utils;

import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmsTaskParser {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public static List<SmsTask> parseTasks(String blockText) {
        List<SmsTask> tasks = new ArrayList<>();
        if (blockText == null || blockText.trim().isEmpty()) {
            return tasks;
        }

        // Splitting on \n alone leaves a \r on CRLF lines, which trimming each field removes.
        String[] lines = blockText.split("\n");
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so a line with an empty part still counts as three parts.
            String[] parts = line.split("@@@", -1);
            if (parts.length != 3) {
                continue;
            }

            try {
                String phone = parts[0].trim();
                String content = parts[1].trim();
                String executeAtStr = parts[2].trim();
                // Parsed in the device's default time zone; a bad time throws ParseException,
                // which is logged and drops the line.
                long executeAtMillis = timeFormat.parse(executeAtStr).getTime();

                SmsTask task = new SmsTask();
                task.setTaskId(makeTaskId(phone, content, executeAtMillis));
                task.setPhone(phone);
                task.setContent(content);
                task.setExecuteAtMillis(executeAtMillis);
                task.setStatus(SmsTaskStatus.PENDING);
                tasks.add(task);
            } catch (ParseException e) {
                AppLog.logErrorLocal("", e);
            }
        }

        return tasks;
    }

    private static long makeTaskId(String phone, String content, long executeAtMillis) {
        String raw = phone + "|" + content + "|" + executeAtMillis;
        // The mask makes the signed hash an unsigned 32-bit value, e.g. -1 becomes 4294967295;
        // identical phone, content and time give the same id.
        return raw.hashCode() & 0xFFFFFFFFL;
    }
}
