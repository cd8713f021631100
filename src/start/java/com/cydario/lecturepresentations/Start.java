/*
 * Runs the app's launcher activity once under Robolectric and prints what happens: the notes app
 * it installed, the permission it was asked for, the started service, each hand-off to another
 * activity, any showing dialog, and whether the activity finished. main runs the single test
 * method through JUnitCore and turns its result into the exit code. The notes-app install helper
 * is also called by the tests, which need the same resolvable launcher entry.
 */
package com.cydario.lecturepresentations;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric, its host here, the way the home screen does, and
 * prints what the app did. The host's part is played here: the notes app named by -Dnotes (none,
 * full or trial) is installed, and a permission request is answered as a user who allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        // JUnitCore runs the class as a test so that the Robolectric runner sets up the Android
        // environment first; calling launch() directly from main would have no such environment.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println("The start failed: " + failure.getTrace());
        // The exit status is 0 only when the test passed, and 1 otherwise, including after a
        // failed assertion or an exception inside launch.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }


    /** makes the notes app's launcher activity resolvable, as if that app were installed */
    static void installNotesApp(Application application, String component)
    {
        // The component string has the form package/class, as flattenToString gives it;
        // unflattenFromString returns null for a string without a slash.
        ComponentName componentName = ComponentName.unflattenFromString(component);
        // The filter matches an intent of action MAIN with category LAUNCHER, as a launcher query
        // asks. It also carries DEFAULT, which the platform requires of a filter before an
        // implicit startActivity can resolve to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(componentName);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(componentName, filter);
    }


    @Test
    public void launch()
    {
        Application application = RuntimeEnvironment.getApplication();
        // -Dnotes defaults to none. Any value other than none or trial installs the full app,
        // because only trial is tested for.
        String notes = System.getProperty("notes", "none");
        if (!notes.equals("none"))
        {
            String component = notes.equals("trial") ? LecturePresentations.COMPONENT_LECTURENOTESTRIAL : LecturePresentations.COMPONENT_LECTURENOTES;
            installNotesApp(application, component);
            System.out.println("Installed notes app: " + component);
        }

        System.out.println("Launching LecturePresentations");
        // setup() drives create, start, postCreate, resume and visible in one go. This differs
        // from the tests' launch helper, which stops after create when the activity finishes
        // there.
        ActivityController<LecturePresentations> controller = Robolectric.buildActivity(LecturePresentations.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowActivity activity = shadowOf(controller.get());

        // The shadow keeps only the last request, and it is null when no permission was requested.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (request != null)
        {
            System.out.println("Asked for: " + String.join(", ", request.requestedPermissions) + " (allowed)");
            // Granting through the application's shadow before the callback makes later permission
            // checks agree with the granted result passed in.
            shadowOf(application).grantPermissions(request.requestedPermissions);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // Runs the work that the callbacks above posted to the main looper, so the started
        // services and activities read below are complete.
        shadowOf(application.getMainLooper()).idle();

        // Only the first started service is read, so a second one would go unprinted.
        Intent service = shadowOf(application).getNextStartedService();
        System.out.println("Started service: " + (service != null ? service.getComponent().flattenToShortString() : "none"));
        // Draining the queue prints each hand-off in order. Intents without a component, such as
        // the permission request, are skipped.
        for (Intent started; (started = activity.getNextStartedActivity()) != null; )
            if (started.getComponent() != null)
                System.out.println("Handed off to: " + started.getComponent().flattenToShortString()
                        + ((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " in a new task" : ""));

        // getLatestDialog returns the last dialog created even if it was dismissed, hence the
        // isShowing check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("        " + shadowOf(dialog).getMessage());
        }
        System.out.println("Activity finished: " + controller.get().isFinishing());
    }
}
