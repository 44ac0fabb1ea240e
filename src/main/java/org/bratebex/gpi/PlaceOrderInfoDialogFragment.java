/*
 * Dialog that collects the first name, last name and email for an order, prefilled from the
 * default shared preferences keys that PlaceOrderActivity's order task writes. The host activity
 * must implement PlaceOrderInfoDialogListener; onAttach captures it, and the order button forwards
 * this fragment to it so the host can read the fields. The order button stays disabled unless all
 * three fields are non-blank after trimming. onStart sets its initial state and attaches key and
 * text listeners that recheck it on every edit.
 */
package org.bratebex.gpi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PlaceOrderInfoDialogFragment extends DialogFragment implements View.OnKeyListener, TextWatcher {
    public interface PlaceOrderInfoDialogListener {
        void onDialogOrderClick(DialogFragment dialog);
    }

    private PlaceOrderInfoDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a message naming
        // that context, rather than later on the first button press.
        try {
            listener = (PlaceOrderInfoDialogListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PlaceOrderInfoDialogListener!");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This local shadows the listener field and handles both dialog buttons.
        PlaceOrderDialogButtonListener listener = new PlaceOrderDialogButtonListener();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.order_submit_dialog, null);
        // fill in first name, last name and email from preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((EditText)layout.findViewById(R.id.first_name)).setText(sp.getString("first_name", ""));
        ((EditText)layout.findViewById(R.id.last_name)).setText(sp.getString("last_name", ""));
        ((EditText)layout.findViewById(R.id.email)).setText(sp.getString("email", ""));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dlg_order_message)
                .setPositiveButton(R.string.dlg_order_order_btn, listener)
                .setNegativeButton(R.string.dlg_order_cancel_btn, listener)
                .setView(layout);
        return builder.create();
    }

    /**
     * The positive button exists only once super.onStart has shown the dialog, so the button work
     * has to follow that call.
     */
    @Override
    public void onStart() {
        super.onStart();
        // disable order button until all fields have values
        AlertDialog dlg = (AlertDialog)getDialog();
        Button orderButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
        // Fields prefilled from preferences can make the button start enabled; fresh empty fields
        // start it disabled.
        orderButton.setEnabled(fieldsValid());
        // set listeners on form fields to monitor input
        int[] viewIds = new int[] {R.id.first_name, R.id.last_name, R.id.email};
        for (int id : viewIds) {
            EditText textView = (EditText)dlg.findViewById(id);
            // Both a key listener and a text watcher are attached, so key presses and any other
            // text change both trigger a recheck.
            textView.setOnKeyListener(this);
            textView.addTextChangedListener(this);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        checkOrderButton();
        // Returning false leaves the key event unconsumed, so the EditText still receives and
        // applies it.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs while the field still holds its old text; the later change callbacks settle the
        // button on the final text.
        checkOrderButton();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkOrderButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkOrderButton();
    }

    private void checkOrderButton() {
        AlertDialog dlg = (AlertDialog)getDialog();
        Button orderButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
        orderButton.setEnabled(fieldsValid());
    }

    /**
     * Requires all three fields to be non-empty after trimming, so " Ann " is valid but "   " is
     * not.
     */
    private boolean fieldsValid() {
        Dialog dlg = this.getDialog();
        String firstName = ((EditText)dlg.findViewById(R.id.first_name)).getText().toString().trim();
        String lastName = ((EditText)dlg.findViewById(R.id.last_name)).getText().toString().trim();
        String email = ((EditText)dlg.findViewById(R.id.email)).getText().toString().trim();
        return !firstName.isEmpty() && !lastName.isEmpty() && !email.isEmpty();
    }

    private class PlaceOrderDialogButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // order button
                    listener.onDialogOrderClick(PlaceOrderInfoDialogFragment.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // cancel button
                    PlaceOrderInfoDialogFragment.this.getDialog().cancel();
                    break;
            }
        }
    }
}
