package com.brirodor.smslater.utils;

import android.content.Context;
import android.util.Log;

import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.Event;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    private static Object lock = new Object();

    public static void initStore(Context ctx) {
    }

    public static void saveTodoEvent(Context ctx, Event event) {
        if (ctx != null) {
            try {
                String value = SettingsStore.getInstance(ctx).getValue("TODO_EVENTS");
                List<Event> todoEvents = new ArrayList<Event>();
                if (value != null) {
                    List<Event> l = Event.toList(value);
                    if (l != null && l.size() > 0) {
                        todoEvents.addAll(l);
                    }
                }
                // contains uses Event equality, so saving the same event twice stores it once.
                if (!todoEvents.contains(event)) {
                    todoEvents.add(event);
                }
                String content = Event.toEventListString(todoEvents);
                SettingsStore.getInstance(ctx).saveValue("TODO_EVENTS", content);
            }
            catch (Exception sqle) {
                Log.e("smslater", "", sqle);
            }
        }
    }
}
