/*
 * Keeps three listener lists, for keep-alive triggers, remote config changes and task switches,
 * and sends each notification to its list in registration order. Every register, unregister and
 * notify call locks on the singleton itself, so another thread cannot change a list during a
 * notify loop. The lock is reentrant, so a listener must not register or unregister from inside
 * its own callback.
 */
package com.obdaza.remote;

import android.content.Context;

import java.util.ArrayList;

import jobs.InitializableService;

import control.CommandListener;
import control.KeepAliveListener;
import control.RemoteConfigListener;

import app.remote.LazySingleton;

public class RemoteObserver extends InitializableService implements app.remote.RemoteObserver {
    /**
     * The lists allow duplicates: a listener registered twice is called twice, and each remove
     * drops one copy.
     */
    private ArrayList<KeepAliveListener> aliveListeners = new ArrayList<>();
    private ArrayList<RemoteConfigListener> configListeners = new ArrayList<>();
    private ArrayList<CommandListener> taskSwitchListeners = new ArrayList<>();
    private static LazySingleton<app.remote.RemoteObserver, RemoteObserver> singletonHolder;

    private RemoteObserver() {
    }

    public static RemoteObserver getInstance() {
        if (singletonHolder == null) {
            // The holder is created on first use, and this check is not synchronized.
            singletonHolder = new LazySingleton<>(app.remote.RemoteObserver.class, app.remote.RemoteObserver.RemoteObserverImpl::new, () -> new RemoteObserver());
        }
        return singletonHolder.get();
    }

    @Override
    public void onServiceCreate(Context context) {
    }

    @Override
    public void onServiceDestory() {

    }

    @Override
    public void registerAliveStatusListener(KeepAliveListener listener) {
        synchronized (this) {
            aliveListeners.add(listener);
        }
    }

    public void unRegisterAliveStatusListener(KeepAliveListener listener) {
        synchronized (this) {
            aliveListeners.remove(listener);
        }
    }

    public void notifyAliveTrigger(int type, int value) {
        // Callbacks run while the lock is held, so a slow listener delays every other register and
        // notify call.
        synchronized (this) {
            for (KeepAliveListener listener : aliveListeners) {
                listener.onAliveTrigger(type, value);
            }
        }
    }

    public void registerRemoteConfigListener(RemoteConfigListener listener) {
        synchronized (this) {
            configListeners.add(listener);
        }
    }

    public void unRegisterRemoteConfigListener(RemoteConfigListener listener) {
        synchronized (this) {
            configListeners.remove(listener);
        }
    }

    public void notifyRemoteConfigChange() {
        synchronized (this) {
            for (RemoteConfigListener listener : configListeners) {
                // Config listeners get no payload and only learn that a change happened.
                listener.onConfigChange();
            }
        }
    }

    public void registerTaskSwitchListener(CommandListener listener) {
        synchronized (this) {
            taskSwitchListeners.add(listener);
        }
    }

    public void unRegisterTaskSwitchListener(CommandListener listener) {
        synchronized (this) {
            taskSwitchListeners.remove(listener);
        }
    }

    public void notifyTaskSwitch(int type, int value) {
        synchronized (this) {
            for (CommandListener listener : taskSwitchListeners) {
                // Each task-switch listener receives the type and value through onUidChanged.
                listener.onUidChanged(type, value);
            }
        }
    }
}
