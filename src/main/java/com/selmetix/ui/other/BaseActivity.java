package com.selmetix.ui.other;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.data.ActivityEventEntity;
import com.selmetix.ui.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. Each screen is on the EventBus from onCreate to onDestroy, so device
 * replies posted while it exists reach its @Subscribe methods; subclasses only unregister.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses may register again themselves, so the check keeps EventBus from throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // This goes through the overridable method, so subclasses that manage their own
        // registration decide what happens.
        eventBusUnregister();
        super.onDestroy();
    }

    /**
     * Leaves the EventBus. Safe when already unregistered; subclasses that manage their own
     * registration override it.
     */
    public void eventBusUnregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Tells the user the device link was lost. Test screens override it with their own dialog.
     */
    public void showDisconnetView() {
        // This is the default for screens with no dialog of their own: a long toast, after which
        // the screen stays open.
        Toast.makeText(this, R.string.screens_device_disconnected, Toast.LENGTH_LONG).show();
    }

    /**
     * EventBus only registers classes with at least one @Subscribe method; this one lets every
     * subclass register. It only logs the app-level event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseActivityEvent(ActivityEventEntity event) {
        // Logs which screen got the event, by class name, with the event's name.
        Log.d("BaseActivity", getClass().getSimpleName() + " event: " + event.getEventName());
    }
}
