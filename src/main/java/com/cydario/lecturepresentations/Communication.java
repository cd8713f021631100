package com.cydario.lecturepresentations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's own dialog. Its Builder keeps the message, the cancelable flag and the positive button,
 * and create() hands them to a new Communication.
 */
public class Communication extends AlertDialog
{
    protected Communication(Context context)
    {
        super(context);
    }


    public static class Builder
    {
        private final Context context;
        private CharSequence message = null;
        private boolean cancelable = true;
        private CharSequence positiveButtonText = null;
        private DialogInterface.OnClickListener positiveButtonListener = null;


        public Builder(Context context)
        {
            this.context = context;
        }


        public Builder setMessage(int messageId)
        {
            message = context.getText(messageId);
            return this;
        }


        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }


        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            positiveButtonText = context.getText(textId);
            positiveButtonListener = listener;
            return this;
        }


        public Communication create()
        {
            Communication communication = new Communication(context);
            communication.setMessage(message);
            communication.setCancelable(cancelable);
            if (positiveButtonText != null)
                communication.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
            return communication;
        }
    }
}
