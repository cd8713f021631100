/*
 * Starts PresentationService and, on API 33 and up, makes sure the notification permission has
 * been asked for. It then hands off to the LectureNotes app, trying the full package before the
 * trial package, and finishes once either is started. When neither is installed it shows a
 * non-cancelable dialog whose button finishes the activity. onCreate launches directly when the
 * permission is already granted; otherwise onResume requests it and onRequestPermissionsResult
 * continues. Static helpers choose the color and drawable lookup by API level.
 */
package com.cydario.lecturepresentations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LecturePresentations extends Activity
{
    private static final String    TAG = LecturePresentations.globalTAG;
    private static final boolean log = false;


    /**
     * Echoed back to onRequestPermissionsResult, whose switch matches on it.
     */
    private static final int requestPostNotificationsPermission = 0;
    private static final String[] postNotificationsPermission = new String[]
            {
                    android.Manifest.permission.POST_NOTIFICATIONS
            };

    public static final String appName = "LecturePresentations";
    public static final String globalTAG = "LecturePresentations";

    public static final String seedUUIDString = "91119bf4-354a-092c-45a7-10f3093d7342\nea4c3737-7859-6083-a8f9-5beaadafdfa1\naca13af9-fab7-22c0-b950-072a8feab7ba\n51c831fb-a662-794b-d4cb-7bcaf103ba49";

    /**
     * Flattened "package/class" form, parsed by ComponentName.unflattenFromString.
     */
    public static final String COMPONENT_LECTURENOTES = "com.cydario.lecturenotes/com.cydario.lecturenotes.LectureNotes";
    public static final String COMPONENT_LECTURENOTESTRIAL = "com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.LectureNotes";



    /**
     * Context.getColor exists only from API 23; older levels use the Resources method, which takes
     * no theme.
     */
    public static int getColor(Context context, int id)
    {
        if (23<=Build.VERSION.SDK_INT)
            return context.getColor(id);
        else
            return context.getResources().getColor(id);
    }


    /**
     * Resolves a theme attribute through a one-entry styled-attribute array and reads index 0. The
     * default resource color is returned when the attribute is unset or when the lookup throws.
     */
    public static int getAttributeColor(Context context, int colorAttributeId, int defaultColorId)
    {
        int defaultColor = getColor(context, defaultColorId);
        try
        {
            TypedArray a = context.obtainStyledAttributes(new int [] {colorAttributeId});
            int resultColor = a.getColor(0, defaultColor);
            // The TypedArray is recycled before returning, since only its value is needed.
            a.recycle();
            return resultColor;
        }
        catch (Exception error)
        {
            return defaultColor;
        }
        catch (Error error)
        {
            return defaultColor;
        }
    }


    /**
     * Context.getDrawable exists only from API 21; older levels fall back to Resources.
     */
    public static Drawable getDrawable(Context context, int id)
    {
        if (21<=Build.VERSION.SDK_INT)
            return context.getDrawable(id);
        else
            return context.getResources().getDrawable(id);
    }



    /**
     * The dialog currently up, or null. It stops a second dialog from stacking and stops
     * permission requests while it is showing.
     */
    private AlertDialog alertDialogShown = null;


    /**
     * Each target is started only if resolveActivity finds a default launcher activity for that
     * exact component.
     */
    private void startLectureNotes()
    {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(ComponentName.unflattenFromString(COMPONENT_LECTURENOTES));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(intent);
            }
            catch (Exception error)
            {
                Snack.makeText(LecturePresentations.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
            }
            catch (Error error)
            {
                Snack.makeText(LecturePresentations.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
            }
            // Finishes whether or not startActivity succeeded, so a failed launch leaves only the
            // error snack.
            finish();
        }
        else
        {
            Intent trialIntent = new Intent(Intent.ACTION_MAIN);
            trialIntent.setComponent(ComponentName.unflattenFromString(COMPONENT_LECTURENOTESTRIAL));
            trialIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ResolveInfo trialResolveInfo = packageManager.resolveActivity(trialIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (trialResolveInfo != null)
            {
                trialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(trialIntent);
                }
                catch (Exception error)
                {
                    Snack.makeText(LecturePresentations.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                catch (Error error)
                {
                    Snack.makeText(LecturePresentations.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                finish();
            }
            else
            {
                // onResume can reach this again while the dialog is up; the null check keeps it to
                // one dialog.
                if (alertDialogShown == null)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LecturePresentations.this);
                    alertDialogBuilder.setMessage(R.string.no_lecturenotes_message).setCancelable(false)
                            .setPositiveButton(R.string.no_lecturenotes_done, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Cleared before finishing so the field matches the dismissed
                                    // dialog.
                                    alertDialogShown = null;
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setTitle(R.string.no_lecturenotes_title);
                    alertDialog.setIcon(R.drawable.ic_dialog_info_dark);
                    alertDialogShown = alertDialog;
                    alertDialog.show();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26; the channel is created before the service
        // is started.
        if (26 <= Build.VERSION.SDK_INT)
            PresentationService.createNotificationChannel(LecturePresentations.this);
        // A failure to start the service is ignored, and the launch still proceeds.
        try
        {
            startService(new Intent(LecturePresentations.this, PresentationService.class));
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }


        if (33 <= Build.VERSION.SDK_INT)
        {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(LecturePresentations.this, android.Manifest.permission.POST_NOTIFICATIONS))
            {
                // Leaves the launch to onResume, which requests the permission first.
                return;
            }
        }

        startLectureNotes();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Dismissed on pause and cleared, so the next onResume can show the dialog again or ask
        // for the permission.
        if (alertDialogShown != null)
        {
            alertDialogShown.dismiss();
            alertDialogShown = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // The check repeats on every resume, because the permission state can change while the
        // activity is away.
        if (33 <= Build.VERSION.SDK_INT)
        {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(LecturePresentations.this,
                            android.Manifest.permission.POST_NOTIFICATIONS))
            {
                // No request is made while the missing-app dialog is up. The return keeps the
                // launch waiting for onRequestPermissionsResult.
                if (alertDialogShown == null)
                    ActivityCompat.requestPermissions(LecturePresentations.this,
                            postNotificationsPermission, requestPostNotificationsPermission);
                return;
            }
        }

        startLectureNotes();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case requestPostNotificationsPermission:
            {
                // continues regardless of whether the permission was granted
                startLectureNotes();

                return;
            }
        }
    }
}
