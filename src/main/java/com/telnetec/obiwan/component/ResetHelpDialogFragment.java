/*
 * Shows an AlertDialog whose title and message sit in a custom layout with caller-chosen colours,
 * plus positive and negative buttons. Callers use the nested Builder. Its show method creates the
 * fragment through newInstance, which packs the theme, text and colours into the arguments bundle
 * that onCreate unpacks. It then passes the button text and listeners through setters, and
 * onCreateDialog assembles the dialog from these fields.
 */
package com.telnetec.obiwan.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.telnetec.obiwan.R;

public class ResetHelpDialogFragment extends DialogFragment {
    /**
     * Copied from the arguments bundle in onCreate.
     */
    private int theme;
    private String title;
    private String message;
    private int titleColor;
    private int messageColor;
    /**
     * Set directly by the builder rather than through the arguments bundle, so they live only on
     * this instance.
     */
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    public static ResetHelpDialogFragment newInstance(int theme,
                                                      String title,
                                                      String message,
                                                      int titleColor,
                                                      int messageColor) {
        ResetHelpDialogFragment fragment = new ResetHelpDialogFragment();

        Bundle args = new Bundle();

        // Only these five values travel in the arguments, and the keys must match those read in
        // onCreate.
        args.putInt("ResetOnyxDialogFragment_theme", theme);
        args.putString("ResetOnyxDialogFragment_title", title);
        args.putString("ResetOnyxDialogFragment_message", message);
        args.putInt("ResetOnyxDialogFragment_titleColor", titleColor);
        args.putInt("ResetOnyxDialogFragment_messageColor", messageColor);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, the fields keep their Java defaults: theme 0, null text and colour 0.
        if (args != null) {
            this.theme = args.getInt("ResetOnyxDialogFragment_theme");
            this.title = args.getString("ResetOnyxDialogFragment_title");
            this.message = args.getString("ResetOnyxDialogFragment_message");
            this.titleColor = args.getInt("ResetOnyxDialogFragment_titleColor");
            this.messageColor = args.getInt("ResetOnyxDialogFragment_messageColor");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A theme of 0 makes AlertDialog.Builder use the context's default alert dialog theme.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), theme);

        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the AlertDialog places the view itself; title and
        // message go into this layout, not the dialog's own title area.
        View view = layoutInflater.inflate(R.layout.dialog_reset_help, null);
        alertDialogBuilder.setView(view);

        TextView textViewTitle = (TextView) view.findViewById(R.id.dialog_reset_help_title);
        TextView textViewMessage = (TextView) view.findViewById(R.id.dialog_reset_help_message);

        textViewTitle.setText(this.title);
        textViewMessage.setText(this.message);
        textViewTitle.setTextColor(this.titleColor);
        textViewMessage.setTextColor(this.messageColor);

        // The button text and listeners must be set through the setters before the dialog is
        // created, or these receive nulls.
        alertDialogBuilder.setPositiveButton(this.positiveButtonText, this.positiveButtonListener);
        alertDialogBuilder.setNegativeButton(this.negativeButtonText, this.negativeButtonListener);

        return alertDialogBuilder.create();
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveButtonText = text;
        this.positiveButtonListener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = text;
        this.negativeButtonListener = listener;
    }

    /**
     * Collects the dialog settings and shows the fragment through the given FragmentManager.
     * Colours never set stay 0, a fully transparent ARGB value, and the theme id is passed on as
     * given.
     */
    public static class Builder {
        private FragmentManager fragmentManager;
        private int themeResId;
        private String title;
        private String message;
        private int titleTextColor;
        private int messageTextColor;

        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonListener;
        private String negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonListener;

        public Builder(FragmentManager fragmentManager, int themeResId) {
            if (fragmentManager == null) {
                throw new IllegalArgumentException("FragmentManager cannot be null");
            }

            this.fragmentManager = fragmentManager;
            this.themeResId = themeResId;
        }

        public Builder setTitle(String value) {
            this.title = value;
            return this;
        }

        public Builder setMessage(String value) {
            this.message = value;
            return this;
        }

        public Builder setTitleColor(int value) {
            this.titleTextColor = value;
            return this;
        }

        public Builder setMessageColor(int value) {
            this.messageTextColor = value;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        public void show() {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Any dialog still registered under the shared tag is removed in the same transaction,
            // so repeated show calls leave only one.
            Fragment previousFragment = fragmentManager.
                    findFragmentByTag("Builder_ResetOnyxDialogFragment");
            if (previousFragment != null) {
                ft.remove(previousFragment);
            }

            // DialogFragment.show adds the fragment to this transaction and commits it, so the
            // dialog gets its own back stack entry.
            ft.addToBackStack(null);

            ResetHelpDialogFragment dialogFragment = ResetHelpDialogFragment
                    .newInstance(this.themeResId, this.title, this.message,
                            this.titleTextColor, this.messageTextColor);

            // Handed over before show, so the buttons are in place when onCreateDialog runs.
            dialogFragment.setPositiveButton(this.positiveButtonText, this.positiveButtonListener);
            dialogFragment.setNegativeButton(this.negativeButtonText, this.negativeButtonListener);

            dialogFragment.show(ft, "Builder_ResetOnyxDialogFragment");
        }
    }
}
