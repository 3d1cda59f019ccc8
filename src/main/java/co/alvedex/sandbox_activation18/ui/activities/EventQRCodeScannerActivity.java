/*
 * Runs a check-in screen where staff find a ticket either by scanning a QR code or by a text
 * search, then activate it by photographing the holder. A scanned code is Base64-repaired and
 * AES-decrypted, the second "##" part is looked up in the local Ticket table, and if any step
 * throws, the raw scanned text is looked up instead. Activation goes through permission checks,
 * the camera app, the cropper and finally a POST of the cropped image as a base64 PNG with the
 * ticket id. Static fields hold the activity, scanner, handler, adapter and dialog so the static
 * dialog and permission helpers can reach them, while the tried flag blocks further scans until
 * the current dialog is resolved. sync pulls reservations and tickets from the server silently at
 * start and with feedback from the sync icon.
 */
package co.alvedex.sandbox_activation18.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import co.alvedex.sandbox_activation18.Global;
import co.alvedex.sandbox_activation18.R;
import co.alvedex.sandbox_activation18.model.Reservation;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.network.PostRequest;
import co.alvedex.sandbox_activation18.network.VolleySingleton;
import co.alvedex.sandbox_activation18.ui.adapters.TicketsAdapter;
import co.alvedex.sandbox_activation18.util.CommonUtilities;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.zxing.Result;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.scottyab.aescrypt.AESCrypt;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventQRCodeScannerActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.img_sync)
    ImageView syncImg;

    /**
     * Static so the listeners built in the static showTicketDialog can clear the search text after
     * a choice.
     */
    @SuppressLint("StaticFieldLeak")
    static EditText searchField;

    /**
     * Ticket currently being activated, set by a scan or by showTicketDialog; its id1 is what the
     * picture upload sends.
     */
    private Ticket ticket;
    /**
     * Static so showTicketDialog can empty the search results once a ticket is cancelled or
     * activated.
     */
    @SuppressLint("StaticFieldLeak")
    private static TicketsAdapter adapter;

    // Scanner
    static ZXingScannerView mScannerView;
    /**
     * The single scan callback, registered again in onResume and passed to resumeCameraPreview
     * every time scanning restarts.
     */
    private static ZXingScannerView.ResultHandler resultHandler;
    /**
     * The open activation dialog, shared so the upload's success listener can dismiss it.
     */
    private static Dialog dialog;


    // Progress Dialog
    private Dialog loading;

    // Activity - Usual due to static method usage
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    // Used for starting new camera activity to capture image of ticket
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Output location handed to the camera app; grabImage crops from it and onActivityResult uses
     * its last segment to delete the full-size file.
     */
    public static Uri fileUri;
    /**
     * True from the first decoded result until the dialog is dismissed, cancelled or the upload
     * succeeds; results that arrive meanwhile are ignored.
     */
    private static boolean tried;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to every view
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected int getResLayout() {
        return R.layout.activity_scan_qr_code;
    }

    @Override
    protected void beforeInflation() {

    }

    /**
     * Sets the static activity first because the key listener, adapter, scan handler and helpers
     * all read it, then wires search, sync and scanning, and finally starts a silent sync.
     */
    @Override
    protected void afterInflation(Bundle savedInstanceState) {
        activity = this;
        // Cleared on every creation so a new instance starts ready to accept a scan.
        tried = false;

        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Search
        searchField = findViewById(R.id.editText_search);

        // Scanner
        mScannerView = findViewById(R.id.qrdecoderview);

        // Handle search through keyboard
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN runs the search once per Enter press instead of
                // again on key-up; returning true consumes the key so no newline is typed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            CommonUtilities.hideSoftKeyboard(activity);
                            search();
                            return true;
                        default:
                            break;
                    }
                }
                // Every other key returns false so the field still handles normal typing.
                return false;
            }
        });

        // Find Ticket
        adapter = new TicketsAdapter(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Sync
        syncImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes sync show a success or failure dialog, unlike the silent sync
                // at startup.
                sync(true);
            }
        });

        // Scanner
        mScannerView.setAutoFocus(true);
        resultHandler = new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result result) {
                String scannedCode = result.getText();
                // Only the first result is processed; it sets tried, vibrates for 200 ms and opens
                // a dialog, and nothing clears tried except the dialog's own actions.
                if (!tried) {
                    tried = true;
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                        vibrator.vibrate(200);
                    String decryptedCode = "";
                    try {
                        // Base64 text may contain '+', and here every space in the scanned text is
                        // turned back into '+' before decrypting.
                        decryptedCode = scannedCode.replaceAll(" ", "+");
                        decryptedCode = AESCrypt.decrypt("YOUR_AES_KEY", decryptedCode);
                        // The decrypted text is read as name##code, so "NAME##CODE1" looks up code
                        // CODE1 and later shows NAME; text without "##" throws and falls into the
                        // catch below.
                        List<Ticket> list = Ticket.find(Ticket.class, "code =?", decryptedCode.split("##")[1]);
                        // No match shows a dialog whose dismissal clears tried and restarts the
                        // preview, so the user can sync and scan again.
                        if (list.size() == 0) {
                            dialog = Global.setDialogView(activity, "No ticket found with this QR. Please sync", false);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    tried = false;
                                    mScannerView.resumeCameraPreview(resultHandler);
                                }
                            });
                        } else {
                            ticket = list.get(0);
                            // The ticket's reservationId is matched against the id1 column to find
                            // the reservation whose name is shown as the holder.
                            Reservation reservation = Reservation.find(Reservation.class, "id1 =?", String.valueOf(ticket.reservationId)).get(0);
                            // autoDismiss, outside-touch cancel and back-cancel are all off, so
                            // only the two buttons or a successful upload can close it.
                            dialog = new MaterialDialog.Builder(activity).title("ACTIVATE").customView(R.layout.dialog_checkin, false).titleGravity(GravityEnum.CENTER).autoDismiss(false).canceledOnTouchOutside(false).cancelable(false).show();
                            TextView name = dialog.findViewById(R.id.textView_ticket_name);
                            name.setText(decryptedCode.split("##")[0]);
                            TextView status = dialog.findViewById(R.id.textView_status);
                            status.setText(ticket.status);
                            TextView message = dialog.findViewById(R.id.textView_head_name);
                            message.setText(reservation.name);

                            Button negative = dialog.findViewById(R.id.btn_negative);
                            negative.setText(R.string.cancel);
                            negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel resets ticket to an empty Ticket, clears tried and
                                    // resumes the preview so the next code is handled.
                                    ticket = new Ticket();
                                    tried = false;
                                    dialog.dismiss();
                                    mScannerView.resumeCameraPreview(resultHandler);
                                }
                            });

                            Button positive = dialog.findViewById(R.id.btn_positive);
                            positive.setText(R.string.activate);
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Activation first secures camera and storage permissions,
                                    // which leads to the camera and upload flow.
                                    checkPicturePermissions();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Fallback for any exception above: decryptedCode still holds the
                        // space-repaired raw text if decryption failed, or the decrypted text if
                        // the split failed, and that whole string is matched as a ticket code.
                        if (Ticket.find(Ticket.class, "code = ?", decryptedCode).size() == 0) {
                            dialog = Global.setDialogView(activity, "No ticket found with this QR. Please sync", false);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ticket = new Ticket();
                                    tried = false;
                                    mScannerView.resumeCameraPreview(resultHandler);
                                }
                            });
                        } else {
                            // Unlike the decrypted path, the displayed name here comes from the
                            // stored ticket rather than from the QR text.
                            ticket = Ticket.find(Ticket.class, "code = ?", decryptedCode).get(0);
                            Reservation reservation = Reservation.find(Reservation.class, "id1 =?", String.valueOf(ticket.reservationId)).get(0);
                            dialog = new MaterialDialog.Builder(activity).title("ACTIVATE").customView(R.layout.dialog_checkin, false).titleGravity(GravityEnum.CENTER).autoDismiss(false).canceledOnTouchOutside(false).cancelable(false).show();
                            TextView name = dialog.findViewById(R.id.textView_ticket_name);
                            name.setText(ticket.name);
                            TextView status = dialog.findViewById(R.id.textView_status);
                            status.setText(ticket.status);
                            TextView message = dialog.findViewById(R.id.textView_head_name);
                            message.setText(reservation.name);

                            Button negative = dialog.findViewById(R.id.btn_negative);
                            negative.setText(R.string.cancel);
                            negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ticket = new Ticket();
                                    tried = false;
                                    dialog.dismiss();
                                    mScannerView.resumeCameraPreview(resultHandler);
                                }
                            });

                            Button positive = dialog.findViewById(R.id.btn_positive);
                            positive.setText(R.string.activate);
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkPicturePermissions();
                                }
                            });
                        }
                    }

                }
            }
        };
        // Registered here and again in onResume, so the callback is attached before the camera
        // starts.
        mScannerView.setResultHandler(resultHandler);
        sync(false);
    }

    /**
     * Back does nothing, so logging out is the way to leave this screen.
     */
    @Override
    public void onBackPressed() {
        // Do Nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again before startCamera so results after returning from the camera
        // or cropper reach the same callback.
        mScannerView.setResultHandler(resultHandler);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the preview while paused frees the camera for the camera app launched by
        // takePicture.
        mScannerView.stopCamera();
    }

    @OnClick(R.id.button_search)
    public void search() {
        // Results are always cleared first, so an empty query simply leaves the list empty.
        adapter.clear();
        if (!searchField.getText().toString().equals("")) {
            // Wrapping the text in % makes LIKE match substrings, so "12" finds a code such as
            // "A123".
            String search = "%" + searchField.getText().toString() + "%";
            // A ticket matches when any one of name, phone_number or code contains the text.
            List<Ticket> list = Select.from(Ticket.class).whereOr(Condition.prop("name").like(search), Condition.prop("phone_number").like(search), Condition.prop("code").like(search)).list();

            for (Ticket object : list) {
                adapter.insert(object);
            }
        }
    }

    /**
     * Opens the same activation dialog as a scan, for a ticket picked from the search list; it
     * writes the ticket onto the stored activity instance because the upload reads that instance
     * field.
     */
    public static void showTicketDialog(Activity activity, Ticket ticket) {
        CommonUtilities.hideSoftKeyboard(activity);
        // The picture upload sends the id of the ticket held by the scanner activity
        ((EventQRCodeScannerActivity) EventQRCodeScannerActivity.activity).ticket = ticket;
        // get(0) expects a reservation whose id1 equals the ticket's reservationId.
        Reservation reservation = Reservation.find(Reservation.class, "id1 =?", String.valueOf(ticket.reservationId)).get(0);
        dialog = new MaterialDialog.Builder(activity).title("ACTIVATE").customView(R.layout.dialog_checkin, false).titleGravity(GravityEnum.CENTER).autoDismiss(false).canceledOnTouchOutside(false).cancelable(false).show();
        TextView name = dialog.findViewById(R.id.textView_ticket_name);
        name.setText(ticket.name);
        TextView status = dialog.findViewById(R.id.textView_status);
        status.setText(ticket.status);
        TextView message = dialog.findViewById(R.id.textView_head_name);
        message.setText(reservation.name);

        Button negative = dialog.findViewById(R.id.btn_negative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also clears the search text and list, then resumes scanning with tried
                // reset.
                tried = false;
                dialog.dismiss();
                searchField.setText("");
                adapter.clear();
                mScannerView.resumeCameraPreview(resultHandler);
            }
        });

        Button positive = dialog.findViewById(R.id.btn_positive);
        positive.setText(R.string.activate);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search state is cleared before activation; the dialog itself stays open
                // until the upload succeeds.
                searchField.setText("");
                adapter.clear();
                checkPicturePermissions();
            }
        });
    }

    /**
     * On API 23 and up, only the permissions still denied are requested under code 0, whose answer
     * arrives in onRequestPermissionsResult; when both are already granted, or on older versions,
     * the camera opens at once.
     */
    private static void checkPicturePermissions() {
        // Runtime permissions for Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                List<String> permissions = new ArrayList<>();
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                    permissions.add(Manifest.permission.CAMERA);
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                String[] perms = permissions.toArray(new String[0]);
                activity.requestPermissions(perms, 0);
            } else {
                takePicture();
            }
        } else {
            takePicture();
        }
    }

    /**
     * Launches the camera app only if one can handle ACTION_IMAGE_CAPTURE, writing the photo to a
     * new file in the public Pictures directory.
     */
    private static void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // Create Intent To Take a Picture
        // Ensure an activity exists to take the intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File file = null;
            try {
                // Create a file where the photo should go
                file = createImageFile();
            } catch (Exception e) {
                // If the file can't be created, file stays null and nothing is launched, so the
                // activation dialog stays open with no further action.
                CommonUtilities.logError("Can't create file to take picture!");
            }
            // Continue only if the File was successfully created
            if (file != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fileUri = Uri.fromFile(file);
                } else {
                    fileUri = FileProvider.getUriForFile(activity, "co.alvedex.sandbox_activation18.android.fileprovider", file);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // Gives the camera app access to the content URI it must write to.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The result returns to onActivityResult with REQUEST_IMAGE_CAPTURE.
                activity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the request made in checkPicturePermissions.
            case 0: {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        // A single refusal among the requested permissions shows the message and
                        // stops, so takePicture runs only when every requested permission was
                        // granted.
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Global.setDialogView(activity, "Camera Permission is needed in order to continue", false);
                            return;
                        }
                    }
                    takePicture();

                } else {
                    // An empty result array means the request was interrupted, which is answered
                    // with the generic message.
                    Global.setDialogView(activity, "Permission is needed in order to continue", false);
                }

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles two stages: a finished photo starts the cropper, and the cropper's result is
        // encoded and uploaded; a cancelled photo does nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            grabImage();
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // The cropped image is read back from the URI the cropper returns.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);

                    // convert image to base64 string
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect and the 500x500 JPEG
                    // from the cropper is re-encoded as PNG.
                    photo.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    String str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    // The server receives a data URI, i.e. the prefix followed by the base64 text.
                    String imageStr = "data:image/png;base64," + str;

                    try {
                        // Delete the FULL file (The uncropped file)
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileUri.getLastPathSegment());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        CommonUtilities.logError(e.toString());
                    }

                    try {
                        loading = CommonUtilities.createProgressDialog(activity, "Adding");
                        JSONObject request = new JSONObject();
                        // Uses the ticket set by the scan or by showTicketDialog.
                        request.put("ticket_id", ticket.id1);
                        request.put("picture", imageStr);

                        final String serverURL = CommonUtilities.getLocalURL(activity, "home/add_picture");
                        PostRequest jsObjRequest = new PostRequest(serverURL, request, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    loading.dismiss();
                                    String success = response.getString("success");
                                    String message = response.getString("message");
                                    // On success the activation dialog closes and scanning
                                    // restarts; on failure the server message is shown while the
                                    // activation dialog stays open and tried stays true, so the
                                    // user can retry or cancel.
                                    if (success.equals("1")) {
                                        dialog.dismiss();
                                        Global.setDialogView(activity, "Ticket activated successfully", true);
                                        tried = false;
                                        mScannerView.resumeCameraPreview(resultHandler);
                                    } else {
                                        Global.setDialogView(activity, message, false);
                                    }
                                } catch (JSONException e) {
                                    CommonUtilities.logError(e.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                loading.dismiss();
                                CommonUtilities.handleError(activity, error, true);
                            }
                        });

                        // Zero retries: a timed-out upload goes to the error listener once instead
                        // of being sent again.
                        RetryPolicy policy = new DefaultRetryPolicy(CommonUtilities.timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                        jsObjRequest.setRetryPolicy(policy);

                        VolleySingleton.getInstance(activity).addToRequestQueue(jsObjRequest);
                    } catch (Exception e) {
                        CommonUtilities.logError(e.toString());
                    }
                } catch (IOException e) {
                    CommonUtilities.logError(e.toString());
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cropper error is only logged, leaving the activation dialog open.
                CommonUtilities.logError(result.getError().toString());
            }
        }
    }

    /**
     * Starts the cropper on the captured photo with a 1:1 frame and a requested 500x500 JPEG; its
     * result returns with CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void grabImage() {
        CropImage.activity(fileUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setRequestedSize(500, 500)
                .start(activity);
    }

    /**
     * Names the file with a prefix such as JPEG_ddMMyyyy_HHmmss_; createTempFile appends generated
     * characters before ".jpg", so two photos in the same second still get distinct names.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat formater = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.ENGLISH);
        String timeStamp = formater.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Sends the event id, the stored last_update stamp and offset 0, then on success hands both
     * returned arrays to CommonUtilities and saves a new stamp for the next call; feedback only
     * controls the result dialogs, while network errors always go through handleError.
     */
    public void sync(final boolean feedback) {
        try {
            loading = CommonUtilities.createProgressDialog(activity, "Syncing");
            JSONObject request = new JSONObject();
            request.put("event_id", Global.user.eventId);
            request.put("last_update", Global.user.lastUpdate);
            request.put("offset", 0);

            final String serverURL = CommonUtilities.getURL(activity, "get_event_reservations");
            PostRequest jsObjRequest = new PostRequest(serverURL, request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        loading.dismiss();

                        String success = response.getString("success");
                        String message = response.getString("message");

                        if (success.equals("1")) {
                            // Update Reservations
                            CommonUtilities.updateReservations(response.getJSONArray("reservations"));

                            // Update Tickets
                            CommonUtilities.updateTickets(response.getJSONArray("tickets"));

                            // Store the server time of this update
                            Calendar calendar = Calendar.getInstance(CommonUtilities.tz);
                            // Adds Global.getTimeDifference to the device time, so with a
                            // difference of 120000 ms the saved stamp reads two minutes ahead of
                            // the device clock.
                            calendar.setTimeInMillis(calendar.getTimeInMillis() + Global.getTimeDifference());
                            // English locale keeps day and month names the same regardless of
                            // device language, e.g. "Mon 01 Jan 2024 10:00:00 +0000" shape.
                            SimpleDateFormat formater = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                            Global.user.lastUpdate = formater.format(calendar.getTime());
                            // Saving the user persists lastUpdate, so the next sync, even after
                            // restart, asks only from this point.
                            Global.user.save();

                            if (feedback) {
                                Global.setDialogView(activity, "Syncing Successful", true);
                            }
                        } else {
                            if (feedback) {
                                Global.setDialogView(activity, message, false);
                            }
                        }
                    } catch (JSONException e) {
                        CommonUtilities.logError(e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loading.dismiss();
                    CommonUtilities.handleError(activity, error, true);
                }
            });

            // Sync uses its own fixed 60-second timeout with no retries, separate from
            // CommonUtilities.timeOut used by the upload and logout.
            int socketTimeout = 60000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);

            VolleySingleton.getInstance(activity).addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            CommonUtilities.logError(e.toString());
        }
    }

    /**
     * Asks for confirmation, then signs the device out on the server; only a success response
     * clears the stored user and replaces this screen with LoginActivity.
     */
    @OnClick(R.id.btn_log_out)
    @SuppressLint("SetTextI18n")
    public void logOut() {
        // A local dialog, separate from the static activation dialog field, so logging out does
        // not replace it.
        final Dialog dialog = new MaterialDialog.Builder(activity).title("LOG OUT").customView(R.layout.dialog_two_actions, false).titleGravity(GravityEnum.CENTER).show();
        TextView message = dialog.findViewById(R.id.textView_message);
        message.setText("Are you sure you want to log out?");

        Button negative = dialog.findViewById(R.id.btn_negative);
        negative.setText("No");
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button positive = dialog.findViewById(R.id.btn_positive);
        positive.setText("Yes");
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final Dialog loading = CommonUtilities.createProgressDialog(activity, "Signing Out");

                try {
                    JSONObject request = new JSONObject();
                    // The server identifies the session to end by the stored device UUID.
                    request.put("device_uuid", Global.user.deviceUUID);
                    final String serverURL = CommonUtilities.getURL(activity, "sign_out_admin");
                    PostRequest jsObjRequest = new PostRequest(serverURL, request, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                loading.dismiss();

                                String success = response.getString("success");
                                String message = response.getString("message");

                                if (success.equals("1")) {
                                    // The user is cleared before the activity closes, so
                                    // LoginActivity starts without stored credentials.
                                    Global.user.clear();
                                    activity.finish();
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else {
                                    // On a failure response the user stays signed in and remains
                                    // on this screen.
                                    Global.setDialogView(activity, message, false);
                                }
                            } catch (JSONException e) {
                                CommonUtilities.logError(e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading.dismiss();
                            CommonUtilities.handleError(activity, error, true);
                        }
                    });

                    RetryPolicy policy = new DefaultRetryPolicy(CommonUtilities.timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                    jsObjRequest.setRetryPolicy(policy);

                    VolleySingleton.getInstance(activity).addToRequestQueue(jsObjRequest);
                } catch (Exception e) {
                    // If building or queueing the request throws, the progress dialog is closed
                    // here because no listener will ever run.
                    loading.dismiss();
                    CommonUtilities.logError(e.toString());
                }
            }
        });
    }
}
