/*
 * Activity for editing an event's main picture and its set of named theme colors. onCreate wires
 * the views, reads the event number from the "profile" preferences, loads the stored image into
 * the crop view, seeds twelve color entries from local color settings, then listens to the
 * Firestore document events/event<N>/details/profile, whose "colors" array replaces the list and
 * is copied into profile strings. The gallery button gets photo permission and starts a picker,
 * onActivityResult puts the picked bitmap into the crop view, and the upload button crops,
 * compresses and uploads it, then stores its download URL in Firestore. The color button writes
 * the picker's color into the selected entry, and the save button pushes the whole list and then
 * the invitation colors; the fields colors, colorsChanged and hasNewImage carry state between
 * these steps, and onDestroy removes the listener.
 */
package com.mivedor.quinceanera.planner.organizer.Administration;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.imagepicker.ImageDecoder;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Design extends AppCompatActivity {

    String logTag = "Design";

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    NestedScrollView scrollView;
    CropView cropView;
    Button galleryButton, uploadButton;
    ProgressBar uploadProgress;
    TextView mainImageLabel;
    RecyclerView colorsList;
    ColorPickerView colorPicker;
    Button colorButton;
    TextView colorsLabel;
    Button saveButton;
    ProgressBar saveProgress;
    TextView saveTitle;

    /**
     * Ordered list of color entries, each a map with "title" (label text), "color" (hex string)
     * and "id" (settings key); the adapter, the color button and the save button all work on this
     * same list, and the profile listener may replace it wholesale.
     */
    ArrayList<HashMap<String, Object>> colors;
    ColorsAdapter colorsAdapter;
    CommonUtils utils = new CommonUtils();
    /**
     * Set by the color button and cleared only after a successful save; while true, back asks for
     * confirmation instead of finishing, and save actually writes to Firestore.
     */
    Boolean colorsChanged = false;
    /**
     * Horizontal, non-reversed layout for the color strip; it is built at field initialization
     * with this activity as its context.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    /**
     * Position in colors that the color button overwrites; nothing in this class changes it from
     * 0.
     */
    int selectedIndex = 0;
    /**
     * Works as a flag with values 0 and 1: set to 1 by onActivityResult when a picker returns a
     * result, and required to be 1 before an upload is attempted.
     */
    int hasNewImage = 0;
    /**
     * Makes updateColorsList set the picker's starting color only once, so later list refreshes
     * don't reset what the user is choosing.
     */
    Boolean pickerInitialized = false;

    FirebaseFirestore firestore;
    FirebaseStorage storage;
    /**
     * Root of the default Storage bucket; upload paths are built under it from eventNumber.
     */
    StorageReference storageRef;
    /**
     * Handle for the profile document listener, kept so onDestroy can detach it.
     */
    ListenerRegistration listenerRegistration;

    SharedPreferences profilePrefs;
    /**
     * Read from the "profile" preferences in onCreate and used in every Firestore and Storage path
     * this activity touches, as "event" + eventNumber.
     */
    String eventNumber;

    private FirebaseAnalytics analytics;

    /**
     * Looks up every view and attaches the click and touch handlers; it runs before firestore,
     * storageRef and eventNumber are assigned in onCreate, so the handlers only use them later,
     * when a click happens.
     */
    public void initViews(){
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unsaved color edits, the shared exit dialog decides whether to leave;
                // without them, the screen just closes.
                if(colorsChanged == true) {
                    utils.showExitDialog(Design.this);
                } else {
                    finish();
                }
            }
        });
        scrollView = findViewById(R.id.scrollView);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens if either READ_EXTERNAL_STORAGE is granted or, on API 33 and
                // up, READ_MEDIA_IMAGES is granted; only when neither holds does the permission
                // path below run.
                if (ContextCompat.checkSelfPermission(Design.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(Design.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {
                    // The system request is made only once, tracked by the askedForPhotoPermission
                    // profile flag; after that the app's own dialog is shown instead of asking
                    // again.
                    if (utils.getProfileInt("askedForPhotoPermission", getBaseContext()) == 0) {
                        // Below API 33 the request asks for WRITE_EXTERNAL_STORAGE; from 33 on it
                        // asks for READ_MEDIA_IMAGES, with request code 101 in both cases.
                        if (Build.VERSION.SDK_INT < 33) {
                            ActivityCompat.requestPermissions(Design.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            utils.putProfileInt("askedForPhotoPermission", 1, getBaseContext());
                        } else {
                            // The flag is stored before the request here, so even when the request
                            // throws and the settings screen opens instead, later taps go to the
                            // permission dialog.
                            utils.putProfileInt("askedForPhotoPermission", 1, getBaseContext());
                            try {
                                ActivityCompat.requestPermissions(Design.this,
                                        new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                            } catch (Exception e3) {
                                Logger.debug(logTag, "media 8 exc:" + e3);
                                Intent intent = new Intent();
                                // Opens the system media-management settings screen with request
                                // code 101; its result also reaches onActivityResult, which
                                // decodes any result other than canceled.
                                intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                                startActivityForResult(intent, 101);
                            }
                        }
                    } else {
                        utils.showPhotoPermissionDialog(Design.this);
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        Logger.debug(logTag, "media 4:" + e);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.Upload_from_the_gallery)), 1);
                    }
                }
            }
        });
        uploadButton = findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Upload needs both a non-null cropView.crop() and a picture picked in this session
                // (hasNewImage == 1). Otherwise the user is asked to choose an image.
                if(cropView.crop() != null && hasNewImage == 1){
                    utils.setLoading(uploadButton, uploadProgress, 255, 255, 255);
                    // The Storage object name is fixed per event, so each upload replaces that
                    // event's previous main image.
                    String imagePath = "events/event"+eventNumber+"/images/main.jpg";
                    final StorageReference storageReference = storageRef.child(imagePath);

                    // The crop is scaled with 1000 by 1000 passed as bounds before compression, so
                    // the upload size does not track the source photo's resolution.
                    Bitmap scaled = utils.scaleBitmap(cropView.crop(), 1000, 1000);
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File mydir = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    // One file in the app's private imageDir is reused for every upload and
                    // overwritten each time; it only stages the JPEG for putFile.
                    File file = new File(mydir, "profile.jpg");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // JPEG quality 65 out of 100; if writing fails, the button is restored and
                        // an error shown, and the upload never starts.
                        scaled.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        utils.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        utils.showImageUploadError(getBaseContext());
                        return;
                    } finally {
                        try {
                            // Closing happens in finally so the stream is released on both the
                            // success and the early-return path; a close failure is only printed.
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    StorageMetadata.Builder builder = new StorageMetadata.Builder();
                    builder.setContentType("image/jpg");
                    StorageMetadata metadata = builder.build();

                    // Two-stage chain: the continuation turns a finished upload into a
                    // getDownloadUrl task, and rethrowing an upload failure makes the chained task
                    // fail, so onComplete also sees the failure.
                    storageReference.putFile(Uri.fromFile(new File(file.getAbsolutePath())), metadata)
                            .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        utils.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        utils.showImageUploadError(getBaseContext());
                                        Logger.error(logTag, "Error updating document", task.getException());
                                        throw task.getException();
                                    }
                                    return storageReference.getDownloadUrl();
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    // A successful result here means both the upload and the URL
                                    // lookup succeeded; the URL string is then written as "image"
                                    // into the event's images/main document.
                                    if (task.isSuccessful()) {
                                        Logger.debug(logTag, "metadata: "+task.getResult());
                                        final String imageUrl = task.getResult().toString();
                                        final HashMap<String, Object> images = new HashMap<String, Object>() {{
                                            put("image", imageUrl);
                                        }};
                                        // SetOptions.merge() writes only the "image" field,
                                        // keeping other fields of images/main and creating the
                                        // document if it is missing.
                                        firestore.collection("events").document("event"+eventNumber).collection("images").document("main").set(images, SetOptions.merge())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // The spinner is cleared only after the Firestore
                                                        // write finishes, so it covers upload, URL lookup
                                                        // and document write together.
                                                        utils.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                                        utils.showSuccessMessage(getBaseContext());
                                                        analytics.logEvent("upload_photo_success", null);
                                                        analytics.setUserProperty("photo", "Yes");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        utils.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                                        utils.showImageUploadError(getBaseContext());
                                                        Logger.error(logTag, "Error updating document", e);
                                                    }
                                                });
                                    } else {
                                        utils.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        utils.showImageUploadError(getBaseContext());
                                        Logger.error(logTag, "Error updating document", task.getException());
                                    }
                                }
                            });
                } else {
                    utils.showChooseImageToast(getBaseContext());
                }
            }
        });
        uploadProgress = findViewById(R.id.uploadPB);
        mainImageLabel = findViewById(R.id.mainImageLabel);
        colorPicker = findViewById(R.id.colorPickerView);
        colorButton = findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the color of the entry at selectedIndex in place; for example an
                // opaque picker color 0xFF8D80FF becomes "ff8d80ff" from toHexString, and
                // substring(2) drops the alpha pair to store "8d80ff".
                HashMap<String, Object> color = colors.get(selectedIndex);
                color.put("color", Integer.toHexString(colorPicker.getSelectedColor()).substring(2));
                colors.set(selectedIndex, color);
                // Refreshes the strip and marks unsaved changes, which turns on the back-button
                // dialog and makes save write to Firestore.
                updateColorsList();
                colorsChanged = true;
            }
        });
        colorsLabel = findViewById(R.id.colorsLabel);
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without edits, no write is made and the success toast is still shown.
                if(colorsChanged == true){
                    utils.setLoading(saveButton, saveProgress, 255, 255, 255);
                    // Sends the whole colors list as the "colors" field of the profile document;
                    // update() changes only that field and fails if the document does not exist,
                    // in which case the failure listener resets the button and shows an error.
                    firestore.collection("events").document("event"+eventNumber).collection("details").document("profile").update("colors", colors)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The flag is cleared only on success, so after a failed save
                                    // the edits still count as unsaved.
                                    colorsChanged = false;
                                    utils.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    analytics.logEvent("design_updated", null);
                                    analytics.setUserProperty("design", "Yes");

                                    utils.updateWidgets(getApplicationContext(), getBaseContext());

                                    // Runs after the profile write succeeds, so the invitation
                                    // document is updated only after colors were saved.
                                    saveInvitationColors();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Logger.error(logTag, "Error updating document", e);
                                    utils.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                } else {
                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }

            }
        });
        saveProgress = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);

        utils.setFont(galleryButton, "demi", getBaseContext());
        utils.setFont(uploadButton, "demi", getBaseContext());
        utils.setFont(mainImageLabel, "recoleta-m", getBaseContext());
        utils.setFont(colorButton, "demi", getBaseContext());
        utils.setFont(colorsLabel, "recoleta-m", getBaseContext());
        utils.setFont(saveButton, "demi", getBaseContext());
        utils.setFont(saveTitle, "regular", getBaseContext());

        utils.styleRoundedButton(galleryButton, 15);
        utils.styleRoundedButton(uploadButton, 15);
        utils.styleRoundedButton(colorButton, 15);
        utils.styleRoundedButton(saveButton, 15);

        // Returning false leaves the event for the crop view's own gesture handling; the listener
        // only changes how the parent scroll view reacts.
        cropView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // keep the scroll view from taking over crop gestures
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Builds a map of the four invitation color ids and their values from utils.getColorSetting,
     * the same ids the profile listener stores with putProfileString, and updates the invitation
     * document with them.
     */
    public void saveInvitationColors() {
        HashMap<String, Object> invitation = new HashMap<String, Object>();
        invitation.put("invitationBackgroundColor", utils.getColorSetting("invitationBackgroundColor", getBaseContext()));
        invitation.put("invitationTitleColor", utils.getColorSetting("invitationTitleColor", getBaseContext()));
        invitation.put("invitationTextColor", utils.getColorSetting("invitationTextColor", getBaseContext()));
        invitation.put("invitationButtonColor", utils.getColorSetting("invitationButtonColor", getBaseContext()));

        // update() touches only these four fields; a failure is logged and nothing is shown to the
        // user, and the success callback does nothing.
        firestore.collection("events").document("event"+eventNumber).collection("details").document("invitation").update(invitation)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.error(logTag, "Error updating document", e);
                    }
                });
    }

    /**
     * Pushes the current colors list to the strip, creating and attaching the adapter on the first
     * call and handing the list to updateColors afterwards, so a list replaced by the profile
     * listener reaches the adapter too.
     */
    public void updateColorsList() {
        Logger.debug(logTag,"colorsList:"+colors);

        if(colorsAdapter == null) {
            colorsAdapter = new ColorsAdapter(Design.this, colors);
            try {
                // Adapter attachment errors are printed and ignored; colorsAdapter stays set, so
                // later calls go through updateColors.
                colorsList.setAdapter(colorsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            colorsAdapter.updateColors(colors);
        }

        if(pickerInitialized == false) {
            pickerInitialized = true;
            // Starting color of the picker, applied once per activity instance.
            colorPicker.setColor(Color.parseColor("#8D80FF"), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, "result:"+resultCode);
        // Any result other than RESULT_CANCELED is decoded, and requestCode is not checked.
        // Only a real pick should set hasNewImage, because it gates the upload.
        if (resultCode != RESULT_CANCELED) {
            // The decoded bitmap replaces whatever the crop view showed, including the image
            // loaded from mainImage in onCreate.
            Bitmap imageBitmap = ImageDecoder.getImageFromResult(Design.this, resultCode, data);
            hasNewImage = 1;
            cropView.setImageBitmap(imageBitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design);
        this.initViews();

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // An event number missing from preferences comes back as an empty string, and every
        // document path below is built from whatever value this returns.
        eventNumber = profilePrefs.getString("eventNumber", "");

        String mainImage = utils.getProfileString("mainImage", getBaseContext());
        // Shows the saved main image, or the emptyphotolarge placeholder, in the crop view before
        // any pick.
        utils.loadImageWithCallback(mainImage, "emptyphotolarge", cropView, null, true, getBaseContext());

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        analytics = FirebaseAnalytics.getInstance(Design.this);

        colorsList = findViewById(R.id.listView);
        // The strip is set up before any color entries exist; updateColorsList at the end of
        // onCreate attaches the adapter.
        colorsList.setHasFixedSize(true);
        colorsList.setVerticalScrollBarEnabled(false);
        colorsList.setLayoutManager(layoutManager);
        // Default list of twelve entries, one per themable element, each seeded from the locally
        // stored color setting of its id; these show until the profile snapshot arrives and may be
        // replaced by it.
        colors = new ArrayList<>();
        final HashMap<String, Object> countdownText = new HashMap<String, Object>() {{
            put("title", getString(R.string.Countdown));
            put("color", utils.getColorSetting("countdownTextColor", getBaseContext()));
            put("id", "countdownTextColor");
        }};
        colors.add(countdownText);
        final HashMap<String, Object> countdownTitle = new HashMap<String, Object>() {{
            put("title", getString(R.string.Countdown));
            put("color", utils.getColorSetting("countdownTitleColor", getBaseContext()));
            put("id", "countdownTitleColor");
        }};
        colors.add(countdownTitle);
        final HashMap<String, Object> countdownBackground = new HashMap<String, Object>() {{
            put("title", getString(R.string.Countdown));
            put("color", utils.getColorSetting("countdownBackgroundColor", getBaseContext()));
            put("id", "countdownBackgroundColor");
        }};
        colors.add(countdownBackground);
        final HashMap<String, Object> navbarText = new HashMap<String, Object>() {{
            put("title", getString(R.string.Upper_bar));
            put("color", utils.getColorSetting("navbarTextColor", getBaseContext()));
            put("id", "navbarTextColor");
        }};
        colors.add(navbarText);
        final HashMap<String, Object> navbarBackground = new HashMap<String, Object>() {{
            put("title", getString(R.string.Upper_bar));
            put("color", utils.getColorSetting("navbarBackgroundColor", getBaseContext()));
            put("id", "navbarBackgroundColor");
        }};
        colors.add(navbarBackground);
        final HashMap<String, Object> tabbarText = new HashMap<String, Object>() {{
            put("title", getString(R.string.Lower_bar));
            put("color", utils.getColorSetting("tabbarTextColor", getBaseContext()));
            put("id", "tabbarTextColor");
        }};
        colors.add(tabbarText);
        final HashMap<String, Object> tabbarUnselected = new HashMap<String, Object>() {{
            put("title", getString(R.string.Lower_bar));
            put("color", utils.getColorSetting("tabbarUnselectedColor", getBaseContext()));
            put("id", "tabbarUnselectedColor");
        }};
        colors.add(tabbarUnselected);
        final HashMap<String, Object> tabbarBackground = new HashMap<String, Object>() {{
            put("title", getString(R.string.Lower_bar));
            put("color", utils.getColorSetting("tabbarBackgroundColor", getBaseContext()));
            put("id", "tabbarBackgroundColor");
        }};
        colors.add(tabbarBackground);
        final HashMap<String, Object> invitationBackground = new HashMap<String, Object>() {{
            put("title", getString(R.string.Invitation));
            put("color", utils.getColorSetting("invitationBackgroundColor", getBaseContext()));
            put("id", "invitationBackgroundColor");
        }};
        colors.add(invitationBackground);
        final HashMap<String, Object> invitationTitle = new HashMap<String, Object>() {{
            put("title", getString(R.string.Invitation));
            put("color", utils.getColorSetting("invitationTitleColor", getBaseContext()));
            put("id", "invitationTitleColor");
        }};
        colors.add(invitationTitle);
        final HashMap<String, Object> invitationText = new HashMap<String, Object>() {{
            put("title", getString(R.string.Invitation_text));
            put("color", utils.getColorSetting("invitationTextColor", getBaseContext()));
            put("id", "invitationTextColor");
        }};
        colors.add(invitationText);
        final HashMap<String, Object> invitationButton = new HashMap<String, Object>() {{
            put("title", getString(R.string.Invitation));
            put("color", utils.getColorSetting("invitationButtonColor", getBaseContext()));
            put("id", "invitationButtonColor");
        }};
        colors.add(invitationButton);

        // Each snapshot that carries a "colors" field replaces the whole list with the server's
        // array, saves each entry's color under its id as a profile string, restyles the
        // navigation bar and refreshes the strip; colorsChanged is left untouched.
        listenerRegistration = firestore.collection("events").document("event"+eventNumber).collection("details").document("profile")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            Logger.error(logTag, "Listen failed.", e);
                            return;
                        }

                        // Snapshots without data or without a "colors" field keep the current
                        // list, so the local defaults stay in use for events that never saved
                        // colors.
                        if (snapshot != null && snapshot.getData() != null && snapshot.getData().get("colors") != null) {
                            colors = (ArrayList<HashMap<String, Object>>) snapshot.getData().get("colors");

                            for(int i = 0; i < colors.size(); i++){
                                // Every entry must have non-null "id" and "color" values here,
                                // since toString is called on both.
                                utils.putProfileString(colors.get(i).get("id").toString(), colors.get(i).get("color").toString(), getBaseContext());
                            }
                            // The navbar is restyled after the colors are stored, so it can pick
                            // up the stored values; the title is then set to the literal text
                            // DESIGN.
                            utils.styleNavbar(navigationBar, navigationTitle, backButton, null, null,"edit", getBaseContext());
                            navigationTitle.setText("DESIGN");

                            updateColorsList();
                        }
                    }
                });

        // Shows the default list right away; the listener's first callback refreshes it again once
        // data arrives.
        updateColorsList();
        utils.styleNavbar(navigationBar, navigationTitle, backButton, null, null,"edit", getBaseContext());
        navigationTitle.setText(R.string.Design);
        utils.hideSystemUi(getWindow());
        getWindow().setSoftInputMode(3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the profile listener so no more snapshots reach this finished activity.
        listenerRegistration.remove();
    }
}
