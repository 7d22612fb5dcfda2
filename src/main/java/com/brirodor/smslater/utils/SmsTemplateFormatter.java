/*
 * Builds outgoing text from a CustomTemplateRule by replacing every occurrence of each placeholder
 * in a fixed order: {SMSContent}, {contactName}, {phoneNumber}, then {recvDateTime}.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.base.utils.ContactUtils;
import com.brirodor.smslater.domain.CustomTemplateRule;
import com.brirodor.smslater.domain.ISMS;

public final class SmsTemplateFormatter {
    /**
     * 格式化短信模板内容
     * @param context
     * @param sms
     * @param template
     * @return
     */
    public static String formatTemplate(Context context, ISMS sms, CustomTemplateRule template) {
        StringBuffer original = new StringBuffer(template.getTemplate());

        String pattern;
        String newFwdContent;

        //content
        pattern = "{SMSContent}";
        // The body goes in first, so placeholders inside the body are replaced by later steps too;
        // a body "from {phoneNumber}" ends up holding the sender number.
        newFwdContent = original.toString().replace(pattern, sms.getBody());

        //from name
        pattern = "{contactName}";

        String fwdContent3 = new String(newFwdContent);

        // The contact lookup runs only when {contactName} is still present, sparing a ContactUtils
        // query for templates without it.
        if (newFwdContent.indexOf(pattern) != -1) {
            String contactName = ContactUtils.getContactName(context ,sms.getFromAddress());
            // A sender who is no contact (no name found) is shown by number.
            fwdContent3 = newFwdContent.replace(pattern, contactName != null ? contactName : sms.getFromAddress());
        }

        //from number
        pattern = "{phoneNumber}";

        String fwdContent4 = new String(fwdContent3);

        if (fwdContent3.indexOf(pattern) != -1) {
            fwdContent4 = fwdContent3.replace(pattern, sms.getFromAddress());
        }

        //recv date time
        pattern = "{recvDateTime}";

        String fwdContent5 = new String(fwdContent4);

        if (fwdContent4.indexOf(pattern) != -1) {
            // The received time comes from the message's occurTime, rendered by
            // TimeUtils.formatDateTime.
            fwdContent5 = fwdContent4.replace(pattern, TimeUtils.formatDateTime(sms.getOccurTime()));
        }

        return fwdContent5;
    }
}
