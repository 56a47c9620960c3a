/*
 * Wraps an appcompat AlertDialog built from a fluent Builder. The setters only store values, and
 * build turns them into a new dialog on each call, adding the icon, content view and buttons only
 * when they are set. PlayerDialog then just shows, dismisses or queries that one dialog.
 */
package com.telribex.client.player;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

/**
 * Player screen dialog: a builder over appcompat's AlertDialog. A button without a listener only
 * dismisses the dialog.
 */
public class PlayerDialog {

    /**
     * Created once in build; every method of this object forwards to it.
     */
    private final AlertDialog dialog;

    private PlayerDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public interface ConfirmListener {
        /**
         * Receives the dialog itself, so the handler can read its views or close it.
         */
        void onClick(AlertDialog dialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        /**
         * 0 means no icon; build then skips setIcon.
         */
        private int icon;
        private View contentView;
        /**
         * Defaults to true, so the back key closes the dialog unless this is turned off.
         */
        private boolean cancelable = true;
        /**
         * A button appears only when its text is set; a listener without text is never used.
         */
        private String positiveText;
        private String negativeText;
        private ConfirmListener positiveListener;
        private ConfirmListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveListener(ConfirmListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeListener(ConfirmListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public PlayerDialog build() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable);
            if (icon != 0) {
                builder.setIcon(icon);
            }
            if (contentView != null) {
                // Content views are reused between dialogs; detach from the previous one first.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                // Adding a view that already has a parent throws IllegalStateException, which the
                // removal above prevents.
                builder.setView(contentView);
            }
            if (positiveText != null) {
                // The click listener runs first, and AlertDialog dismisses after every button
                // click, which is how a null listener still closes the dialog.
                builder.setPositiveButton(positiveText, clickOf(positiveListener));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, clickOf(negativeListener));
            }
            return new PlayerDialog(builder.create());
        }

        private static DialogInterface.OnClickListener clickOf(final ConfirmListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // The cast holds because build creates the dialog through appcompat's
                        // AlertDialog.Builder, and that dialog is the DialogInterface passed here.
                        listener.onClick((AlertDialog) dialog);
                    }
                }
            };
        }
    }
}
