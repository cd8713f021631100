/*
 * Checks how Snack decides which toast to show, replace or suppress, using Robolectric's toast
 * records. The tests set the rules by type. While a Standard toast shows, Info and Custom toasts
 * are not shown. A shown Custom toast, or one that has been up for a while, is replaced. An Error
 * is marked with a prefix that a repeat of the same text keeps. Cancel matches the shown toast
 * only by its string id or its type. Snack keeps its shown-state statically, so every test first
 * cancels each type.
 */
package com.cydario.lecturepresentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SnackTest
{
    /**
     * Two distinct string ids, used only as texts, so that one can act as "the other text".
     */
    private static final int SHOW = R.string.notification_show_presentation, HIDE = R.string.notification_hide_presentation;

    private final Application application = RuntimeEnvironment.getApplication();


    /** the shown-state is static, so each test starts from none */
    @Before
    public void forgetTheShownToast()
    {
        for (Snack.Type type : Snack.Type.values())
            Snack.cancel(type);
    }


    /**
     * Returns the latest recorded toast, which is the previous one when Snack suppressed this
     * show.
     */
    private static Toast show(Snack snack)
    {
        snack.show();
        return ShadowToast.getLatestToast();
    }


    @Test
    public void infoAndCustomGiveWayWhileAToastShows()
    {
        Toast standard = show(Snack.makeText(application, SHOW));
        show(Snack.makeText(application, "info", Snack.Type.Info));
        show(Snack.makeText(application, "custom", Snack.Type.Custom));
        // Only the Standard toast was shown; the other two were suppressed.
        assertEquals(1, ShadowToast.shownToastCount());

        Snack.cancel(Snack.Type.Standard);
        assertTrue(shadowOf(standard).isCancelled());
        Toast info = show(Snack.makeText(application, "info", Snack.Type.Info));
        show(Snack.makeText(application, "custom", Snack.Type.Custom));
        // With the Standard toast cancelled, Info shows, but Custom still gives way to it.
        assertEquals(2, ShadowToast.shownToastCount());

        show(Snack.makeText(application, HIDE));
        assertTrue(shadowOf(info).isCancelled());
        assertEquals(application.getString(HIDE), ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void aShownCustomOrAnExpiredToastIsAlwaysReplaced()
    {
        Toast custom = show(Snack.makeText(application, "custom", Snack.Type.Custom));
        Toast info = show(Snack.makeText(application, "info", Snack.Type.Info));
        assertTrue(shadowOf(custom).isCancelled());

        // After 300 ms the shown toast is expected to be replaced whatever its type. So at the end
        // even an Info replaces a Standard, which it could not do in the first test.
        shadowOf(application.getMainLooper()).idleFor(Duration.ofMillis(300));
        Toast standard = show(Snack.makeText(application, SHOW));
        assertTrue(shadowOf(info).isCancelled());
        shadowOf(application.getMainLooper()).idleFor(Duration.ofMillis(300));
        show(Snack.makeText(application, "info", Snack.Type.Info));
        assertTrue(shadowOf(standard).isCancelled());
        // Four toasts were shown: custom, info, standard, info.
        assertEquals(4, ShadowToast.shownToastCount());
    }


    @Test
    public void anErrorIsMarkedAndARepeatOfItsTextKeepsTheMark()
    {
        String text = application.getString(SHOW);
        Toast error = show(Snack.makeText(application, SHOW, Snack.Type.Error));
        // The error text is shown with a fixed prefix in front of it.
        assertEquals("\u2757\u00a0" + text, ShadowToast.getTextOfLatestToast());

        // A Standard show of the same string id replaces the error and keeps the mark.
        Toast repeat = show(Snack.makeText(application, SHOW));
        assertTrue(shadowOf(error).isCancelled());
        assertEquals("\u2757\u00a0" + text, ShadowToast.getTextOfLatestToast());

        // another text stands beside the shown toast, unless it names that toast's text to hide
        Toast other = show(Snack.makeText(application, HIDE));
        assertFalse(shadowOf(repeat).isCancelled());
        show(Snack.makeText(application, SHOW, HIDE));
        assertTrue(shadowOf(other).isCancelled());
    }


    @Test
    public void cancelMatchesOnlyTheShownToastsIdOrType()
    {
        Toast toast = show(Snack.makeText(application, SHOW, Snack.Type.Error));
        // Neither another string id nor the Standard type matches an Error toast that shows SHOW.
        Snack.cancel(HIDE);
        Snack.cancel(Snack.Type.Standard);
        assertFalse(shadowOf(toast).isCancelled());
        Snack.cancel(SHOW);
        assertTrue(shadowOf(toast).isCancelled());
    }
}
