/*
 * An unbound Service whose start intents carry a ServiceCommand name as their action. For any
 * command except STOP, onStartCommand lazily creates the shared manager and starts it once. It
 * then posts the command on the default bus and routes it to the matching manager call.
 */
package com.lorredex.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

/**
 * Runs the realtime connection: START starts the manager once and connects, KEEP_ALIVE pings,
 * RECONNECT reconnects while the screen is on, RESTART connects anew, STOP shuts it down.
 */
public class PushService extends Service {
    private PushServiceManager manager;

    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, PushService.class).setAction(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as Android delivers on a sticky restart, or an intent with no action
        // counts as START.
        String action = intent == null || intent.getAction() == null ? "START" : intent.getAction();
        // valueOf throws IllegalArgumentException for an action that is not a ServiceCommand name.
        ServiceCommand command = ServiceCommand.valueOf(action);
        if (command == ServiceCommand.STOP) {
            if (manager != null) {
                manager.shutdown();
                manager = null;
            }
            // STOP is never posted on the bus, and returning NOT_STICKY keeps the system from
            // recreating the service.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (manager == null) {
            // A command other than START reaching a fresh service still starts the manager first,
            // then runs that command.
            manager = PushServiceManager.getInstance(getApplicationContext());
            manager.start();
        }
        EventBus.getDefault().post(command);
        switch (command) {
            case KEEP_ALIVE:
                manager.sendKeepAlive();
                break;
            case RECONNECT:
                manager.reconnectIfScreenOn();
                break;
            case RESTART:
                manager.restartConnection();
                break;
            // START, and any command not listed above, simply connects.
            default:
                manager.connect();
        }
        // Sticky: if the process is killed, the system restarts the service with a null intent,
        // which is then treated as START.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
