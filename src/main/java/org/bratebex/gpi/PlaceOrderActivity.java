/*
 * Lists the photos held in the application's order list as a checkable basket and sends the
 * checked ones to the order service as an HTTP form post. Tapping a row toggles its checkbox, and
 * the place-order button opens PlaceOrderInfoDialogFragment, whose order button calls back into
 * onDialogOrderClick. That method checks the name and email fields and starts OrderPhotoTask,
 * which posts off the main thread and returns null on success or an error message. onPostExecute
 * turns that result into a success or error dialog. Dismissing the success dialog, or confirming a
 * reset, clears the application's order list and restarts at SearchActivity in a fresh task.
 */
package org.bratebex.gpi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.model.OrderResponse;
import org.bratebex.gpi.model.OrderSubmitInfo;
import org.bratebex.gpi.util.adapters.BasketItemAdapter;
import org.bratebex.gpi.util.parsers.OrderResponseParser;

/**
 * The dialog listener interface is required because PlaceOrderInfoDialogFragment casts its host
 * context to it in onAttach and throws if the cast fails.
 */
public class PlaceOrderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, DialogInterface.OnDismissListener, PlaceOrderInfoDialogFragment.PlaceOrderInfoDialogListener {
    /**
     * Holds the BasketItemAdapter whose checked IDs drive both the empty-basket check and the IDs
     * sent with the order.
     */
    private ListView basketList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_order);
        basketList = (ListView)findViewById(R.id.basket_list);
        // set basket list adapter to Orders array
        List<ImageInfo> orderImages = ((GlacierPhotoApp)getApplication()).getOrderImages();
        BasketItemAdapter adapter = new BasketItemAdapter(this, orderImages);
        basketList.setAdapter(adapter);
        basketList.setOnItemClickListener(this);
        findViewById(R.id.button_place_order).setOnClickListener(this);
        findViewById(R.id.button_reset_all).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Routes a tap anywhere on the row through the checkbox's own click handling, so tapping
        // the row and tapping the box toggle it the same way.
        CheckBox checkbox = (CheckBox)view.findViewById(R.id.basket_checkbox);
        checkbox.performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_place_order:
                // place order for checked items
                if (((BasketItemAdapter)basketList.getAdapter()).getCheckedIds().size() == 0) {
                    // With nothing checked, no info dialog is opened and no request is made.
                    Toast.makeText(this, R.string.msg_must_have_photo_to_order, Toast.LENGTH_LONG).show();
                } else {
                    placeOrder();
                }
                break;
            case R.id.button_reset_all:
                // clear orders, return to home page
                doReset();
                break;
        }
    }

    /**
     * Only the success dialog registers this activity as its dismiss listener, so error dialogs
     * close without resetting the basket.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // successful order placed, reset and return to home page
        resetAndReturnToStart();
    }

    /**
     * The fragment passes itself, so the fields are read from its dialog view. Values are trimmed
     * first, so a first name of "   " becomes "" and shows the fill-all-fields alert instead of
     * ordering.
     */
    @Override
    public void onDialogOrderClick(DialogFragment dialog) {
        // get order params
        String firstName = ((EditText)dialog.getDialog().findViewById(R.id.first_name)).getText().toString().trim();
        String lastName = ((EditText)dialog.getDialog().findViewById(R.id.last_name)).getText().toString().trim();
        String email = ((EditText)dialog.getDialog().findViewById(R.id.email)).getText().toString().trim();
        // check that none are blank
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
            // blank value, alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_fill_all_fields);
            AlertDialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        } else {
            // place order
            BasketItemAdapter adapter = (BasketItemAdapter)basketList.getAdapter();
            // The checked IDs are taken at the moment the order button is pressed.
            OrderSubmitInfo orderInfo = new OrderSubmitInfo(adapter.getCheckedIds(), firstName, lastName, email);
            // An AsyncTask can be executed only once, so each order attempt builds a new task.
            new OrderPhotoTask().execute(orderInfo);
        }
    }

    private void placeOrder() {
        DialogFragment dlg = new PlaceOrderInfoDialogFragment();
        dlg.show(getSupportFragmentManager(), "orderinfo");
    }

    private void doReset() {
        // One listener serves both buttons and resets only when the positive button is pressed.
        DialogInterface.OnClickListener listener = new ResetConfirmDialogListener();
        AlertDialog dlg = (new AlertDialog.Builder(this))
                .setMessage(R.string.dlg_reset_message)
                .setPositiveButton(R.string.dlg_yes_btn, listener)
                .setNegativeButton(R.string.dlg_no_btn, listener)
                .create();
        dlg.show();
    }

    private void showProgressBar() {
        findViewById(R.id.order_progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        findViewById(R.id.order_progress_bar).setVisibility(View.GONE);
    }

    private void showOrderError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The server or network error text is substituted into the order-error format string
        // resource.
        String msg = String.format(getResources().getString(R.string.msg_order_error), error);
        builder.setMessage(msg).setTitle(R.string.dlg_order_error_title);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void showOrderSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_order_success).setTitle(R.string.dlg_order_success_title);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        // Registering the dismiss listener is what triggers the reset after a successful order,
        // whether the dialog is closed by touching outside it or by the back key.
        dlg.setOnDismissListener(this);
        dlg.show();
    }

    private void resetAndReturnToStart() {
        // clear orders
        ((GlacierPhotoApp)getApplication()).clearOrder();
        // return to home page
        Intent intent = new Intent(this, SearchActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole back stack, so pressing back from
        // SearchActivity cannot return to the emptied basket.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private class ResetConfirmDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                resetAndReturnToStart();
            }
        }
    }

    /**
     * Takes the order info, runs the POST in the background and yields null for success or a
     * message to show.
     */
    private class OrderPhotoTask extends AsyncTask<OrderSubmitInfo, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress bar is visible for the
            // whole request.
            showProgressBar();
        }

        @Override
        protected String doInBackground(OrderSubmitInfo... params) {
            // A fresh client is built for each run and released in the finally block on every
            // path.
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(getString(R.string.order_photo_url));

            try {
                // stash user order info in default shared preferences
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlaceOrderActivity.this);
                OrderSubmitInfo orderSubmitInfo = params[0];
                // Saving the values before the request means PlaceOrderInfoDialogFragment prefills
                // these same keys next time, even if this order then fails.
                sp.edit().putString("first_name", orderSubmitInfo.getFirstName())
                        .putString("last_name", orderSubmitInfo.getLastName())
                        .putString("email", orderSubmitInfo.getEmail())
                        .apply();
                // Add submit info
                List<BasicNameValuePair> nameValuePairs = new ArrayList<>(4);
                nameValuePairs.add(new BasicNameValuePair("first_name", orderSubmitInfo.getFirstName()));
                nameValuePairs.add(new BasicNameValuePair("last_name", orderSubmitInfo.getLastName()));
                nameValuePairs.add(new BasicNameValuePair("email", orderSubmitInfo.getEmail()));

                // Fixed placeholder values are sent for fields the form does not ask the user for.
                nameValuePairs.add(new BasicNameValuePair("organization", "n/a"));
                nameValuePairs.add(new BasicNameValuePair("country", "n/a"));
                nameValuePairs.add(new BasicNameValuePair("phone", "n/a"));
                nameValuePairs.add(new BasicNameValuePair("project_title", "n/a"));
                nameValuePairs.add(new BasicNameValuePair("organization", "n/a"));
                nameValuePairs.add(new BasicNameValuePair("type", "other"));

                // Add order IDs
                for (String id : orderSubmitInfo.getIds()) {
                    // Each ID becomes its own repeated "request" parameter, so IDs "a" and "b"
                    // encode as request=a&request=b.
                    nameValuePairs.add(new BasicNameValuePair("request", id));
                }
                nameValuePairs.add(new BasicNameValuePair("recaptcha", ""));
                // Encodes the pairs as an application/x-www-form-urlencoded body; an encoding
                // failure surfaces as an IOException and is caught below.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Asks the server to answer in XML for OrderResponseParser.
                post.setHeader("Accept", "application/xml");
                // execute request
                HttpResponse resp = client.execute(post);
                // check for valid response
                if (resp.getStatusLine().getStatusCode() == 200) {
                    // successful connection, parse response
                    OrderResponse response = new OrderResponseParser(resp).parse();
                    // null means success, so return error message or null if none
                    if (response.getStatus().equals("success")) {
                        // success
                        return null;
                    } else {
                        // Reason and description are joined with a blank line between them to form
                        // the message shown in the error dialog.
                        return response.getReason() + "\n\n" + response.getDescription();
                    }
                } else {
                    // error executing query
                    return "Server error.  Please try again later.";
                }
            } catch (ClientProtocolException e) {
                // Protocol errors and I/O failures both map to the same generic query-error
                // message.
                return PlaceOrderActivity.this.getResources().getString(R.string.msg_error_executing_query);
            } catch (IOException e) {
                return PlaceOrderActivity.this.getResources().getString(R.string.msg_error_executing_query);
            } finally {
                // Closing the client releases its connection and pool.
                HttpClientUtils.closeQuietly(client);
            }
        }

        @Override
        protected void onPostExecute(String errmsg) {
            hideProgressBar();
            // A null result is the success signal set in doInBackground.
            if (errmsg == null) {
                showOrderSuccess();
            } else {
                showOrderError(errmsg);
            }
        }
    }
}
