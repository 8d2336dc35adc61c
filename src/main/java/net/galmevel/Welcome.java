/*
 * Decides at startup whether to show the intro screen or a request for store feedback. The stored
 * day welcome_shown splits the two paths. Without it, the intro is started, or marked as already
 * seen for users with a stored EULA acceptance. With it, a feedback dialog may appear. The
 * dialog's buttons write the preference keys that checkAndShow reads, so yes or no stops the
 * prompt and Later postpones it.
 */
package net.galmevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.galmevel.act.ActivityIntro;

class Welcome
{
    public static void checkAndShow(final Activity activity, final SharedPreferences prefs)
    {
        // read the day the welcome screen was shown
        long shownDay = 0;
        // A value that is not a yyyy-MM-dd string, or not a string at all, is removed. shownDay
        // then stays 0, so the first-run path below rewrites the value.
        try
        {
            String shown = prefs.getString("welcome_shown", null);
            if (shown != null)
            {
                shownDay = new SimpleDateFormat("yyyy-MM-dd").parse(shown).getTime();
            }
        }
        catch (Exception e)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("welcome_shown");
            editor.commit();
        }

        if (shownDay > 0)
        {
            // check for feedback given or rejected value
            String feedbackGivenOrRejected = null;
            try
            {
                feedbackGivenOrRejected = prefs.getString("feedback_given_or_rejected_day", null);
            }
            catch (Exception e)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("feedback_given_or_rejected_day");
                editor.commit();
            }

            // check for feedback given or rejected
            if (feedbackGivenOrRejected == null)
            {
                // check for feedback postponed
                long feedbackPostponedTime = prefs.getLong("feedback_postponed", -1);
                // -1 means Later was never pressed. dayCount > 7 requires at least 8 whole days
                // since then; for example, 7.9 days still gives 7 and the prompt waits.
                long dayCount = (System.currentTimeMillis() - feedbackPostponedTime) / 1000 / 60 / 60 / 24;

                // if postponed longer than 7 days ago:
                if (feedbackPostponedTime == -1 || dayCount > 7)
                {
                    // ask user for feedback (only with more than 10 notes)
                    DBA db = new DBA(activity);
                    db.openReadOnly();
                    long notes = db.getNumberOfNotes();
                    db.close();

                    // More than 10 notes means at least 11. Each call opens and closes its own
                    // read-only DBA connection to count them.
                    if (notes > 10)
                    {
                        Dialog dialog = createFeedbackDialog(activity, prefs);
                        dialog.show();
                    }
                }
            }
        }
        else
        {
            // figure out if intro has been seen or eula has been accepted
            DBA dba = new DBA(activity);
            dba.openReadOnly();
            // A stored EULA_ACCEPTED time counts as having been through setup. Its day is written
            // as welcome_shown, so the intro is not started.
            Long eulaAcceptedDayLong = dba.getSettingLong("EULA_ACCEPTED");
            dba.close();

            // if eula has been accepted before this feature had been introduced
            if (eulaAcceptedDayLong != null)
            {
                // mark intro as shown and don't show it
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("welcome_shown", new SimpleDateFormat("yyyy-MM-dd").format(new Date(eulaAcceptedDayLong)));
                editor.commit();
            }
            else
            {
                // mark intro as seen today in the preferences
                SharedPreferences.Editor editor = prefs.edit();
                // The day is saved before the intro starts, so the intro is shown once even if the
                // user leaves it early.
                editor.putString("welcome_shown", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())));
                editor.commit();

                Intent i = new Intent(activity, ActivityIntro.class);
                activity.startActivity(i);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the three buttons. Each button
     * records its choice and a lifecycle event.
     */
    private static Dialog createFeedbackDialog(final Context context, final SharedPreferences prefs)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_feedback_title).setMessage(R.string.dialog_feedback_text).setCancelable(false)
               .setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       SharedPreferences.Editor editor = prefs.edit();
                       // Stores a timestamp, which checkAndShow turns into the 7-day wait.
                       editor.putLong("feedback_postponed", System.currentTimeMillis());
                       editor.commit();

                       Tracker.trackLifeCycle("Feedback postponed");
                   }
               }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       SharedPreferences.Editor editor = prefs.edit();
                       // Any non-null day here ends the prompt for good. Yes then opens the store
                       // page from UpdateCheckTask.
                       editor.putString("feedback_given_or_rejected_day", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                       editor.commit();

                       context.startActivity(new Intent(Intent.ACTION_VIEW, UpdateCheckTask.getUpdateUrl()));
                       Tracker.trackLifeCycle("Feedback given");
                   }
               }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       SharedPreferences.Editor editor = prefs.edit();
                       editor.putString("feedback_given_or_rejected_day", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                       editor.commit();

                       Tracker.trackLifeCycle("Feedback rejected");
                   }
               });
        return builder.create();
    }
}
