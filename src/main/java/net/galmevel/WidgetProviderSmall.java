/*
 * Home-screen widget provider that, on each update, builds the widget layout for every widget id
 * and binds its six buttons to activities. The home button opens MainActivity. The other five all
 * open NoteEditActivity, each with its own data URI made of URI_ACTION plus an action name, so the
 * editor can tell which button was pressed. The finished views are pushed to the manager one
 * widget id at a time.
 */
package net.galmevel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;

import net.galmevel.act.NoteEditActivity;

public class WidgetProviderSmall extends AppWidgetProvider {

	//prefix of the uri passed to the started activity
	public static final String URI_ACTION = "galmevel://widget/action/";

	//names of actions triggered on button actions
	public static final String NEW_NOTE = "new_note";
	/**
	 * Each action name is appended to URI_ACTION; for example, NEW_PHOTO yields the URI_ACTION
	 * prefix followed by new_photo.
	 */
	public static final String NEW_REMINDER_TIME = "new_reminder_time";
	public static final String NEW_PHOTO = "new_photo";
	public static final String NEW_SPEECH = "new_speech";
	public static final String NEW_REMINDER = "new_reminder";

	//shared list of widget managers
	private static ArrayList<AppWidgetManager> sListAppWidgetManagers;

	@Override
	public void onUpdate(Context context, AppWidgetManager
			appWidgetManager, int[] appWidgetIds) {
		// The list is rebuilt on every update, so it holds only the current call's entries: one
		// per widget id, each the same appWidgetManager.
		sListAppWidgetManagers = new ArrayList<AppWidgetManager>();
		int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget);
			sListAppWidgetManagers.add(appWidgetManager);
			//activity for button home
			Intent i_home= new Intent(context, MainActivity.class);
			i_home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// All six PendingIntents share request code 0 and flags 0. They stay distinct only
			// because their intents differ in target class or data URI, since the system matches
			// PendingIntents by intent equality, which compares component and data but ignores
			// extras.
			PendingIntent onClickPendingIntent_Home= PendingIntent.getActivity(context, 0 , i_home,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_home,onClickPendingIntent_Home);

			//attach button_widget_note_new_text to new note activity
			Intent i_new_note= new Intent(context, NoteEditActivity.class);
			// The data URI is what separates the five NoteEditActivity intents; without it they
			// would compare equal and every button would get the same PendingIntent.
			i_new_note.setData(Uri.parse(URI_ACTION+NEW_NOTE));
			i_new_note.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent onClickPendingIntent= PendingIntent.getActivity(context, 0 , i_new_note,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_note_new,onClickPendingIntent);

			//attach button_widget_note_new_reminder_time to new note activity 
			Intent i_reminder= new Intent(context, NoteEditActivity.class);
			i_reminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i_reminder.setData(Uri.parse(URI_ACTION+NEW_REMINDER_TIME));
			PendingIntent onClickPendingIntent_reminder= PendingIntent.getActivity(context, 0 , i_reminder,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_note_new_reminder_time,onClickPendingIntent_reminder);

			//attach button_widget_note_new_reminder to new note activity 
			Intent i_reminder_only= new Intent(context, NoteEditActivity.class);
			i_reminder_only.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i_reminder_only.setData(Uri.parse(URI_ACTION+NEW_REMINDER));
			PendingIntent onClickPendingIntent_reminder_only= PendingIntent.getActivity(context, 0 , i_reminder_only,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_note_new_reminder,onClickPendingIntent_reminder_only);

			//attach button_widget_note_new_photo to new note activity 
			Intent i_new_photo= new Intent(context, NoteEditActivity.class);
			i_new_photo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i_new_photo.setData(Uri.parse(URI_ACTION+NEW_PHOTO));
			PendingIntent onClickPendingIntent_new_photo= PendingIntent.getActivity(context, 0 , i_new_photo,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_note_new_photo,onClickPendingIntent_new_photo);

			//attach button_widget_note_new_text_voice to new note activity 
			Intent i_new_speech= new Intent(context, NoteEditActivity.class);
			i_new_speech.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i_new_speech.setData(Uri.parse(URI_ACTION+NEW_SPEECH));
			PendingIntent onClickPendingIntent_new_speech= PendingIntent.getActivity(context, 0 , i_new_speech,0);
			remoteViews.setOnClickPendingIntent(R.id.button_widget_note_new_text_voice,onClickPendingIntent_new_speech);

			// Each widget id gets its own RemoteViews, though all carry identical bindings.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

}
