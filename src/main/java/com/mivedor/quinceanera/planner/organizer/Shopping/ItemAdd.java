/*
 * Lets the user create or edit one shopping or registry item stored in Firestore under
 * events/event<eventNumber>/<itemType>, with an optional cropped image uploaded to Firebase
 * Storage. onCreate first calls initViews, which reads the item map from the intent and wires
 * every listener, then reads the event number, loads any existing image, and either attaches a
 * snapshot listener (edit mode) or starts a blank map and hides the upload section (new mode). The
 * text watchers write straight into itemData and set hasChanges, and the save button either
 * updates the existing document or adds a new one. When a new item is added after a gallery pick,
 * the save path chains into uploadImage with createdWithImage set, so upload feedback is shown on
 * the save button instead of the upload button.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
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
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemAdd extends AppCompatActivity {
    /**
     * Created in onCreate and used only for the screen-open event at its end.
     */
    private FirebaseAnalytics analytics;
    String eventNumber;
    /**
     * The "profile" preferences file, read once in onCreate for the event number.
     */
    SharedPreferences prefs;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    NestedScrollView scrollView;
    CropView cropView;
    Button galleryButton;
    RelativeLayout uploadLayout;
    Button uploadButton;
    ProgressBar uploadProgress;
    TextView imageCropLabel;
    EditText titleEditText;
    TextView titleLabel;
    EditText descriptionEditText;
    TextView descriptionLabel;
    EditText linkEditText;
    TextView linkLabel;
    Button saveButton;
    ProgressBar saveProgress;
    TextView saveTitle;
    String tag = "ItemAdd";
    CommonUtils ui = new CommonUtils();
    /**
     * Set by the text watchers and cleared after a successful write; the back button and the save
     * button both check it.
     */
    Boolean hasChanges = false;
    /**
     * Stays 0 until onActivityResult decodes a picked image, then is 1. The upload button and the
     * post-create upload both require 1.
     */
    int imagePicked = 0;
    // True while the image is uploaded right after a new item was created
    Boolean createdWithImage = false;
    FirebaseFirestore db;
    StorageReference storageRef;
    FirebaseStorage storage;
    /**
     * Holds the item's fields keyed by Firestore field name. It starts as the intent extra, is
     * replaced by a blank map for a new item, and is replaced again on every snapshot in edit
     * mode.
     */
    HashMap<String, Object> itemData;
    ListenerRegistration listenerRegistration;
    /**
     * registryCode is used only for the storage path of registry items. itemType names the
     * Firestore subcollection, and "shopping" chooses the purchased field on create.
     */
    String registryCode, itemType;

    /**
     * Passed to ui.loadImageWithCallback when the item already has an image URL. As a field, any
     * Picasso Target placed in it stays reachable for as long as the activity lives.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<Target>();

    /**
     * Copies the three editable fields from itemData into the inputs. Each key must be present,
     * since toString is called on the value. The inputs have no focus when this runs from onCreate
     * or the snapshot listener, so the watchers below do not mark these programmatic changes.
     */
    public void populateFields() {
        titleEditText.setText(itemData.get("title").toString());
        descriptionEditText.setText(itemData.get("description").toString());
        linkEditText.setText(itemData.get("initialUrl").toString());
    }

    public void initViews() {
        // The itemMap extra must carry a "type" entry, because itemType is taken from it here,
        // before onCreate replaces the map.
        itemData = (HashMap) getIntent().getSerializableExtra("itemMap");
        itemType = itemData.get("type").toString();
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved edits open the exit dialog instead of closing the screen directly.
                if(hasChanges) {
                    ui.showExitDialog(ItemAdd.this);
                } else {
                    finish();
                }
            }
        });
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        cropView = (CropView) findViewById(R.id.crop_view);
        galleryButton = (Button) findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request branch is taken only when READ_EXTERNAL_STORAGE is missing and
                // either the device is below API 33 or READ_MEDIA_IMAGES is also missing. On API
                // 33 and above, a granted READ_MEDIA_IMAGES is enough to open the picker.
                if (ContextCompat.checkSelfPermission(ItemAdd.this, //checking whether permission is granted or denied
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                ContextCompat.checkSelfPermission(ItemAdd.this, //checking whether permission is granted or denied
                                        Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {
                    // The stored flag makes the system prompt appear at most once. After it is set
                    // to 1, later taps without permission show the app's own permission dialog.
                    if (ui.getProfileInt("askedForPhotoPermission", getBaseContext()) == 0) {
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(ItemAdd.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            ui.putProfileInt("askedForPhotoPermission", 1, getBaseContext());
                        } else {
                            ui.putProfileInt("askedForPhotoPermission", 1, getBaseContext());
                            try {
                                ActivityCompat.requestPermissions(ItemAdd.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                            }
                            catch (Exception e) {
                                // If the runtime request throws, the code falls back to the
                                // media-management settings screen under the same request code
                                // 101.
                                Logger.log(tag, "media 8 exc:" + e);
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                                startActivityForResult(intent, 101);
                            }
                        }
                    } else {
                        ui.showPhotoPermissionDialog(ItemAdd.this);
                    }
                } else {
                    try {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 1);
                    }
                    catch (ActivityNotFoundException e) {
                        Logger.log(tag, "media 4:" + e);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.Upload_from_the_gallery)), 1);
                    }
                }
            }
        });
        uploadLayout = (RelativeLayout) findViewById(R.id.uploadLayout);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires both a non-null cropView.crop() and a gallery pick in this session, so
                // an image loaded from the stored link alone is not uploaded again.
                if (cropView.crop() != null && imagePicked == 1) {
                    uploadImage();
                } else {
                    ui.showChooseImageToast(getBaseContext());
                }
            }
        });
        uploadProgress = (ProgressBar) findViewById(R.id.uploadPB);
        imageCropLabel = (TextView) findViewById(R.id.imageCropLabel);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The focus check limits the write to user typing, so setText calls from
                // populateFields on an unfocused field leave hasChanges unchanged.
                if (titleEditText.hasFocus()) {
                    itemData.put("title", titleEditText.getText().toString());
                    hasChanges = true;
                    // Turns the label back to gray, which also clears the error colour a failed
                    // save puts on the title label.
                    ui.setGrayTextColor(titleLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (descriptionEditText.hasFocus()) {
                    itemData.put("description", descriptionEditText.getText().toString());
                    hasChanges = true;
                    ui.setGrayTextColor(descriptionLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        linkEditText = (EditText) findViewById(R.id.linkEditText);
        linkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (linkEditText.hasFocus()) {
                    itemData.put("initialUrl", linkEditText.getText().toString());
                    hasChanges = true;
                    ui.setGrayTextColor(linkLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        linkLabel = (TextView) findViewById(R.id.linkLabel);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ui.hideKeyboard(ItemAdd.this);
                // A missing or empty title blocks both the update path and the create path. For
                // example, title "" goes to the else branch, which marks the label and focuses the
                // field.
                if (itemData.get("title") != null && itemData.get("title").toString().length() > 0) {
                    // An id means the item already exists in Firestore and is updated in place.
                    // Without an id, a new document is added and its generated id is stored back.
                    if (itemData.get("id") != null) {
                        // With nothing changed, no write is made and the success toast is shown
                        // straight away.
                        if (hasChanges) {
                            ui.setLoading(saveButton, saveProgress, 255, 255, 255);
                            db.collection("events").document("event" + eventNumber)
                                    .collection(itemType)
                                    .document(itemData.get("id").toString())
                                    .update("title", itemData.get("title").toString(),
                                            "description", itemData.get("description").toString(),
                                            "initialUrl", itemData.get("initialUrl").toString())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            hasChanges = false;
                                            ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                            ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Logger.logError(tag, "Error updating document", e);
                                            ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                            ui.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        }
                                    });
                        } else {
                            ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                        }
                    } else {
                        // The save button stays in its loading state until the add finishes, or
                        // until the chained upload finishes when an image was picked.
                        ui.setLoading(saveButton, saveProgress, 255, 255, 255);
                        HashMap<String, Object> eventInfo = new HashMap<>();
                        eventInfo.put("title", itemData.get("title").toString());
                        eventInfo.put("description", itemData.get("description").toString());
                        eventInfo.put("initialUrl", itemData.get("initialUrl").toString());
                        // url starts as a copy of initialUrl. image is left empty until
                        // uploadImage writes the download URL into it.
                        eventInfo.put("url", itemData.get("initialUrl").toString());
                        eventInfo.put("image", "");
                        eventInfo.put("initialId", "");
                        eventInfo.put("group", "");
                        // addedDate is filled in by the server at write time rather than taken
                        // from the device clock.
                        eventInfo.put("addedDate", FieldValue.serverTimestamp());
                        // Only "shopping" gets purchased = "not"; any other type, such as
                        // registry, gets reservation = true.
                        if (itemType.equals("shopping")) {
                            eventInfo.put("purchased", "not");
                        } else {
                            eventInfo.put("reservation", true);
                        }
                        db.collection("events").document("event" + eventNumber)
                                .collection(itemType)
                                .add(eventInfo)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        hasChanges = false;
                                        // Storing the generated id makes later saves take the
                                        // update path and gives uploadImage the file name it
                                        // needs.
                                        itemData.put("id", documentReference.getId());
                                        if (imagePicked == 1) {
                                            // The flag routes uploadImage's feedback to the save
                                            // button, which is still showing its loading state.
                                            createdWithImage = true;
                                            uploadImage();
                                        } else {
                                            ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                            ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Logger.logError(tag, "Error updating document", e);
                                        ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                        ui.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    }
                } else {
                    // Reuses the email error style to mark the title label. The title watcher
                    // resets it once the user types.
                    ui.showEmailError(titleLabel);
                    titleEditText.requestFocus();
                }
            }
        });
        saveProgress = (ProgressBar) findViewById(R.id.savePB);
        saveTitle = (TextView) findViewById(R.id.saveTitle);

        ui.setFont((Button) galleryButton, "demi", getBaseContext());
        ui.setFont((Button) uploadButton, "demi", getBaseContext());
        ui.setFont((TextView) imageCropLabel, "regular", getBaseContext());
        ui.setFont((EditText) titleEditText, "demi", getBaseContext());
        ui.setFont((TextView) titleLabel, "regular", getBaseContext());
        ui.setFont((EditText) descriptionEditText, "regular", getBaseContext());
        ui.setFont((TextView) descriptionLabel, "regular", getBaseContext());
        ui.setFont((EditText) linkEditText, "regular", getBaseContext());
        ui.setFont((TextView) linkLabel, "regular", getBaseContext());
        ui.setFont((Button) saveButton, "demi", getBaseContext());
        ui.setFont((TextView) saveTitle, "regular", getBaseContext());

        ui.styleRoundedButton(galleryButton, 15);
        ui.styleRoundedButton(uploadButton, 15);
        ui.styleRoundedButton(saveButton, 15);

        // Keep the scroll view from stealing gestures while cropping
        cropView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing NestedScrollView from taking over drag gestures. Returning
                // false still lets CropView handle the event itself.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Needs itemData to hold an "id", since both the storage path and the Firestore document are
     * keyed by it. It also needs cropView to hold an image, because its crop is compressed and
     * uploaded. Every outcome resets either the upload button or the save button, depending on
     * createdWithImage.
     */
    public void uploadImage() {
        // In createdWithImage mode the save button is already loading, so the upload button is
        // left alone.
        if (!createdWithImage) {
            ui.setLoading(uploadButton, uploadProgress, 255, 255, 255);
        }
        // For example, eventNumber "42", type "shopping" and id "abc" give
        // "events/event42/shopping/abc.jpg". Registry items instead go to
        // "registry/shared/<registryCode>/abc.jpg", while the Firestore write below still targets
        // the event's subcollection.
        String path = "events/event" + eventNumber + "/" + itemType + "/" + itemData.get("id").toString() + ".jpg";
        if (itemType.equals("registry")) {
            path = "registry/shared/" + registryCode + "/" + itemData.get("id").toString() + ".jpg";
        }
        StorageReference imageRef = storageRef.child(path);
        Bitmap unscaledBitmap = cropView.crop();
        // The crop is passed through ui.scaleBitmap with 600 by 600 bounds before compression.
        Bitmap bitmap = ui.scaleBitmap(unscaledBitmap, 600 ,600);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Writes to a single file, profile.jpg, in the app-private "imageDir" directory. Each
        // upload overwrites it and then uploads the whole file.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // JPEG at quality 80. If writing fails, the exception is only printed and the upload
            // below still runs on whatever the file holds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        StorageMetadata.Builder bld = new StorageMetadata.Builder();
        bld.setContentType("image/jpg");
        StorageMetadata metaData = bld.build();
        UploadTask uploadTask = imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metaData);
        // The continuation turns a finished upload into a download-URL request, so the completion
        // listener receives the public URL rather than the upload snapshot.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    if (!createdWithImage) {
                        ui.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        ui.showImageUploadError(getBaseContext());
                    } else {
                        ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        ui.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                    }
                    Logger.logError(tag, "Error updating document", task.getException());
                    // Rethrowing makes the continued task fail, so the completion listener below
                    // also takes its else branch.
                    throw task.getException();
                }
                return imageRef.getDownloadUrl();
            }

        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Logger.log(tag, "metadata: " + task.getResult());
                    String imageUrl = task.getResult().toString();
                    // The double-brace map holds only "image". With SetOptions.merge, only that
                    // field is written and the other fields stay as stored.
                    Map<String,Object> map = new HashMap<String,Object>(){{
                        put("image", imageUrl);
                    }};
                    db.collection("events").document("event" + eventNumber)
                            .collection(itemType)
                            .document(itemData.get("id").toString())
                            .set(map, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    if (!createdWithImage) {
                                        ui.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        ui.showSuccessMessage(getBaseContext());
                                    } else {
                                        // The flag is cleared here, so later taps on the upload
                                        // button report on the upload button again.
                                        createdWithImage = false;
                                        ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                        ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        // Shows the upload section, which onCreate hid because a
                                        // new item had no id yet.
                                        uploadLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (!createdWithImage) {
                                        ui.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        ui.showImageUploadError(getBaseContext());
                                    } else {
                                        ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                        ui.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                    Logger.logError(tag, "Error updating document", e);
                                }
                            });
                } else {
                    // Reached when either the upload or the download-URL request failed.
                    if (!createdWithImage) {
                        ui.resetLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        ui.showImageUploadError(getBaseContext());
                    } else {
                        createdWithImage = false;
                        ui.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        ui.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        // On a failed first upload, showing the upload section lets the user retry
                        // with the upload button. imagePicked is still 1 and the item now has an
                        // id.
                        uploadLayout.setVisibility(View.VISIBLE);
                    }
                    Logger.logError(tag, "Error updating document", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED is decoded, whatever the request code, so the
        // settings request with code 101 also lands here.
        if (resultCode != RESULT_CANCELED) {
            // imagePicked is set to 1 for any non-cancelled result, whatever ImageDecoder returns.
            Bitmap bitmap = ImageDecoder.getImageFromResult(this, resultCode, data);
            imagePicked = 1;
            cropView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initViews, which looks up every view in this layout.
        setContentView(R.layout.itemadd);

        // initViews sets itemData and itemType, which the lines below read. The db and eventNumber
        // used by its click handlers are set later in this method, before any click can arrive.
        initViews();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        // The empty default would make the registry-code fallback below throw, because it needs at
        // least seven characters.
        eventNumber = prefs.getString("eventNumber", "");
        // An image URL inside the item map is loaded with the pending-target list. Otherwise, the
        // separate "image" string extra is loaded without one.
        if (itemData.get("image") != null) {
            ui.loadImageWithCallback(itemData.get("image").toString(), "emptyphoto", cropView, pendingTargets, true, getBaseContext());
        } else {
            ui.loadImageWithCallback(getIntent().getStringExtra("image"), "emptyphoto", cropView, null, true, getBaseContext());
        }

        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        analytics = FirebaseAnalytics.getInstance(this);

        registryCode = ui.getProfileString("registryCode", getBaseContext());
        // Without a stored registry code, derive one from the event number
        if (registryCode == null || registryCode.length() == 0) {
            // Takes the six characters that precede the last character of eventNumber. For
            // example, "ab1234567" gives "1234567" after the first substring and then "123456".
            registryCode = eventNumber.substring(eventNumber.length() - 7).substring(0, 6);
        }

        ui.styleNavbar(navigationLayout, navigationTitle, backButton, null, null,
                "edit", getBaseContext());
        navigationTitle.setText(R.string.New_item);

        // Edit mode. The listener stays attached until onDestroy removes it and can refill the
        // fields at any later time.
        if (itemData != null && itemData.get("id") != null) {
            navigationTitle.setText(R.string.Item_editing);
            listenerRegistration = db.collection("events")
                    .document("event" + eventNumber)
                    .collection(itemType)
                    .document(itemData.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable final DocumentSnapshot ds, @Nullable FirebaseFirestoreException e) {
                            // Each snapshot replaces itemData with the server copy and refills the
                            // fields, so edits held in the map but not yet saved give way to the
                            // stored values. A failed listen keeps the map as it is.
                            if (e != null) {
                                Logger.logError(tag, "Listen failed.", e);
                                return;
                            } else {
                                // If the document is missing, itemData stays an empty map and the
                                // fields keep their text. A later save then finds no title and
                                // shows the title error instead of writing.
                                itemData = new HashMap<String, Object>();
                                if (ds != null && ds.getData() != null) {
                                    itemData = (HashMap) ds.getData();
                                    itemData.put("id", ds.getId());
                                    populateFields();
                                }
                            }
                        }
                    });
        } else {
            // A new item starts with empty strings so populateFields and the save path can call
            // toString on every field. This drops the intent's "type" entry, which was already
            // read into itemType.
            itemData = new HashMap<>();
            itemData.put("title", "");
            itemData.put("description", "");
            itemData.put("initialUrl", "");
            // Hidden until the item has an id, which the storage path requires. The success branch
            // of uploadImage shows it again after the first save.
            uploadLayout.setVisibility(View.GONE);
        }
        // Runs in both modes. In edit mode it first shows the intent's values until the first
        // snapshot arrives.
        populateFields();

        ui.hideSystemUi(getWindow());
        // Keeps the soft keyboard closed when the screen opens, even though the inputs are
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Logs an event name built from the type, for example "shoppingItemAdd".
        ui.logAnalyticsOpen(itemType + "ItemAdd", analytics, getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null for new items, which never attach a listener. Removing it stops snapshots from
        // refilling fields after the activity is gone.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }
}
