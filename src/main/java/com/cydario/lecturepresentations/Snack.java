/*
 * Builds Android toasts with a type and duration. Through static state describing the last toast
 * shown, it decides whether a new toast replaces, merges with, or yields to the one on screen. The
 * constructor prepares the toast: Info and Custom get a styled TextView, and Error gets a marker
 * and is logged with a stack trace. All makeText overloads lead into that constructor. show()
 * compares the new toast with the recorded one and updates the record, and cancel() clears the
 * record when it matches an id or type. The constructor, show, setGravity and cancel swallow any
 * exception or error.
 */
package com.cydario.lecturepresentations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DrawableMarginSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * snack class which extends toast functionality some more
 */

public class Snack
{
    private static final String TAG = LecturePresentations.globalTAG;
    private static final boolean log = false;
    private static final boolean logError = true;


    /**
     * Standard and Error toasts can merge with or replace each other. Info and Custom are dropped
     * while a Standard or Error toast is live.
     */
    public enum Type
    {
        Standard,
        Error,
        Info,
        Custom
    }

    public enum Duration
    {
        Long,
        Short
    }


    /**
     * Milliseconds after show() during which a toast counts as live even if its view is not shown.
     */
    private static final long maxWaitingTime = 300;


    /**
     * hideTextString holds the text of an earlier toast that this one removes when shown.
     * textString is the plain form used for comparisons.
     */
    private Toast    toast = null;
    private int              resId = 0;
    private CharSequence      text = null;
    private String            textString = null;
    private String            hideTextString = null;

    private Type              type = Type.Standard;


    /**
     * Shared by all instances, these record the last toast passed to show(). Only show() sets
     * them, and cancel() resets them.
     */
    private static volatile Toast      toastShown = null;
    private static volatile int     resIdShown = 0;
    private static volatile CharSequence     textShown = null;
    private static volatile String           textStringShown = null;

    private static volatile Type     typeShown = Type.Standard;

    /**
     * Uptime in ms of the last recorded show; 0 means nothing is recorded.
     */
    private static volatile long    toastShownTimeStamp = 0;


    /**
     * Stored as resId for toasts built from plain text, so cancel(ID_NULL) matches any of them.
     */
    public static final int             ID_NULL = 0;


    @SuppressWarnings("StringEquality")
    private Snack(Context context, int id, CharSequence text, CharSequence hideText, Type type, Duration duration)
    {
        try
        {
            // The toast is created first so the Error case can reset its text and the Info and
            // Custom cases can replace its view.
            toast = Toast.makeText(context, text, duration == Duration.Short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

            resId = id;
            this.text = text;
            textString = text.toString();
            hideTextString = hideText!=null ? hideText.toString() : null;
            this.type = type;

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            switch (type)
            {
                case Custom:
                case Info:
                {
                    // Info always gets its own view; Custom gets one only from API 30, and below
                    // that keeps the platform toast view.
                    if (type==Type.Info || 30<=Build.VERSION.SDK_INT)
                    {
                        TextView customTextView = new TextView(context);
                        //noinspection ResourceType
                        customTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                        customTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        customTextView.setGravity(Gravity.CENTER_VERTICAL);
                        int sidePadding, topBottomPadding;
                        if (type==Type.Info)
                        {
                            // Padding is in dp scaled by density. At density 2.0, Info gets 32 px
                            // sides and 16 px top/bottom, and Custom gets 48 px and 32 px.
                            sidePadding = (int) (16f * metrics.density);
                            topBottomPadding = (int) (8f * metrics.density);
                        }
                        else
                        {
                            sidePadding = (int) (24f * metrics.density);
                            topBottomPadding = (int) (16f * metrics.density);
                        }
                        customTextView.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
                        customTextView.setTextColor(LecturePresentations.getColor(context, R.color.white));
                        if (type==Type.Info)
                            customTextView.setBackgroundColor(LecturePresentations.getColor(context, R.color.theme_info_toast_background));
                        else
                            customTextView.setBackgroundResource(R.drawable.toast);
                        customTextView.setText(text);

                        toast.setView(customTextView);
                    }
                }
                break;

                case Error:
                {
                    if (30<=Build.VERSION.SDK_INT)
                    {
                        // From API 30 the error marker is a prefixed glyph joined to the text by a
                        // non-breaking space, not a drawn icon.
                        this.text = TextUtils.concat("\u2757\u00a0", text);
                    }
                    else
                    {
                        final Drawable errorDrawable = LecturePresentations.getDrawable(context, R.drawable.ic_menu_error_active);
                        final int errorDrawableWidth = errorDrawable.getIntrinsicWidth();
                        final int errorDrawableHeight = errorDrawable.getIntrinsicHeight();
                        // Vertical offsets for the icon: up 2 dp for a single line, down 4 dp when
                        // the first line wraps on. At density 2.0 that is −4 px or +8 px from the
                        // line top.
                        final int errorDrawableRiseBack = (int)(2f * metrics.density);
                        final int errorDrawableRiseForward = (int)(4f * metrics.density);
                        SpannableString errorStringWithDrawable = new SpannableString(text);
                        // The span covers the whole text and gives it an 8 dp leading margin
                        // beside the icon. The overridden draw paints the icon at its intrinsic
                        // size.
                        errorStringWithDrawable.setSpan(new DrawableMarginSpan(errorDrawable, (int)(8f * metrics.density))
                                        {
                                            @SuppressWarnings("deprecation")
                                            @Override
                                            public void drawLeadingMargin(
                                                    Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                                    CharSequence text, int start, int end, boolean first, Layout layout)
                                            {
                                                // Only the paragraph's first line gets the icon;
                                                // later lines keep just the margin.
                                                if (first)
                                                {
                                                    // more text follows on further lines
                                                    boolean multipleLines = end < text.length() &&
                                                            !text.subSequence(end, end+1).toString().equals("\n");
                                                    int drawableTop = top + (multipleLines ? errorDrawableRiseForward : -errorDrawableRiseBack);

                                                    errorDrawable.setBounds(x, drawableTop, x+errorDrawableWidth, drawableTop+errorDrawableHeight);
                                                    errorDrawable.draw(canvas);
                                                }
                                            }

                                        },
                                0, errorStringWithDrawable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        this.text = errorStringWithDrawable;
                    }

                    // Both branches leave this.text decorated. show() records it as textShown, so
                    // a later Standard toast with the same text can reuse the decoration.
                    toast.setText(this.text);
                    // The Throwable is created only to put a stack trace in the log, and is never
                    // thrown. The log uses the undecorated textString.
                    if (logError) Log.e(TAG, "[error] build:" + BuildConfig.VERSION_CODE + ", sdk:" + Build.VERSION.SDK_INT + ", message:" + textString, new Throwable());
                }
                break;

                default:
                break;
            }

        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }
    }


    /**
     * Id overloads resolve the text with getText and keep the id for cancel(int); text overloads
     * store ID_NULL. Type defaults to Standard and duration to Long when omitted.
     */
    public static Snack makeText(Context context, int id)
    {
        return new Snack(context, id, context.getText(id), null, Type.Standard, Duration.Long);
    }

    public static Snack makeText(Context context, int id, Type type)
    {
        return new Snack(context, id, context.getText(id), null, type, Duration.Long);
    }

    public static Snack makeText(Context context, int id, Type type, Duration duration)
    {
        return new Snack(context, id, context.getText(id), null, type, duration);
    }

    public static Snack makeText(Context context, CharSequence text)
    {
        return new Snack(context, ID_NULL, text, null, Type.Standard, Duration.Long);
    }

    public static Snack makeText(Context context, CharSequence text, Type type)
    {
        return new Snack(context, ID_NULL, text, null, type, Duration.Long);
    }

    public static Snack makeText(Context context, CharSequence text, Type type, Duration duration)
    {
        return new Snack(context, ID_NULL, text, null, type, duration);
    }

    /**
     * The hideId overloads also resolve the text of a toast that this one removes on arrival.
     */
    public static Snack makeText(Context context, int id, int hideId)
    {
        return new Snack(context, id, context.getText(id), context.getText(hideId), Type.Standard, Duration.Long);
    }

    public static Snack makeText(Context context, int id, int hideId, Type type)
    {
        return new Snack(context, id, context.getText(id), context.getText(hideId), type, Duration.Long);
    }

    public static Snack makeText(Context context, int id, int hideId, Type type, Duration duration)
    {
        return new Snack(context, id, context.getText(id), context.getText(hideId), type, duration);
    }

    public static Snack makeText(Context context, CharSequence text, CharSequence hideText)
    {
        return new Snack(context, ID_NULL, text, hideText, Type.Standard, Duration.Long);
    }

    public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type)
    {
        return new Snack(context, ID_NULL, text, hideText, type, Duration.Long);
    }

    public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type, Duration duration)
    {
        return new Snack(context, ID_NULL, text, hideText, type, duration);
    }


    /**
     * Cancels only if the tracked toast was made with this id. Since text-built toasts store
     * ID_NULL, cancel(ID_NULL) cancels whichever of them is tracked. All recorded state resets, so
     * the next show() starts with nothing tracked.
     */
    public static void cancel(int id)
    {
        if (toastShown != null && resIdShown == id)
        {
            try
            {
                toastShown.cancel();
                toastShown = null;
                resIdShown = 0;
                textShown = null;
                textStringShown = null;
                typeShown = Type.Standard;
                toastShownTimeStamp = 0;
            }
            catch (Exception error)
            {

            }
            catch (Error error)
            {

            }
        }
    }
    /**
     * Matches on the tracked toast's type: cancel(Type.Info) removes a tracked Info toast and
     * leaves a Standard one alone.
     */
    public static void cancel(Type type)
    {
        if (toastShown != null && typeShown == type)
        {
            try
            {
                toastShown.cancel();
                toastShown = null;
                resIdShown = 0;
                textShown = null;
                textStringShown = null;
                typeShown = Type.Standard;
                toastShownTimeStamp = 0;
            }
            catch (Exception error)
            {

            }
            catch (Error error)
            {

            }
        }
    }


    /**
     * Affects only this instance's toast; failures are swallowed.
     */
    public void setGravity(int gravity, int xOffset, int yOffset)
    {
        try
        {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }
    }


    /**
     * For Info, and for Custom from API 30, this returns the TextView set in the constructor.
     * Otherwise it returns whatever view the platform toast holds, which may be null.
     */
    public View getView()
    {
        return toast.getView();
    }


    /**
     * A toast is live if its view is on screen or if show() ran less than maxWaitingTime ago.
     * Shown at uptime 1000, a check at 1250 is live (250 < 300), but one at 1300 is not. It is
     * called only while toastShown is non-null.
     */
    private boolean isOrWillBeShown()
    {
        View view = toastShown.getView();
        return (view!=null && view.isShown()) || (toastShownTimeStamp > 0 && SystemClock.uptimeMillis() - toastShownTimeStamp < maxWaitingTime);
    }


    /**
     * Decides first by the tracked toast's type, then by whether it is live, then by the incoming
     * type. Each branch that shows records this snack as the tracked one; a dropped toast leaves
     * the record untouched.
     */
    @SuppressWarnings("StringEquality")
    public void show()
    {
        try
        {
            if (toastShown != null)
            {
                switch (typeShown)
                {
                    // A tracked Custom toast never blocks: it is cancelled and replaced by any
                    // incoming type.
                    case Custom:
                    {
                        toastShown.cancel();
                        toast.show();
                        toastShown = toast;
                        resIdShown = resId;
                        textShown = text;
                        textStringShown = textString;
                        typeShown = type;
                        toastShownTimeStamp = SystemClock.uptimeMillis();
                    }
                    break;

                    case Info:
                    {
                        // A live Info toast drops an incoming Custom toast but is replaced by any
                        // other type.
                        if (isOrWillBeShown())
                        {
                            switch (type)
                            {
                                case Custom:
                                {

                                }//ignore incoming custom when an info is already shown
                                break;

                                default:
                                {
                                    toastShown.cancel();
                                    toast.show();
                                    toastShown = toast;
                                    resIdShown = resId;
                                    textShown = text;
                                    textStringShown = textString;
                                    typeShown = type;
                                    toastShownTimeStamp = SystemClock.uptimeMillis();
                                }
                            }
                        }
                        else
                        {
                            toastShown.cancel();
                            toast.show();
                            toastShown = toast;
                            resIdShown = resId;
                            textShown = text;
                            textStringShown = textString;
                            typeShown = type;
                            toastShownTimeStamp = SystemClock.uptimeMillis();
                        }
                    }
                    break;

                    // With Standard or Error tracked, a live toast drops incoming Info or Custom.
                    // Incoming Standard and Error go through the merge rules below.
                    default:
                    {
                        if  (isOrWillBeShown())
                        {
                            switch (type)
                            {
                                case Info:
                                case Custom:
                                {

                                }//ignore incoming info or custom while another toast is shown
                                break;

                                default:
                                {
                                    boolean cancelBeforeShow = false;
                                    // From API 31 the old toast is cancelled only when the new one
                                    // repeats its text or names it as hidden text. Otherwise the
                                    // new toast is shown without cancelling the old one.
                                    if (31<=Build.VERSION.SDK_INT)
                                    {
                                        if (textString.equals(textStringShown))
                                        {
                                            // A Standard toast repeating a shown Error's text
                                            // takes the Error's decorated text, so the marker
                                            // stays.
                                            if (type == Type.Standard && typeShown == Type.Error)
                                                toast.setText(textShown);
                                            cancelBeforeShow = true;
                                        }
                                        else if (hideTextString != null && hideTextString.equals(textStringShown))
                                        {
                                            //only remove hidden text toast immediately
                                            cancelBeforeShow = true;
                                        }
                                    }
                                    else
                                    {
                                        // Below API 31 the old toast is always cancelled and
                                        // unrelated text is merged in. With "Saved" live, showing
                                        // "Sent" displays "Saved", a blank line, then "Sent".
                                        if (textString.equals(textStringShown))
                                        {
                                            if (type == Type.Standard && typeShown == Type.Error)
                                                toast.setText(textShown);
                                        }
                                        else if (hideTextString != null && hideTextString.equals(textStringShown))
                                        {
                                            //ignore, only remove hidden text toast immediately
                                        }
                                        else
                                        {
                                            CharSequence concatText = TextUtils.concat(textShown, "\n\n", text);
                                            toast.setText(concatText);
                                        }

                                        cancelBeforeShow = true;
                                    }

                                    if (cancelBeforeShow)
                                        toastShown.cancel();
                                    toast.show();

                                    // The record keeps this snack's own text, not the merged text.
                                    // After the example above, a later merge appends to "Sent"
                                    // only.
                                    toastShown = toast;
                                    resIdShown = resId;
                                    textShown = text;
                                    textStringShown = textString;
                                    typeShown = type;
                                    toastShownTimeStamp = SystemClock.uptimeMillis();
                                }
                            }
                        }
                        else
                        {
                            // A tracked toast that is no longer live is cancelled and replaced
                            // whatever the types.
                            toastShown.cancel();
                            toast.show();
                            toastShown = toast;
                            resIdShown = resId;
                            textShown = text;
                            textStringShown = textString;
                            typeShown = type;
                            toastShownTimeStamp = SystemClock.uptimeMillis();
                        }
                    }
                }
            }
            else
            {
                // With nothing tracked, the toast is shown and recorded directly.
                toast.show();
                toastShown = toast;
                resIdShown = resId;
                textShown = text;
                textStringShown = textString;
                typeShown = type;
                toastShownTimeStamp = SystemClock.uptimeMillis();
            }
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }
    }

}
