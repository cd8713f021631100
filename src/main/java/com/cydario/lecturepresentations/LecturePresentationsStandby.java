/*
 * Starts PresentationService without setting any content, ignores any failure to start it, and
 * finishes at once.
 */
package com.cydario.lecturepresentations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LecturePresentationsStandby extends Activity
{
    private static final String    TAG = LecturePresentations.globalTAG;
    private static final boolean log = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            startService(new Intent(LecturePresentationsStandby.this, PresentationService.class));
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }

        finish();
    }
}
