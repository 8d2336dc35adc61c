/*
 * Builds and shows a themed reminder alert naming a note; pressing OK stops that note's alarm
 * sound through Alarm.notificationStopSound and closes the dialog. The context and note id reach
 * the click handler through an abstract listener that stores them as fields.
 */
package net.galmevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Utility class to manage dialogs
 */
public class Dialogs {

    /**
     * Show a popup message with reminder information, stop the reminder sound on confirmation
     *
     * @param context   context
     * @param noteTitle Note title
     * @param noteId    note id
     */
    public static void showAlarmPopUpDialog(final Context context, final String noteTitle, final long noteId) {
        // The inflated view and the builder use the same theme wrapper, so the content and the
        // dialog frame share one style.
        View v = View.inflate(new ContextThemeWrapper(context, R.style.NMDialog), R.layout.dialog_alarm_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.NMDialog));
        TextView textViewNoteTitle = (TextView) v.findViewById(R.id.textViewNoteTitle);
        textViewNoteTitle.setText(noteTitle);
        builder.setView(v);
        builder.setTitle(R.string.dialog_reminder);
        // Cancelable, so the back key dismisses the dialog without running the OK handler.
        builder.setCancelable(true);
        // OnClickListenerWithID is a non-static inner class, so an enclosing Dialogs instance is
        // needed to create it.
        final Dialogs dialogs = new Dialogs();
        builder.setPositiveButton(android.R.string.ok, dialogs.new OnClickListenerWithID(context, noteId) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Alarm.notificationStopSound(mContext, mNoteId);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private abstract class OnClickListenerWithID implements DialogInterface.OnClickListener {

        public Context mContext;
        public long mNoteId;

        public OnClickListenerWithID(Context context, long noteId) {
            mContext = context;
            mNoteId = noteId;
        }
    }

}
