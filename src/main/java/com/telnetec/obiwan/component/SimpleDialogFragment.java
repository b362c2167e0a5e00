/*
 * A dialog fragment that shows a title and a message in an inflated layout, with up to two
 * buttons. Theme, texts and colours go into the fragment arguments in newInstance and are read
 * back into fields in onCreate; button labels and listeners reach the fields only through the
 * setters. onCreateDialog then builds an AlertDialog from those fields, so everything must be set
 * before the dialog is created. The nested Builder gathers the same values and, in show, swaps out
 * any dialog it showed earlier under its tag.
 */
package com.telnetec.obiwan.component;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnetec.obiwan.R;

/**
 * General-purpose dialog showing a title and a message
 */
public class SimpleDialogFragment extends DialogFragment {
    /**
     * Filled from the arguments in onCreate; if there are no arguments they keep their defaults of
     * 0 and null.
     */
    private int theme;
    private String title;
    private String message;
    private int titleColor;
    private int messageColor;

    /**
     * Set only through the setters below and handed unchanged to the AlertDialog builder in
     * onCreateDialog.
     */
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    /**
     * @param theme        dialog theme resource
     * @param title        dialog title
     * @param message      dialog message
     * @param titleColor   title text color
     * @param messageColor message text color
     * @return a new instance of the dialog
     */
    public static SimpleDialogFragment newInstance(int theme, String title, String message, int titleColor, int messageColor) {
        // The key strings must match those read in onCreate exactly; renaming one on either side
        // makes that value come back as 0 or null.
        SimpleDialogFragment f = new SimpleDialogFragment();

        Bundle args = new Bundle();
        args.putInt("SimpleDialogFragment_theme", theme);
        args.putString("SimpleDialogFragment_title", title);
        args.putString("SimpleDialogFragment_message", message);
        args.putInt("SimpleDialogFragment_titleColor", titleColor);
        args.putInt("SimpleDialogFragment_messageColor", messageColor);
        f.setArguments(args);

        return f;
    }

    /**
     * These values are kept only in fields and are not written to the arguments, so they live only
     * on this instance. A listener can't be written there, so a recreated dialog closes itself in
     * onCreate.
     */
    public void setPositiveButton(@Nullable String positiveButtonText, @Nullable DialogInterface.OnClickListener positiveButtonListener) {
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonListener = positiveButtonListener;
    }

    public void setNegativeButton(@Nullable String negativeButtonText, @Nullable DialogInterface.OnClickListener negativeButtonListener) {
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonListener = negativeButtonListener;
    }

    /**
     * The fragment lifecycle calls onCreate before onCreateDialog, so the fields read from the
     * arguments here are ready when the dialog is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            theme = args.getInt("SimpleDialogFragment_theme");
            title = args.getString("SimpleDialogFragment_title");
            message = args.getString("SimpleDialogFragment_message");
            titleColor = args.getInt("SimpleDialogFragment_titleColor");
            messageColor = args.getInt("SimpleDialogFragment_messageColor");
        }
        // Recreated by the system, for example on rotation, the dialog has lost its buttons and
        // their listeners, so it closes rather than show without them; the user can open it again.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme read from the arguments is the second argument to the AlertDialog builder;
        // getContext is only non-null while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // Inflated with no parent because the dialog supplies its own container; the lint warning
        // about a null root is suppressed for that reason.
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_simple, null);
        builder.setView(layout);

        TextView textViewTitle = (TextView) layout.findViewById(R.id.dialog_simple_title);
        TextView textViewMessage = (TextView) layout.findViewById(R.id.dialog_simple_message);

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        // The colours are packed ARGB values, not resource ids, so 0xFF000000 draws opaque black
        // while 0 draws fully transparent text.
        textViewTitle.setTextColor(titleColor);
        textViewMessage.setTextColor(messageColor);

        // Labels and listeners are whatever the setters left in the fields, including null.
        builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        builder.setNegativeButton(negativeButtonText, negativeButtonListener);

        return builder.create();
    }

    /**
     * Builds a {@link SimpleDialogFragment} and shows it, replacing any dialog previously shown by a Builder
     */
    public static class Builder {
        /**
         * Holds every value until show, where they are copied into a fresh fragment.
         */
        private FragmentManager fragmentManager;
        private @StyleRes
        int themeResId;

        private String title;
        private String message;
        private int titleTextColor;
        private int messageTextColor;

        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonListener;
        private String negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonListener;

        /**
         * Fails at construction rather than at show, so a missing FragmentManager is caught where
         * the Builder is made.
         */
        public Builder(FragmentManager fragmentManager, @StyleRes int themeResId) {
            if (fragmentManager == null)
                throw new IllegalArgumentException("FragmentManager cannot be null");

            this.fragmentManager = fragmentManager;
            this.themeResId = themeResId;
        }

        /**
         * Each setter returns this so calls can be chained; calling one twice keeps only the last
         * value.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitleColor(int titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder setMessageColor(int messageTextColor) {
            this.messageTextColor = messageTextColor;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonListener = positiveButtonListener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonListener = negativeButtonListener;
            return this;
        }

        public void show() {
            // The old dialog is removed and the new one added in one transaction, so the two never
            // show together.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Uses the same tag that the new fragment is shown under, which is how a later show
            // finds this one.
            Fragment prev = fragmentManager.findFragmentByTag("Builder_SimpleDialogFragment");
            if (prev != null) ft.remove(prev);
            // Putting the transaction on the back stack means popping it reverses both the add and
            // the removal.
            ft.addToBackStack(null);

            SimpleDialogFragment newFragment = SimpleDialogFragment.newInstance(themeResId, title, message, titleTextColor, messageTextColor);
            // The buttons are set after newInstance but before show, so the fields are in place
            // before onCreateDialog reads them.
            newFragment.setPositiveButton(positiveButtonText, positiveButtonListener);
            newFragment.setNegativeButton(negativeButtonText, negativeButtonListener);
            // DialogFragment.show adds the fragment under the tag and commits the transaction.
            newFragment.show(ft, "Builder_SimpleDialogFragment");
        }
    }
}
