/*
 * Edits an existing note or creates a new one, either from shared content or from widget shortcut
 * URIs that open a date picker, a date-time picker, the camera or the speech recognizer. onCreate
 * fills the title and text fields from intent extras or the database, decrypting the description
 * when the note is marked encrypted, and stores trimmed copies as the baseline for change
 * detection. finish() compares the fields against that baseline and asks whether to keep changes,
 * while internal exits call finishSuper to skip the prompt. save() inserts or updates the note
 * through DBA, re-encrypting the text with mPasswordGiven, and then either opens the tag dialog or
 * calls exitActivityAfterSaving, which returns the fields and id to the caller. Dialogs are built
 * by id in onCreateDialog, and camera and speech results come back through onActivityResult.
 */
package net.galmevel.act;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import net.galmevel.Camera;
import net.galmevel.Config;
import net.galmevel.Crypto;
import net.galmevel.DBA;
import net.galmevel.DateTimeFormat;
import net.galmevel.DialogDateTimePicker;
import net.galmevel.EditTextTitle;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.Tracker;
import net.galmevel.cloud.DeviceSync;

// Activity which is mainly used to edit a note

public class NoteEditActivity extends AbstractHomeActivity {
    // required for "start camera" button: returns here
    private static final int CAMERA_PIC_REQUEST = 1;

    /**
     * Request code sent with the recognizer intent and matched in onActivityResult; it differs
     * from CAMERA_PIC_REQUEST (1).
     */
    private static final int ACTIVITY_VOICE_RECOGNITION_REQUEST = 2;
    /**
     * Dialog ids for showDialog/removeDialog, dispatched in onCreateDialog; they are a separate
     * namespace from request codes, so the value 1 here does not clash with CAMERA_PIC_REQUEST.
     */
    private static final int DIALOG_VOICE_RECOGNITION_RESULTS = 1;
    private static final int DIALOG_TAG_ADD = 2;
    private static final int DIALOG_PASSWORD_ENTER = 3;
    private static final int DIALOG_SAVE = 4;
    private static final int DIALOG_KEEP_CHANGES_AFTER_FINISH = 5;

    /**
     * Star rating that save() writes to the note; loaded from the "rating" column for existing
     * notes and set to 0, 1 or 2 by the save dialog just before save() runs.
     */
    private int mRating = 0;

    private EditText mTextTitle;
    private EditText mTextNoteText;
    /**
     * Database id of the note being edited; null means nothing is stored yet, which sends save()
     * down the insert path. Widget reminders and speech or camera results set it once they create
     * a note, so a later save() updates that note.
     */
    private Long mId;
    /**
     * Candidate transcriptions from the recognizer, used as the items of the voice recognition
     * dialog; its click handler indexes into this array.
     */
    private String mVRResults[] = null;
    /**
     * When true, onClickTagAdd leaves the activity open after a tag is added instead of exiting.
     */
    private boolean newNoteViaWidget; // was this note created via a widget ?

    /**
     * Image Uri received with a shared intent; save() attaches the file it names to the newly
     * created note and then clears it.
     */
    private Uri mUriPassed = null;
    private boolean mIsEncrypted;
    /**
     * Password that successfully decrypted the description; save() re-encrypts with it. It stays
     * null until a decryption succeeds, because applyPassword clears it before testing.
     */
    private String mPasswordGiven = null;

    /**
     * Set only in the insert path of save(); exitActivityAfterSaving reads it to decide whether to
     * set RESULT_OK.
     */
    boolean mNewNote = false; // will we need to return RESULT_OK on <code>finish()</code> ?

    // Android 4.1 bug: onDateSet() called twice
    boolean mOnDateSetPressed41bug = false;

    // date/time used by the reminder dialogs
    private int mYear;
    /**
     * Month is zero-based, as produced by Calendar.MONTH and expected by DatePickerDialog.
     */
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    // <CHANGE DETECTION>
    private String mOriginalTitle; // title when activity started
    /**
     * Both baselines are trimmed, as are the values thereAreChanges compares, so adding only
     * leading or trailing whitespace is not reported as a change.
     */
    private String mOriginalText; // text when activity started
    // </CHANGE DETECTION>



    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show the view
        Tools.adjustLayout(this, R.layout.act_note_edit);

        // Adjust the "Save" button
        Tools.adjustTitleButton(this,
                R.id.title_bar_button_save_divider,
                R.id.title_bar_button_save,
                R.id.button_save,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        save();
                    }
                },
                new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Open dialog with rating stars
                        showDialog(DIALOG_SAVE);
                        return true;
                    }
                });

        // Determine supported thumb size
        Config.initThumbSizes(this);

        mTextTitle = (EditText) this.findViewById(R.id.title);
        mTextNoteText = (EditText) this.findViewById(R.id.text);

        // Set the text font size to match the user preference
        Tools.adjustTypeface(this, mTextTitle);
        Tools.adjustTypeface(this, mTextNoteText);
        Tools.resizeTextField(this, mTextTitle);
        Tools.resizeTextField(this, mTextNoteText);

        // Reset per-instance state so values from extras are the only source of a Uri or password.
        mUriPassed = null;
        mIsEncrypted = false;
        mPasswordGiven = null;

        // on new notes, default date/ time is now
        Calendar cal = Calendar.getInstance();
        // Seeds the reminder pickers with the current date and time; for example at 14:37 mHour
        // becomes 14 and mMinute 37. Only fields from year to minute are copied out, so clearing
        // seconds and milliseconds does not change what is stored.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        mId = null;

        Intent intent;
        Bundle extras = getIntent().getExtras();
        String title = null;
        String description = null;

        newNoteViaWidget = false;
        intent = getIntent();
        // Widget shortcut URIs pick a flow by suffix. Because endsWith is used,
        // ".../new_reminder_time" fails the first test and reaches the second; any other suffix
        // under the prefix is tracked as a plain new note and just opens the empty editor.
        if (intent.getData() != null) {
            String uriText = intent.getData().toString();
            if (uriText.startsWith("galmevel://widget/action/")) {
                if (uriText.endsWith("new_reminder")) {
                    newNoteViaWidget = true;
                    Tracker.trackUserActivity("ButtonWidget", "NewReminder");
                    // The picker, camera or recognizer is started while onCreate continues; their
                    // listeners or onActivityResult create the note later.
                    startNewReminderDialog();
                } else if(uriText.endsWith("new_reminder_time")) {
                    newNoteViaWidget = true;
                    Tracker.trackUserActivity("ButtonWidget", "NewReminderTime");
                    startNewReminderTimeDialog();
                } else if (uriText.endsWith("new_photo")) {
                    newNoteViaWidget = true;
                    Tracker.trackUserActivity("ButtonWidget", "NewPhoto");
                    startActivityTakePhoto();
                } else if (uriText.endsWith("new_speech")) {
                    newNoteViaWidget = true;
                    Tracker.trackUserActivity("ButtonWidget", "NewVoice");
                    startSpeechDialog();
                } else {
                    // plain new note
                    Tracker.trackUserActivity("ButtonWidget", "NewNote");
                }
            }
        }

        // Extras carrying "_id" mean an existing note is edited; otherwise the extras are read as
        // a SEND payload for a new note.
        if (extras != null) {
            if( extras.containsKey("_id")) {
                mId = extras.getLong("_id");
                DBA tmpDb = new DBA(this);
                tmpDb.openReadOnly();
                // Notes the database reports as not editable show a message and close through
                // finishSuper, so no change prompt appears.
                if(!tmpDb.isNoteEditable(mId)) {
                    Toast.makeText(this, R.string.message_inbox_note_not_editable, Toast.LENGTH_LONG).show();
                    finishSuper();
                }

                // fetch the values from intent
                title = extras.getString("title");
                description = extras.getString("description");
                // Password passed from NoteDisplayActivity under its PASSWORD_GIVEN key; when
                // present, the password dialog is not shown.
                mPasswordGiven = extras.getString(NoteDisplayActivity.PASSWORD_GIVEN);

                Cursor note = tmpDb.fetchNote(mId);

                // Do I have to check for the password?
                mIsEncrypted = note.getInt(note.getColumnIndex("encrypted")) > 0;
                // Only encrypted notes without a passed password ask for one; the dialog's OK
                // button runs applyPassword, which fills the text field afterwards.
                boolean checkPassword = mIsEncrypted && (mPasswordGiven == null);
                if (checkPassword) {
                    showDialog(DIALOG_PASSWORD_ENTER);
                }

                // default to DB
                if (title == null || title.equals("")) {
                    title = note.getString(
                            note.getColumnIndex("title"));
                }
                if (description == null || description.equals("")) {
                    description = note.getString(
                            note.getColumnIndex("description"));

                    // Decryption only applies to a description read from the database; one passed
                    // in the extras is shown as given.
                    if (mIsEncrypted) {
                        if(checkPassword) {
                            // Do not show encrypted text until a password was given
                            description = "";
                        } else {
                            try {
                                // Decrypts with the passed password; a WrongKeyException shows a
                                // message and closes the activity without the change prompt.
                                description = Crypto.cipherText(description, mPasswordGiven, Cipher.DECRYPT_MODE);
                            } catch (Crypto.WrongKeyException e) {
                                Toast.makeText(getApplicationContext(), R.string.message_password_wrong, Toast.LENGTH_LONG).show();
                                finishSuper();
                            }
                        }
                    }
                }

                // Existing rating is kept so a plain save() writes it back unchanged.
                mRating = note.getInt(note.getColumnIndex("rating"));

                note.close();
                tmpDb.close();
            } else {
                // new note
                title = extras.getString(Intent.EXTRA_SUBJECT);
                description = extras.getString(Intent.EXTRA_TEXT);
                // image passed along with SEND?
                Object objStream = extras.get(Intent.EXTRA_STREAM);
                mUriPassed = null;
                if (objStream != null) {
                    try {
                        // The stream extra is turned into a string and parsed; any exception is
                        // logged and the Uri dropped, so save() attaches nothing.
                        mUriPassed = Uri.parse(objStream.toString());
                        if (mUriPassed != null) {
                            Toast.makeText(this, this.getResources().getString(R.string.received_picture), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("GalmeVel", "cannot parse URI " + objStream.toString() + ": " + e.toString());
                        mUriPassed = null;
                    }
                }
            }

            if (title != null) {
                mTextTitle.setText(title);
                // Default reminder or photo titles are fully selected so the first keystroke
                // replaces them.
                if (title.equals(this.getResources().getString(R.string.default_title_note_reminder)) ||
                        title.equals(this.getResources().getString(R.string.default_title_note_photo))) {
                    mTextTitle.setSelection(0, title.length());
                }
            }
            if (description != null) {
                mTextNoteText.setText(description);
            }
        }

        // Baseline is taken after the fields are filled, so content loaded from extras or the
        // database does not count as a change.
        mOriginalTitle = mTextTitle.getText().toString().trim();
        mOriginalText = mTextNoteText.getText().toString().trim();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeated on every resume, such as after returning from the camera or recognizer, so the
        // selection matches the current title.
        if (mTextTitle.getText().toString().trim().equals(getResources().getString(R.string.default_title_note_reminder)) ||
             mTextTitle.getText().toString().trim().equals(getResources().getString(R.string.default_title_note_photo))) {
            // select all text
            mTextTitle.setSelection(0, mTextTitle.getText().length());
        } else {
            // move cursor to end of line
            mTextTitle.setSelection(mTextTitle.getText().length(), mTextTitle.getText().length());
            // Otherwise both cursors go to the end of their text.
            mTextNoteText.setSelection(mTextNoteText.getText().length(), mTextNoteText.getText().length());
        }
    }

    @Override
    public void finish() {
        // Any call to finish(), including back navigation, passes through here; when the fields
        // differ from the baseline, the keep/discard dialog decides instead.
        if (thereAreChanges()) {
            showDialog(DIALOG_KEEP_CHANGES_AFTER_FINISH);
        } else {
            finishSuper();
        }
    }

    // super.finish() without the change check
    public void finishSuper() {
        // Ends the activity directly; used by every path that must not trigger the change prompt.
        super.finish();
    }

    //
    // <CHANGE DETECTION>
    //

    /**
     * @return has the title or text been changed since onCreate() was called?
     */
    private boolean thereAreChanges() {
        String title = mTextTitle.getText().toString().trim();
        String text = mTextNoteText.getText().toString().trim();
        // True when either trimmed field differs; for example, an original "Shopping" against a
        // current "Shopping " gives false, since both trim to the same text.
        return (!mOriginalTitle.equals(title)) || !mOriginalText.equals(text);
    }

    //
    // </CHANGE DETECTION>
    //

    //
    // <SAVE>
    //
    private void save() {
        // Trimmed values are stored, while exitActivityAfterSaving returns the untrimmed field
        // contents.
        String title = mTextTitle.getText().toString().trim();
        String text = mTextNoteText.getText().toString().trim();

        // No stored note yet, so a new row is inserted and this instance remembers it as a new
        // note.
        if (mId == null) {
            mNewNote = true; // return RESULT_OK with the new note
            DBA db = new DBA(this);
            db.openRW();
            long id;
            // create new note
            id = db.createNote(title, text, true);
            // apply twitter-style title handling
            boolean replaced = EditTextTitle.replaceTitleTwitterStyle(this, id);
            db.updateNoteSetRating(id, mRating);
            // Do not encrypt new notes.
            // A new note (via SEND) will never be encrypted

            // Was an image passed to the note?
            if (mUriPassed != null) {
                try {
                    db.addPhotoToNote(id, Tools.getFileNameFromMediaStoreURI(this.getContentResolver(), mUriPassed), false);
                    Toast.makeText(this, this.getResources().getString(R.string.received_picture), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("GalmeVel", "Cannot retrieve image from " + mUriPassed.toString() + " " + e.toString());
                }
                mUriPassed = null;
            }

            // Tags the note already has at this point; a non-empty list also skips the tag dialog.
            long[] tagIDs = db.getTagIDsByNote(id);
            db.close();

            mId = id;
            // Exit directly if tagging new notes is off, the title handler returned true, or the
            // note has tags. Otherwise the tag dialog opens and its buttons end the activity; for
            // example, with tagging on, replaced false and no tags, the dialog is shown.
            if(!Config.tagNewNotes(this) || replaced || tagIDs.length != 0) {
                exitActivityAfterSaving();
            } else {
                showDialog(DIALOG_TAG_ADD);
            }
        } else {
            // update note
            DBA db = new DBA(this);
            db.openRW();
            // Existing-note path re-reads the encrypted flag from the database rather than using
            // mIsEncrypted.
            Cursor note = db.fetchNote(mId);
            boolean encrypted = note.getInt(note.getColumnIndex("encrypted")) > 0;
            note.close();

            // Encrypted notes are stored as ciphertext made with mPasswordGiven; if encryption
            // yields no text, the note is left untouched and the activity closes without saving.
            if (encrypted) {
                String encryptedText = null;
                try {
                    encryptedText = Crypto.cipherText(text, mPasswordGiven, Cipher.ENCRYPT_MODE);
                } catch(Crypto.WrongKeyException e) {
                    Log.e("GalmeVel", "Error in encryption at NoteEditActivity.save");
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
                if (encryptedText == null) {
                    db.close();
                    finishSuper(); // cancel
                    return;
                }
                text = encryptedText;
            }

            db.updateNote(mId, title, text);
            // apply twitter-style title handling
            EditTextTitle.replaceTitleTwitterStyle(this, mId);
            db.updateNoteSetRating(mId, mRating);
            db.close();

            exitActivityAfterSaving();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_VOICE_RECOGNITION_RESULTS:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getResources().getString(R.string.speech_recognition));
                // setItems takes the array as it is when the dialog is built;
                // showDialogVoiceRecognitionResults removes the old dialog first so each result
                // set builds a fresh one.
                builder.setItems(mVRResults, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        // Negative indexes are ignored, so only a real list item creates a note.
                        if (n < 0) {
                            return;
                        }
                        String title = mVRResults[n];

                        // create the note
                        long id;
                        DBA tmpDb = new DBA(NoteEditActivity.this);
                        tmpDb.openRW();
                        // The chosen transcription becomes the title of a new note with empty
                        // text, and mId now points to it.
                        id = tmpDb.createNote(title, "", true);
                        // apply twitter-style title handling
                        EditTextTitle.replaceTitleTwitterStyle(NoteEditActivity.this, id);
                        tmpDb.close();
                        mId = id;

                        // Fields are reloaded from the database so the title reflects the
                        // twitter-style handling.
                        fillViewData(); // this will get the title...
                        // When tagging new notes is off, no dialog opens and the activity stays on
                        // the new note.
                        if (Config.tagNewNotes(NoteEditActivity.this)) {
                            // Tag
                            showDialog(DIALOG_TAG_ADD);
                        }
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_TAG_ADD:
                final HashMap<Long, CharSequence> availableTagsF;
                final CharSequence[] tagForAttaching;
                final DBA db;
                Cursor tagsCursor;

                // Tag list is read when the dialog is built; onClickTagAdd removes the dialog
                // afterwards so the next showDialog rebuilds it with current tags.
                db = new DBA(this);
                db.openReadOnly();
                tagsCursor = db.fetchAllTags();

                availableTagsF = new HashMap<Long, CharSequence>();
                tagsCursor.moveToFirst();
                while(!tagsCursor.isAfterLast()) {
                    // Map from tag id to tag name; ids are map keys, so each tag appears once.
                    availableTagsF.put(tagsCursor.getLong(tagsCursor.getColumnIndex("_id")), tagsCursor.getString(tagsCursor.getColumnIndex("tag")));
                    tagsCursor.moveToNext();
                }
                tagsCursor.close();

                db.close();

                builder = new AlertDialog.Builder(this);
                builder.setCancelable(false).setTitle(this.getResources().getString(R.string.dialog_tag_add));
                // Names are sorted for display, which breaks the link between position and id, so
                // the click handler maps the chosen name back to ids.
                tagForAttaching = availableTagsF.values().toArray(new CharSequence[availableTagsF.keySet().size()]);

                Arrays.sort(tagForAttaching);

                builder.setItems(tagForAttaching, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Scans every tag and passes each id whose name equals the clicked name to
                        // onClickTagAdd.
                        Iterator<Long> it = availableTagsF.keySet().iterator();
                        while (it.hasNext()) {
                            Long curTagID = it.next();
                            if (tagForAttaching[item].toString().equals(availableTagsF.get(curTagID).toString())) {
                                // If you want to get the tag clicked, do not read it from the view; use the one
                                // given by the method
                                onClickTagAdd(curTagID);
                            }
                        }
                    }
                });

                // Declining a tag exits after saving whether or not the note came from a widget.
                builder.setNegativeButton(this.getResources().getString(R.string.dialog_tag_dont_add), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        exitActivityAfterSaving();
                    }
                });
                dialog = builder.create();

                break;
            case DIALOG_PASSWORD_ENTER:
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialog_password_enter,
                                               (ViewGroup) findViewById(R.id.dialog_password_enter));

                final EditText passwordEdit = (EditText) layout.findViewById(R.id.text_password);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setView(layout).setTitle(R.string.menu_edit_note)
                        .setMessage(R.string.dialog_password_enter)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel closes without the change prompt, leaving the note encrypted
                            // and the field blank.
                            public void onClick(DialogInterface dialog, int item) {
                                finishSuper();
                                removeDialog(DIALOG_PASSWORD_ENTER);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String password = passwordEdit.getText().toString();
                                // applyPassword tests the password against the stored description
                                // and fills the text field on success.
                                applyPassword(password);
                                removeDialog(DIALOG_PASSWORD_ENTER);
                            }
                        });
                AlertDialog passwordDialog = builder2.create();
                passwordEdit.setText("");

                dialog = passwordDialog;
                break;
            case DIALOG_SAVE:
                // Rating dialog opened by a long press on Save; each of the three stars sets
                // mRating and then saves.
                final View layoutStar = View.inflate(this, R.layout.dialog_save, null);

                AlertDialog.Builder builderStar = new AlertDialog.Builder(this);
                builderStar.setView(layoutStar).setCancelable(false);
                final AlertDialog starDialog = builderStar.create();

                LinearLayout star0 = (LinearLayout) layoutStar.findViewById(R.id.saveButtonStar0);
                LinearLayout star1 = (LinearLayout) layoutStar.findViewById(R.id.saveButtonStar1);
                LinearLayout star2 = (LinearLayout) layoutStar.findViewById(R.id.saveButtonStar2);

                // mRating is set before save() so both the insert and update paths write the
                // chosen value; the dialog is then removed so it is rebuilt next time.
                star0.setOnClickListener(new View.OnClickListener(){ //update rating star
                                                @Override
                                                public void onClick(View v) {
                                                    mRating = 0;
                                                    save();
                                                    removeDialog(DIALOG_SAVE);
                                                }
                                        });
                star1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mRating = 1;
                                                    save();
                                                    removeDialog(DIALOG_SAVE);
                                                }
                                        });
                star2.setOnClickListener(new View.OnClickListener(){ //update rating star
                                                @Override
                                                public void onClick(View v) {
                                                    mRating = 2;
                                                    save();
                                                    removeDialog(DIALOG_SAVE);
                                                }
                                        });

                dialog = starDialog;
                break;
            case DIALOG_KEEP_CHANGES_AFTER_FINISH:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.keep_changes)
                       .setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               // save() finishes the activity itself, or leaves that to the tag
                               // dialog it opens.
                               save();
                           }
                       })
                       .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               // Discard ends the activity without writing anything.
                               finishSuper();
                           }
                       });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Attaches tag id to the current note, then closes the activity unless the note came from a
     * widget.
     */
    private void onClickTagAdd(long id) {
        DBA tmpDb = new DBA(this);
        tmpDb.openRW();
        if (mId != null) {
            tmpDb.addTagToNote(mId, id);
        } else {
            Log.e("GalmeVel", NoteEditActivity.class.getSimpleName() + ".onClickTagAdd() with mId=null");
        }
        tmpDb.close();
        // Removing the dialog forces the tag list to be rebuilt on its next show.
        removeDialog(DIALOG_TAG_ADD);
        // notes created via a widget keep the activity open
        if (!newNoteViaWidget ) {
            exitActivityAfterSaving();
        }
    }

    /**
     * Marks data as unsynced, packs the fields and id into a result intent and ends the activity
     * without the change prompt.
     */
    private void exitActivityAfterSaving() {
        // bring the user back
        DeviceSync.thereIsUnsyncedData(this);
        Bundle bundle = new Bundle();

        // Untrimmed field contents are returned, unlike the trimmed values save() stored.
        bundle.putString("title", mTextTitle.getText().toString());
        bundle.putString("description", mTextNoteText.getText().toString());
        if (mId != null) {
            bundle.putLong("_id", mId);
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // RESULT_OK is set only when save() created the note; edits of existing notes and notes
        // created by widget, speech or camera flows leave the result unset here.
        if (mNewNote) {
            this.setResult(RESULT_OK, intent);
        }
        finishSuper();
    }

    //
    // <REMINDER DIALOGS>
    //
    private void startNewReminderDialog() {
        // Clears the guard so the first onDateSet from this dialog is accepted.
        mOnDateSetPressed41bug = false;
        new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay).show();
    }

    private void startNewReminderTimeDialog() {
        // Date and time picker seeded with the current values; its listener creates the reminder
        // note.
        new DialogDateTimePicker(this, mDateTimeSetListener, mYear, mMonth, mDay, mHour, mMinute).show();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The first call sets the flag and later calls return early; only
            // startNewReminderDialog resets it, so a second date set from the same dialog is
            // ignored.
            if (mOnDateSetPressed41bug) {
                Log.i("GalmeVel", "onDateSet() received twice, this is an Android 4.1 bug");
                return;
            } else {
                mOnDateSetPressed41bug = true;
            }

            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            DBA dba = new DBA(NoteEditActivity.this);
            dba.openRW();
            // Creates a note with the default reminder title and a reminder at hour 0, minute 0 of
            // the chosen day.
            mId = dba.createNote(getResources().getString(R.string.default_title_note_reminder), "", true);
            dba.addReminderToNoteNew(mId, DateTimeFormat.formatDbTst(mYear, mMonth, mDay, 0, 0));
            dba.close();
            mTextTitle.setText(getResources().getString(R.string.default_title_note_reminder));
            mTextNoteText.setText("");
            // Default title is selected so typing replaces it.
            mTextTitle.setSelection(0, mTextTitle.getText().length());
        }
    };

    private DialogDateTimePicker.OnDateTimeSetListener mDateTimeSetListener =  new DialogDateTimePicker.OnDateTimeSetListener() {
        public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth,
                                 int hourOfDay, int minute) {
            // No double-call guard here, so each callback creates one more note.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            mHour = hourOfDay;
            mMinute = minute;

            DBA dba = new DBA(NoteEditActivity.this);
            dba.openRW();

            mId = dba.createNote(getResources().getString(R.string.default_title_note_reminder), "", true);
            // Unlike the date-only reminder, the chosen hour and minute are kept in the stored
            // timestamp.
            dba.addReminderToNoteNew(mId, DateTimeFormat.formatDbTst(mYear, mMonth, mDay, hourOfDay, minute));

            dba.close();
            mTextTitle.setText(getResources().getString(R.string.default_title_note_reminder));
            mTextNoteText.setText("");
            mTextTitle.setSelection(0, mTextTitle.getText().length());
        }
    };

    //
    // </REMINDER DIALOGS>
    //

    //
    // <NEW TEXT DIALOG>
    //
    private void startSpeechDialog() {
        PackageManager pm = getPackageManager();
        // Checks that some activity handles speech recognition before starting one; with none
        // installed, only a message is shown.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            // Given an hint to the recognizer about what the user is going to say
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.speech_recognition));
            this.startActivityForResult(intent, ACTIVITY_VOICE_RECOGNITION_REQUEST);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.message_no_voice_recognition), Toast.LENGTH_LONG).show();
        }
    }
    //
    // </NEW TEXT DIALOG>
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            // A note with the default photo title is created if none exists yet, whatever the
            // resultCode; the camera helper receives the resultCode and decides how to attach the
            // photo.
            case CAMERA_PIC_REQUEST:
                DBA db = new DBA(this);
                db.openRW();
                if (mId == null) {
                    mId = db.createNote(this.getResources().getString(R.string.default_title_note_photo), "", true);
                }
                db.close();

                Camera.handleActivityResult_addPhotoToNote_fromCamera(this, resultCode, intent, mId);
                fillViewData();
                // When tagging new notes is on, the tag dialog follows; with newNoteViaWidget set,
                // adding a tag keeps the activity open.
                if (Config.tagNewNotes(this)) {
                    // Tag
                    showDialog(DIALOG_TAG_ADD);
                }

                break;
            case ACTIVITY_VOICE_RECOGNITION_REQUEST:
                // Transcriptions are copied into mVRResults and offered in a dialog; a cancelled
                // or empty result only reloads the fields.
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    mVRResults = new String[results.size()];
                    for (int i = 0; i < results.size(); i++) {
                        mVRResults[i] = results.get(i);
                    }
                    showDialogVoiceRecognitionResults();
                }
                // fillViewData does nothing while mId is null.
                fillViewData();
                break;
            default:
                fillViewData();
        }
    }

    // Start activity: take a photo with the camera
    public void startActivityTakePhoto() {
        // Result returns to onActivityResult under CAMERA_PIC_REQUEST.
        Camera.startActivityTakePhoto(this, CAMERA_PIC_REQUEST);
    }

    // new Dialog is shown, not initialized via the constructor
    private void showDialogVoiceRecognitionResults() {
        // Removing first makes onCreateDialog run again with the new mVRResults instead of reusing
        // the cached dialog.
        removeDialog(DIALOG_VOICE_RECOGNITION_RESULTS);
        showDialog(DIALOG_VOICE_RECOGNITION_RESULTS);
    }

    /**
     * Try to apply the password given.
     * If the password was wrong, the activity will be canceled.
     * On encrypted notes, mPasswordGiven will be set to the password given.
     * @param password given password
     */
    private void applyPassword(String password) {
        // This password has not been proved yet
        mPasswordGiven = null;

        // Reads the description from the database, not the text field, so the stored ciphertext is
        // tested.
        DBA db = new DBA(this);
        db.openReadOnly();
        Cursor note = db.fetchNote(mId);
        // If no row exists, desc stays null, nothing is decrypted and mPasswordGiven stays null.
        note.moveToFirst();

        String desc = null;
        if(!note.isAfterLast()) {
            desc = note.getString(note.getColumnIndex("description"));
        }
        note.close();
        db.close();

        if (desc != null) {
            String decrypted = null;
            try {
                // A wrong key shows a message and closes the activity; decrypted then stays null
                // and the field is left blank.
                decrypted = Crypto.cipherText(desc, password, Cipher.DECRYPT_MODE);
            } catch (Crypto.WrongKeyException e) {
                Toast.makeText(getApplicationContext(), R.string.message_password_wrong, Toast.LENGTH_LONG).show();
                finishSuper();
            }
            if (decrypted != null) {
                // If the password is wrong, the activity has been canceled above
                mTextNoteText.setText(decrypted);
                // The password is stored only after it decrypted the text, so save() re-encrypts
                // with a known-good key.
                mPasswordGiven = password;
            }
        }
    }

    /**
     * Reloads title and description from the database for mId; the change baseline from onCreate
     * is not updated, so reloaded content counts as a change on finish().
     */
    private void fillViewData() {
        if (mId != null) {
            DBA tmpDb = new DBA(this);
            tmpDb.openReadOnly();
            // The description is shown as stored, without decryption.
            Cursor note = tmpDb.fetchNote(mId);

            mTextTitle.setText(note.getString(
                    note.getColumnIndex("title")));
            mTextNoteText.setText(note.getString(
                    note.getColumnIndex("description")));
            note.close();
            tmpDb.close();
        }
    }
}
