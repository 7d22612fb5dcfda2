package com.brirodor.smslater.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-rule gate between running work and rule changes. Work holds a RuleTicket; a change holds a
 * RuleSwitch. A switch stops new tickets from being counted and bumps the generation, so existing
 * holders can see they are stale. All fields are guarded by the rules map's monitor, which is also
 * the object used for wait and notify.
 */
public final class RuleSwitches {
    private static final Map<String, RuleState> rules = new HashMap<>();

    private RuleSwitches() {
    }

    static Map<String, RuleState> getRules() { return rules; }

    static void release(RuleTicket ticket) { releaseTicket(ticket); }

    public static RuleTicket acquire(String ruleId) {
        if (ruleId == null) {
            throw new IllegalArgumentException("ruleId must not be null");
        }
        synchronized (rules) {
            RuleState state = rules.get(ruleId);
            if (state == null) {
                state = new RuleState(ruleId);
                rules.put(ruleId, state);
            }
            // During a switch a ticket is still returned, but uncounted. isCurrent is then always
            // false for it, and awaitDrained never waits on it.
            if (state.switching) {
                return new RuleTicket(state, state.generation, false);
            }
            state.activeCount++;
            return new RuleTicket(state, state.generation, true);
        }
    }

    public static RuleSwitch beginSwitch(String ruleId) {
        if (ruleId == null) {
            throw new IllegalArgumentException("Missing rule ID");
        }
        synchronized (rules) {
            RuleState state = rules.get(ruleId);
            if (state == null) {
                state = new RuleState(ruleId);
                rules.put(ruleId, state);
            }
            if (state.switching) {
                throw new IllegalStateException("Rule switch already in progress");
            }
            state.switching = true;
            // Raising the generation makes every ticket issued before this point not current, even
            // after the switch closes.
            state.generation++;
            rules.notifyAll();
            return new RuleSwitch(state);
        }
    }

    private static void releaseTicket(RuleTicket ticket) {
        synchronized (rules) {
            // Releasing twice is a no-op, so activeCount is decremented at most once per ticket.
            if (ticket.released) {
                return;
            }
            ticket.released = true;
            RuleState state = ticket.state;
            if (ticket.counted) {
                state.activeCount--;
            }
            rules.notifyAll();
            // The entry is removed only if the map still holds this very state object. A state for
            // the same id may have been removed and recreated since the ticket was issued.
            if (state.activeCount == 0 && !state.switching && rules.get(state.ruleId) == state) {
                rules.remove(state.ruleId);
            }
        }
    }

    public static boolean isActive(String ruleId) {
        synchronized (rules) {
            RuleState state = rules.get(ruleId);
            return state != null && state.activeCount > 0;
        }
    }

    public static boolean isSwitching(String ruleId) {
        synchronized (rules) {
            RuleState state = rules.get(ruleId);
            return state != null && state.switching;
        }
    }

    /**
     * Returns true only when counted tickets are still outstanding. A null or unknown id returns
     * false and changes nothing.
     */
    public static boolean bumpGeneration(String ruleId){
        if (ruleId == null) {
            return false;
        }
        boolean hasActiveTicket = false;
        synchronized (rules) {
            RuleState state = rules.get(ruleId);
            if (state == null) {
                return false;
            }
            state.generation++;
            rules.notifyAll();
            hasActiveTicket = state.activeCount > 0;
        }
        return hasActiveTicket;
    }

    private static final class RuleState {
        private final String ruleId;
        private int activeCount;
        private boolean switching;
        private long generation;

        private RuleState(String ruleId) {
            this.ruleId = ruleId;
        }

        static int getActiveCount(RuleState state) { return state.activeCount; }
        static String getRuleId(RuleState state) { return state.ruleId; }
        static boolean isSwitching(RuleState state) { return state.switching; }
        static long getGeneration(RuleState state) { return state.generation; }
        static void setActiveCount(RuleState state, int activeCount) { state.activeCount = activeCount; }
        static void setSwitching(RuleState state, boolean switching) { state.switching = switching; }
        static void setGeneration(RuleState state, long generation) { state.generation = generation; }
    }

    public static final class RuleTicket implements AutoCloseable {
        private final RuleState state;
        private final long expectedGeneration;
        private final boolean counted;
        private boolean released;

        private RuleTicket(RuleState state, long expectedGeneration, boolean counted) {
            this.state = state;
            this.expectedGeneration = expectedGeneration;
            this.counted = counted;
        }

        static boolean isReleased(RuleTicket ticket) { return ticket.released; }
        static boolean isCounted(RuleTicket ticket) { return ticket.counted; }
        static RuleState getState(RuleTicket ticket) { return ticket.state; }
        static void setReleased(RuleTicket ticket, boolean released) { ticket.released = released; }

        public void awaitNotCurrent(long timeoutMillis) throws InterruptedException {
            // On timeout this returns silently rather than throwing. Callers must check isCurrent
            // themselves.
            long deadline = System.nanoTime() + timeoutMillis * 1000000L;
            synchronized (RuleSwitches.getRules()) {
                while (isCurrent()) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        return;
                    }
                    // wait takes milliseconds and treats 0 as forever, so the remainder is clamped
                    // to at least 1. For example, 400000 ns left gives 0 ms, which becomes 1.
                    RuleSwitches.getRules().wait(Math.max(1L, remaining / 1000000L));
                }
            }
        }

        public boolean isCurrent() {
            synchronized (RuleSwitches.getRules()) {
                return counted
                        && !released
                        && !RuleState.isSwitching(state)
                        && RuleState.getGeneration(state) == expectedGeneration;
            }
        }

        @Override
        public void close() {
            RuleSwitches.release(this);
        }
    }

    public static final class RuleSwitch implements AutoCloseable {
        private final RuleState state;
        private boolean closed;

        private RuleSwitch(RuleState state) {
            this.state = state;
        }

        @Override
        public void close() {
            synchronized (RuleSwitches.getRules()) {
                if (closed) {
                    return;
                }
                closed = true;
                RuleState.setSwitching(state, false);
                // If tickets are still counted, the entry stays; the last releaseTicket removes
                // it.
                if (RuleState.getActiveCount(state) == 0) {
                    RuleSwitches.getRules().remove(RuleState.getRuleId(state));
                }
                RuleSwitches.getRules().notifyAll();
            }
        }

        /**
         * Unlike awaitNotCurrent, running out of time throws IllegalStateException.
         */
        public void awaitDrained(long timeoutMillis) throws InterruptedException {
            long deadline = System.nanoTime() + timeoutMillis * 1000000L;
            synchronized (RuleSwitches.getRules()) {
                while (RuleState.getActiveCount(state) > 0) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new IllegalStateException("Timed out waiting for active submission");
                    }
                    RuleSwitches.getRules().wait(Math.max(1L, remaining / 1000000L));
                }
            }
        }
    }
}
