package stn.akj.app.sama.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stn.akj.app.sama.ScreenHelper;
import stubserver.Store;

/** The pushes that the server keeps, delivered to the app's messaging service as the host would. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    @After
    public void tearDown() {
        ChatHistoryActivityTest.leaveTheChats();
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Delivers the push to a new instance of the service and returns the notification it posted last. */
    static Notification deliver(Store.Notification push) {
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("server", push.data));
        List<Notification> shown = notifications();
        assertFalse(shown.isEmpty());
        return shown.get(shown.size() - 1);
    }

    /** What tapping the notification opens. */
    static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
