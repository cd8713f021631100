/*
 * Runs the presentation service under Robolectric and checks what it makes visible from outside.
 * This covers status and resolution broadcasts to both notes-app packages, its foreground
 * notification and action, the overlay window on an added presentation display, the
 * overlay-permission watch, and the frame protocol of messages through its binder. Each test
 * starts the service with a chosen overlay permission and, optionally, an external display. It
 * then moves the paused main looper forward by set amounts so that delayed and periodic work runs
 * at known times. Broadcasts, notifications and windows are read back from Robolectric's shadows.
 * The frame tests feed a known 4 by 2 frame through shared memory or a file and compare the shown
 * bitmap byte by byte.
 */
package com.cydario.lecturepresentations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.provider.Settings;
import android.system.OsConstants;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresentationServiceTest
{
    /**
     * The STATUS and FLAG extras are read from these broadcasts with -2 as the default. No
     * expected case uses -2, so a missing extra fails the test.
     */
    private static final String STATUS_CHANGED = "com.cydario.lecturepresentations.action.STATUS_CHANGED";
    /**
     * A 4 by 2 ARGB_8888 frame is 8 pixels of 4 bytes each, giving 32 bytes.
     */
    private static final int WIDTH = 4, HEIGHT = 2, FRAME_SIZE = WIDTH * HEIGHT * 4;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by start and used by toggle, bind and the destroy calls, so start must run first in each
     * test.
     */
    private ServiceController<PresentationService> controller;
    /**
     * The id of the added display, kept so that a test can remove the display again.
     */
    private int displayId;


    private void idle(long millis)
    {
        // Advances the looper clock by millis and runs each task that is due by then; 0 runs only
        // what is already due.
        shadowOf(application.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    private PresentationService start(boolean canDrawOverlays, boolean withDisplay)
    {
        // Set before create so that the service's first permission check already sees it.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        controller = Robolectric.buildService(PresentationService.class).create();
        if (withDisplay)
        {
            // The qualifiers size the display at 640 by 480, which the resolution broadcast is
            // expected to report.
            displayId = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
            Display display = application.getSystemService(DisplayManager.class).getDisplay(displayId);
            // DisplayManager lists a display in its presentation category only when the display
            // has FLAG_PRESENTATION.
            shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        }
        // Lets the display callbacks and any work posted at create run before the test reads
        // anything.
        idle(0);
        return controller.get();
    }


    private void toggle()
    {
        // The command is delivered as a start command, the same way the notification action's
        // pending intent carries it; the idle then runs any work it posted.
        controller.withIntent(new Intent(PresentationService.ACTION_TOGGLE_PRESENTATION)).startCommand(0, 1);
        idle(0);
    }


    private List<Intent> broadcasts(String action)
    {
        // Searches every broadcast sent since the test began, in send order, so counts grow across
        // calls.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }


    /** the presentation_layout window on the presentation display, or null */
    private View overlay()
    {
        // Index 1 is the added display, listed after the default one, so only tests started with a
        // display call this method.
        Context context = application.createDisplayContext(application.getSystemService(DisplayManager.class).getDisplays()[1]);
        // The overlay is found by its bitmap view, not by its position among the window manager's
        // views.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view.findViewById(R.id.lecturepresentations_bitmap) != null)
                return view;
        return null;
    }


    /** the service's notification as it stands now, or null */
    private Notification notification()
    {
        // Reads the posted notification by its id. The result is null once the service has
        // cancelled it.
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(2695);
    }


    private String actionTitle()
    {
        // The first action's title tells which step the notification offers. The call fails if no
        // notification is posted.
        return notification().actions[0].title.toString();
    }


    @Test
    public void createAndDestroyBroadcastTheStatusToBothNotesApps()
    {
        start(true, false);
        List<Intent> created = broadcasts(STATUS_CHANGED);
        // One broadcast goes to each notes package, full app then trial, so one status change
        // gives two intents.
        assertEquals(2, created.size());
        assertEquals("com.cydario.lecturenotes", created.get(0).getComponent().getPackageName());
        assertEquals("com.cydario.lecturenotestrial", created.get(1).getComponent().getPackageName());
        assertEquals(0, created.get(0).getIntExtra("STATUS", -2));
        assertEquals(1, created.get(0).getIntExtra("FLAG", -2));

        controller.destroy();
        List<Intent> destroyed = broadcasts(STATUS_CHANGED);
        // Destroy adds one more pair, giving 4. The last one, to the trial package, carries status
        // -1 and no FLAG.
        assertEquals(4, destroyed.size());
        assertEquals(-1, destroyed.get(3).getIntExtra("STATUS", -2));
        assertFalse(destroyed.get(3).hasExtra("FLAG"));
    }


    @Test
    public void aPresentationDisplayIsReportedAndOffersShowUntilItGoes()
    {
        // Only the trial is installed, so the notification's content intent is expected to open
        // it.
        Start.installNotesApp(application, LecturePresentations.COMPONENT_LECTURENOTESTRIAL);
        PresentationService service = start(true, true);
        List<Intent> resolution = broadcasts("com.cydario.lecturepresentations.action.RESOLUTION_CHANGED");
        // The check is at least 2 rather than exactly 2, which allows the display to be reported
        // more than once.
        assertTrue(resolution.size() >= 2);
        assertEquals("com.cydario.lecturenotes", resolution.get(0).getComponent().getPackageName());
        assertEquals("com.cydario.lecturenotestrial", resolution.get(1).getComponent().getPackageName());
        assertEquals(640, resolution.get(1).getIntExtra("PRESENTATION_WIDTH", 0));
        assertEquals(480, resolution.get(1).getIntExtra("PRESENTATION_HEIGHT", 0));

        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification stays ongoing while a display is present, so it cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(application.getString(R.string.notification_secondary_display_detected),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(application.getString(R.string.notification_show_presentation), actionTitle());
        assertEquals(LecturePresentations.COMPONENT_LECTURENOTESTRIAL,
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().flattenToString());
        assertEquals(PresentationService.ACTION_TOGGLE_PRESENTATION,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        // Removing the display ends the foreground state and cancels the notification.
        ShadowDisplayManager.removeDisplay(displayId);
        idle(0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
    }


    @Test
    public void toggleShowsAndRemovesTheOverlay()
    {
        PresentationService service = start(true, true);
        // Each toggle flips the overlay on or off, and flips the action title between hide and
        // show.
        toggle();
        assertNotNull(overlay());
        assertEquals(application.getString(R.string.notification_hide_presentation), actionTitle());
        toggle();
        assertNull(overlay());
        assertEquals(application.getString(R.string.notification_show_presentation), actionTitle());
    }


    @Test
    public void withoutTheOverlayPermissionToggleOpensItsSettingsAndShowsNothing()
    {
        start(false, true);
        assertEquals(application.getString(R.string.notification_grant_access), actionTitle());
        toggle();
        assertNull(overlay());
        // The intent is read from the application's queue because the service, not an activity,
        // started the settings screen.
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The data URI names the app's own package, so the settings open on its entry.
        assertEquals("package:com.cydario.lecturepresentations", settings.getData().toString());
    }


    @Test
    public void withoutADisplayAShowRequestHidesAfterFiveSeconds()
    {
        start(true, false);
        toggle();
        assertEquals(application.getString(R.string.notification_no_secondary_display_detected),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The no-display notice is expected to be gone after 5 seconds.
        idle(5000);
        assertNull(notification());
    }


    @Test
    public void theLogoFileIsShownWhenThereIsNoFrame() throws Exception
    {
        // 3 by 5, so that a swap of width and height would show; the shown bitmap must keep both.
        Bitmap logo = Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888);
        // Written before start, under the name logo in the external files dir, so that it is there
        // when the overlay first shows.
        try (FileOutputStream out = new FileOutputStream(new File(application.getExternalFilesDir(null), "logo")))
        {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(true, true);
        toggle();
        ImageView logoView = overlay().findViewById(R.id.lecturepresentations_logo);
        assertEquals(View.VISIBLE, logoView.getVisibility());
        Bitmap shown = ((BitmapDrawable) logoView.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }


    @Test
    public void losingTheOverlayPermissionWhileShowingHidesAtTheNextCheck()
    {
        start(true, true);
        toggle();
        // The timings expect a check every 20 s while the overlay shows. The check at 20 s still
        // passes, the revocation goes unseen at 39 s, and it is seen at 40 s.
        idle(20000);
        assertNotNull(overlay());
        ShadowSettings.setCanDrawOverlays(false);
        idle(19000);
        assertNotNull(overlay());
        idle(1000);
        assertNull(overlay());
        assertEquals(application.getString(R.string.notification_grant_access), actionTitle());

        // while missing, a grant is seen within 5 s
        ShadowSettings.setCanDrawOverlays(true);
        idle(5000);
        assertEquals(application.getString(R.string.notification_show_presentation), actionTitle());
    }


    @Test
    public void destroyRemovesTheOverlayAndEndsThePermissionWatch()
    {
        start(true, true);
        toggle();
        // Destroys the service while the overlay is showing.
        controller.destroy();
        idle(0);
        assertNull(overlay());
        idle(60000);
        // A zero next-task time means the queue is empty, so no periodic permission check
        // rescheduled itself after destroy.
        assertEquals(Duration.ZERO, shadowOf(application.getMainLooper()).getNextScheduledTaskTime());
    }


    private Messenger bind()
    {
        // Wraps the binder from onBind so that messages reach the service's handler.
        return new Messenger(controller.get().onBind(new Intent()));
    }


    private void send(Messenger messenger, int what, Bundle data) throws Exception
    {
        // No target handler is set here; Messenger.send delivers to the service's handler, and the
        // idle lets that handler run.
        Message message = Message.obtain(null, what);
        if (data != null)
            message.setData(data);
        messenger.send(message);
        idle(0);
    }


    private static Bundle setup(int waitingTime)
    {
        Bundle bundle = new Bundle();
        // The presentation size matches the test frame, 4 by 2, so one frame fills the 32-byte
        // memory exactly.
        bundle.putInt("PRESENTATION_WIDTH", WIDTH);
        bundle.putInt("PRESENTATION_HEIGHT", HEIGHT);
        bundle.putInt("DISPLAYING_WAITING_TIME", waitingTime);
        return bundle;
    }


    private static Bundle memory(String key, Parcelable memory)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, memory);
        return bundle;
    }


    private static byte[] frame()
    {
        byte[] frame = new byte[FRAME_SIZE];
        for (int i = 0; i < FRAME_SIZE; i++)
            frame[i] = (byte) (i % 4 == 3 ? 0xff : 7 * i);
        return frame;
    }


    private static SharedMemory sharedMemoryWithAFrame() throws Exception
    {
        SharedMemory sharedMemory = SharedMemory.create("frames", FRAME_SIZE);
        // The mapped buffer starts at position 0, so put writes the frame from the region's first
        // byte.
        sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, FRAME_SIZE).put(frame());
        return sharedMemory;
    }


    /** the messages of the notes app: setup, bind, one frame, start; the shown frame is checked */
    private void present(Messenger messenger, Bundle binding, int waitingTime) throws Exception
    {
        // No toggle is sent; the messages alone are expected to bring up the overlay.
        send(messenger, 1, setup(waitingTime));
        send(messenger, 2, binding);
        send(messenger, 4, null);
        send(messenger, 5, null);

        ImageView bitmapView = overlay().findViewById(R.id.lecturepresentations_bitmap);
        assertEquals(View.VISIBLE, bitmapView.getVisibility());
        // Copies the shown bitmap's pixels back out to compare them with the frame byte for byte.
        ByteBuffer shown = ByteBuffer.allocate(FRAME_SIZE);
        ((BitmapDrawable) bitmapView.getDrawable()).getBitmap().copyPixelsToBuffer(shown);
        assertArrayEquals(frame(), shown.array());
        List<Intent> status = broadcasts(STATUS_CHANGED);
        // The latest status is expected to be 1 while frames are being presented.
        assertEquals(1, status.get(status.size() - 1).getIntExtra("STATUS", -2));
        assertEquals(application.getString(R.string.notification_title),
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }


    private void assertStoppedWith(int flag)
    {
        List<Intent> status = broadcasts(STATUS_CHANGED);
        assertEquals(0, status.get(status.size() - 1).getIntExtra("STATUS", -2));
        assertEquals(flag, status.get(status.size() - 1).getIntExtra("FLAG", -2));
        // A 1-byte copy would succeed on any bound memory, so its refusal shows that the service
        // released the memory.
        assertFalse(AShMem.copyAShMem2Bitmap(new byte[1], 1));
    }


    @Test
    public void framesInSharedMemoryArePresentedUntilStop() throws Exception
    {
        start(true, true);
        Messenger messenger = bind();
        present(messenger, memory("SHARED_MEMORY", sharedMemoryWithAFrame()), 0);

        // Message 7 is expected to stop the presentation with FLAG_DEEP_SLEEP.
        send(messenger, 7, null);
        assertStoppedWith(PresentationService.FLAG_DEEP_SLEEP);
    }


    @Test
    public void framesBehindAFileDescriptorArePresentedToo() throws Exception
    {
        start(true, true);
        File file = File.createTempFile("frames", null);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(frame());
        }
        // The frame file is opened read-write and bound through the FILE_DESCRIPTOR key instead of
        // SHARED_MEMORY.
        present(bind(), memory("FILE_DESCRIPTOR", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)), 0);
    }


    @Test
    public void noFrameWithinTheWaitingTimeSnoozesOnAWashedOutFrame() throws Exception
    {
        start(true, true);
        present(bind(), memory("SHARED_MEMORY", sharedMemoryWithAFrame()), 2000);

        // 2100 ms passes the 2000 ms waiting time with no new frame.
        idle(2100);
        ImageView snoozeView = overlay().findViewById(R.id.lecturepresentations_snooze);
        assertEquals(View.VISIBLE, snoozeView.getVisibility());
        assertEquals(View.INVISIBLE, overlay().findViewById(R.id.lecturepresentations_bitmap).getVisibility());
        Bitmap snooze = ((BitmapDrawable) snoozeView.getDrawable()).getBitmap();
        // The washed-out frame keeps the presentation width of 4.
        assertEquals(WIDTH, snooze.getWidth());
        assertStoppedWith(PresentationService.FLAG_SNOOZE);

        // Twenty minutes later, the snooze is expected to give way to deep sleep with the overlay
        // gone.
        idle(20 * 60 * 1000);
        assertStoppedWith(PresentationService.FLAG_DEEP_SLEEP);
        assertNull(overlay());
    }


    @Test
    public void aStartWithoutAFrameWaitsTheWholeWaitingTime() throws Exception
    {
        start(true, true);
        Messenger messenger = bind();
        // 3000 ms pass before setup, so the waiting time must count from the start message, not
        // from bind.
        idle(3000);
        send(messenger, 1, setup(2000));
        send(messenger, 5, null);
        // 1900 ms after the start message, still inside the 2000 ms wait, the status stays 1; by
        // 2100 ms it is 0.
        idle(1900);
        List<Intent> status = broadcasts(STATUS_CHANGED);
        assertEquals(1, status.get(status.size() - 1).getIntExtra("STATUS", -2));
        idle(200);
        status = broadcasts(STATUS_CHANGED);
        assertEquals(0, status.get(status.size() - 1).getIntExtra("STATUS", -2));
    }
}
