package com.obvavik.jokertingtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts, as Android would, and records local broadcasts.
 */
final class ServiceRunner {

    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
        }
    };

    /**
     * Records every local broadcast with one of these actions.
     */
    ServiceRunner(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives a test, so its receivers are removed at the end of each.
     */
    void close() {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls until done, handing the main looper's messages (the local broadcasts) on each turn.
     */
    static void await(final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service the intent names and waits until it has stopped itself.
     */
    @SuppressWarnings("unchecked")
    static ServiceController<Service> run(final Intent intent) {
        try {
            final Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            final ServiceController<Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            await(() -> shadowOf(controller.get()).isStoppedBySelf());
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Runs every service started so far, and those they start in turn.
     */
    static void runStarted() {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            run(intent);
        }
    }

    Intent last(final String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    boolean got(final String action) {
        return last(action) != null;
    }
}
