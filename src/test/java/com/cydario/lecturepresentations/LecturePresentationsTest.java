/*
 * Drives the launcher activity, a subclass of it whose hand-off throws, and the standby activity
 * through Robolectric, then checks their outcomes. These are which notes app receives the hand-off
 * and how, the POST_NOTIFICATIONS request path, the dialog shown when no notes app is installed,
 * and the service start that each launch makes. Notes apps are installed through Start's helper so
 * their launcher entries resolve. Started activities, services and dialogs are read from
 * Robolectric's records, which are reset for each test; the helpers consume those queues, so each
 * read sees only what is new.
 */
package com.cydario.lecturepresentations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LecturePresentationsTest
{
    private final Application application = RuntimeEnvironment.getApplication();


    private void installNotesApp(String component)
    {
        Start.installNotesApp(application, component);
    }


    /** as the system does: an activity that finishes in onCreate is not resumed */
    private <T extends Activity> ActivityController<T> launch(Class<T> activityClass, boolean notificationsAllowed)
    {
        // The grant must come before create because launch checks the permission. The test
        // launched without it expects a POST_NOTIFICATIONS request instead.
        if (notificationsAllowed)
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        return controller;
    }


    private void assertStartedService()
    {
        // Consumes the next started service. With none, getComponent on null fails the test.
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(PresentationService.class.getName(), service.getComponent().getClassName());
    }


    /** the next started activity with a component, skipping the permission request */
    private static Intent nextHandOff(Activity activity)
    {
        // Each call consumes entries, so once the hand-off has been taken, a second call returns
        // null if nothing else was started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null)
                return intent;
        return null;
    }


    @Test
    public void handsOffToTheFullNotesAppInANewTask()
    {
        // Both apps are installed, the trial first, and the full app is still expected.
        installNotesApp(LecturePresentations.COMPONENT_LECTURENOTESTRIAL);
        installNotesApp(LecturePresentations.COMPONENT_LECTURENOTES);
        LecturePresentations activity = launch(LecturePresentations.class, true).get();

        // The notification channel must exist once the activity has run.
        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel("com.cydario.lecturepresentations.CHANNEL"));
        assertStartedService();
        Intent handOff = nextHandOff(activity);
        assertEquals(LecturePresentations.COMPONENT_LECTURENOTES, handOff.getComponent().flattenToString());
        // The hand-off leaves in its own task, because it is started from an activity that then
        // finishes.
        assertTrue((handOff.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(nextHandOff(activity));
        assertTrue(activity.isFinishing());
    }


    @Test
    public void handsOffToTheTrialWhenOnlyItIsInstalled()
    {
        installNotesApp(LecturePresentations.COMPONENT_LECTURENOTESTRIAL);
        LecturePresentations activity = launch(LecturePresentations.class, true).get();

        assertEquals(LecturePresentations.COMPONENT_LECTURENOTESTRIAL, nextHandOff(activity).getComponent().flattenToString());
        assertTrue(activity.isFinishing());
    }


    /** a launcher whose start of the notes app fails */
    public static class FailingLecturePresentations extends LecturePresentations
    {
        /**
         * Overriding only the one-argument startActivity makes the hand-off throw. The permission
         * request, which the platform sends through startActivityForResult, is untouched.
         */
        @Override
        public void startActivity(Intent intent)
        {
            throw new SecurityException();
        }
    }


    @Test
    public void aFailedHandOffShowsTheErrorSnackAndFinishes()
    {
        installNotesApp(LecturePresentations.COMPONENT_LECTURENOTES);
        Activity activity = launch(FailingLecturePresentations.class, true).get();

        // endsWith is used rather than equals because a Snack can put a prefix before its text.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(application.getString(R.string.general_cannot_start_activity_toast)));
        assertTrue(activity.isFinishing());
    }


    private static AlertDialog shownDialog()
    {
        // Fails if more than one dialog is showing at once, and returns null when none is.
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
            {
                assertNull("two dialogs at once", shown);
                shown = (AlertDialog) dialog;
            }
        return shown;
    }


    @Test
    public void withoutANotesAppTheDialogShowsOnceUntilDone()
    {
        ActivityController<LecturePresentations> controller = launch(LecturePresentations.class, true);
        AlertDialog dialog = shownDialog();

        assertEquals(application.getText(R.string.no_lecturenotes_title), shadowOf(dialog).getTitle());
        assertEquals(application.getText(R.string.no_lecturenotes_message), shadowOf(dialog).getMessage());
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it; only the
        // button ends it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(application.getText(R.string.no_lecturenotes_done), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Pausing dismisses the dialog, and resuming builds a fresh one instead of reshowing the
        // old instance.
        controller.pause();
        assertNull(shownDialog());
        controller.resume();
        AlertDialog again = shownDialog();
        assertNotSame(dialog, again);

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper is idled
        // before the outcome is checked.
        shadowOf(application.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertFalse(again.isShowing());
    }


    @Test
    public void withoutTheNotificationPermissionTheHandOffWaitsForItsResult()
    {
        installNotesApp(LecturePresentations.COMPONENT_LECTURENOTES);
        LecturePresentations activity = launch(LecturePresentations.class, false).get();

        assertStartedService();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission, POST_NOTIFICATIONS, is requested.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(nextHandOff(activity));
        assertFalse(activity.isFinishing());

        // A denial still leads to the hand-off, which shows that the activity waits for the answer
        // but not for a grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(LecturePresentations.COMPONENT_LECTURENOTES, nextHandOff(activity).getComponent().flattenToString());
        assertTrue(activity.isFinishing());
    }


    @Test
    public void standbyStartsTheServiceAndFinishes()
    {
        // The standby activity is launched without the grant, yet it still finishes with no
        // hand-off.
        Activity activity = launch(LecturePresentationsStandby.class, false).get();

        assertStartedService();
        assertNull(nextHandOff(activity));
        assertTrue(activity.isFinishing());
    }
}
