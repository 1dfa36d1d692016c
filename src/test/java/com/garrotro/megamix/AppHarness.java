package com.garrotro.megamix;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for the tests: Robolectric records the services that the app
 * binds and starts, and this hands each bind and started intent to a real instance of that service.
 */
final class AppHarness {
    static final Class<?>[] SCREENS = {Audio233204.class, Audio233259.class, Audio233268.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHarness() {
        bind(AudioService.class);
    }

    /** Creates the service and answers every bindService of it with its own binder. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        T service = (T) service(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs every started intent through its service, IntentServices on their own worker threads. */
    void run() {
        idleMain();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            idleMain();
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> A start(Class<?> screen) {
        A activity = Robolectric.buildActivity((Class<A>) screen).setup().get();
        run();
        return activity;
    }

    /** The titles of the rows the screen's list shows, one a line. */
    static String rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++)
            text.append(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
        return text.toString();
    }

    /** Long-presses row of the screen's list and picks the context-menu entry with this title. */
    static void contextMenu(Activity activity, int row, String entry) {
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                idleMain();
                return;
            }
        throw new AssertionError("no " + entry + " in the context menu");
    }

    /**
     * Lets showDialog, dismissDialog and removeDialog run as on a device, so that the screen's saved
     * state carries its managed dialogs through a recreation (Robolectric's ShadowActivity keeps them
     * in a map of its own). src/test/resources/robolectric.properties sets it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DialogCalls.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogCalls {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }
}
