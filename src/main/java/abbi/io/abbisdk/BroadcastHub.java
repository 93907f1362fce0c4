/*
 * Routes in-process broadcasts through the app's LocalBroadcastManager, using two maps keyed by
 * strings: listener key (the listener's toString()) to its ReceiverEntry list, and action to the
 * listener keys registered for it. register creates one BroadcastReceiver per call, registers it
 * for each action and records it in both maps. broadcast sends only when some key is recorded for
 * the action, and unregister drops every entry for a key together with its receivers. Listeners
 * are held weakly, so a collected listener is pruned the next time its receiver fires.
 */
package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *     Provides a single pair of sender/receiver for all in-memory broadcasts.
 * </p>
 */
@SuppressWarnings({"unchecked", "WeakerAccess"})
public class BroadcastHub {
    private static final BroadcastHub instance = new BroadcastHub();

    // Listener key to a List of ReceiverEntry. Two listeners whose toString() values are equal
    // share one list and are unregistered together.
    private final Map listenersByKey = new HashMap();
    // Action to a List of listener keys, with no duplicates. broadcast() reads it only to decide
    // whether to send at all.
    private final Map keysByAction = new HashMap();

    private BroadcastHub() {
    }

    public static BroadcastHub getInstance() {
        return instance;
    }

    // The returned receiver is bound to a key, not to an entry. On each intent it walks the key's
    // entry list and delivers to the first entry whose listener is still reachable, then stops.
    // Any cleared entries it passes before that are removed from both maps.
    private BroadcastReceiver createReceiver(final String key) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                List listeners = (List) listenersByKey.get(key);
                if (listeners != null && !listeners.isEmpty()) {
                    for (int i = 0; i < listeners.size(); i++) {
                        ReceiverEntry entry = (ReceiverEntry) listeners.get(i);
                        if (entry.listener.get() != null) {
                            ((BroadcastListener) entry.listener.get()).onBroadcastEvent(action, intent.getExtras());
                            return;
                        } else {
                            SdkLogger.logInfo("onReceive() weak refrence %s was removed.", key);
                            ((List) listenersByKey.get(key)).remove(i);
                            ((List) keysByAction.get(action)).remove(key);
                        }
                    }
                }
            }
        };
    }

    private LocalBroadcastManager getBroadcastManager() {
        // AbbiCore's application must be set before the first register, unregister or broadcast.
        return LocalBroadcastManager.getInstance(AbbiCore.getApplication());
    }

    // Does nothing when the key has no entries. The key is removed from listenersByKey before its
    // receivers are unregistered, so a second call for the same listener returns early.
    public void unregister(BroadcastListener listener) {
        String key = listener.toString();
        List receivers = (List) listenersByKey.get(key);

        if (receivers == null || receivers.isEmpty())
            return;

        listenersByKey.remove(key);
        for (ReceiverEntry entry : (List<ReceiverEntry>) receivers) {
            getBroadcastManager().unregisterReceiver(entry.receiver);
            for (String action : entry.actions) {
                ((List) keysByAction.get(action)).remove(key);
            }
        }
    }

    // Each call adds a new entry and receiver, even for a listener that is already registered. For
    // example, register(L, "a") twice gives two receivers on "a", and each one delivers to L's
    // first entry, so L hears one broadcast twice.
    public void register(BroadcastListener listener, String... actions) {
        String key = listener.toString();
        List existing = (List) listenersByKey.get(key);
        if (existing == null) {
            existing = new ArrayList();
            listenersByKey.put(key, existing);
        }

        ReceiverEntry value = new ReceiverEntry(actions, listener, createReceiver(key));
        existing.add(value);

        for (String action : actions) {
            List receivers = (List) keysByAction.get(action);
            if (receivers == null) {
                receivers = new ArrayList();
                keysByAction.put(action, receivers);
            }
            // Keeps the key list free of duplicates while still registering a fresh receiver for
            // every action.
            if (!receivers.contains(key)) {
                receivers.add(key);
            }
            IntentFilter filter = new IntentFilter(action);
            getBroadcastManager().registerReceiver(value.receiver, filter);
        }

    }

    // Returns silently when no key is recorded for the action. Extras are added only for a
    // non-null value, and a false return from sendBroadcast (no receiver matched) is logged as an
    // error.
    public void broadcast(@NonNull String action, @Nullable Bundle value) {
        List keys = (List) keysByAction.get(action);
        if (keys != null && !keys.isEmpty()) {
            Intent intent = new Intent(action);
            if (value != null)
                intent.putExtras(value);

            if (!getBroadcastManager().sendBroadcast(intent)) {
                SdkLogger.logError("sending broadcast failed! key: %s. value: %s", action, value == null ? "null" : value);
            }
        }
    }

    public interface BroadcastListener {
        void onBroadcastEvent(String key, Bundle value);
    }

    // Pairs a receiver with the actions it was registered for, which unregister uses to clean
    // keysByAction. The listener is held through a WeakReference so the hub does not keep it
    // alive.
    static class ReceiverEntry {
        private final BroadcastReceiver receiver;
        private final String[] actions;
        private final WeakReference listener;

        public ReceiverEntry(String[] actions, BroadcastListener listener, BroadcastReceiver receiver) {
            this.actions = actions;
            this.listener = new WeakReference(listener);
            this.receiver = receiver;
        }
    }
}
