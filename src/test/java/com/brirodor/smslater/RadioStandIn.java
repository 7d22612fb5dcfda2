package com.brirodor.smslater;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's SmsManager shadow, which keeps only the last text, plus a log of every multipart
 * text in order (the SmsManager instance that sent it and when), the radio's division of a long
 * text (Robolectric has no SMS service for it), and a radio that refuses one number, as a phone
 * without service does.
 */
@Implements(SmsManager.class)
public class RadioStandIn extends ShadowSmsManager {
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<>());
    public static volatile String refused;

    @RealObject
    private SmsManager realManager;

    public static final class Sent {
        public final String to;
        public final List<String> parts;
        public final SmsManager manager;
        public final long at;

        Sent(String to, List<String> parts, SmsManager manager, long at) {
            this.to = to;
            this.parts = parts;
            this.manager = manager;
            this.at = at;
        }

        public String text() {
            return String.join("", parts);
        }
    }

    public static void reset() {
        SENT.clear();
        refused = null;
        synchronized (MANAGERS) {
            MANAGERS.clear();
        }
    }

    /**
     * One SmsManager per subscription for this test, made now: the framework keeps its own in
     * statics made once per sandbox, which may carry a shadow of an earlier test's configuration.
     */
    private static final Map<Integer, SmsManager> MANAGERS = new HashMap<>();

    private static SmsManager manager(int subId) {
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(subId, id -> ReflectionHelpers.callConstructor(SmsManager.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, id)));
        }
    }

    @Implementation
    protected static SmsManager getDefault() {
        return manager(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
    }

    @Implementation
    protected static SmsManager getSmsManagerForSubscriptionId(int subId) {
        return manager(subId);
    }

    /** The radio's division: one text up to 160 characters, else parts of 153. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length() || i == 0; i += text.length() <= 160 ? 160 : 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + (text.length() <= 160 ? 160 : 153))));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        if (destinationAddress != null && destinationAddress.equals(refused)) {
            throw new IllegalStateException("no service");
        }
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        SENT.add(new Sent(destinationAddress, new ArrayList<>(parts), realManager, System.currentTimeMillis()));
    }
}
