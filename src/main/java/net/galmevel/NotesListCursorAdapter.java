/*
 * Binds note rows from a cursor into list items and then decorates each item. It sets the
 * typeface, resizes text once per view, and can cut the body preview to one line that fits 70% of
 * the parent width. It then shows a lock icon or the first photo thumbnail, the star rating, and
 * the shared, inbox and unread markers. Per-note details come from a separate DBA.fetchNote query,
 * keyed by the id shown in the note_id view. Reminder section headers compare the current row's
 * bucket with the previous row's by moving mCursor back one row and then restoring its position.
 */
package net.galmevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import net.galmevel.cloud.Cloud;
import net.galmevel.cloud.UnreadNoteComment;
import net.galmevel.cloud.UnreadNoteInbox;

public class NotesListCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Reminder buckets, ordered by distance from now; UNDEFINED stands both for "no reminder" and
	 * for "no previous row".
	 */
	final int UNDEFINED = 0;
	final int OVERDUE = 1;
	final int TOMORROW = 2;
	final int NEXT_WEEK = 3;
	final int NEXT_MONTH = 4;
	final int LATER = 5;

	boolean mShowDates;
	/**
	 * Kept so getView can read the reminder of the neighbouring row, not just the one being bound.
	 */
	Cursor mCursor;

	// last non-zero width available for the preview text
	// (kept when the parent view has no width yet)
	private int mAvailableWidthBuffer = 0;

	private Context mContext;
	private DBA mDBA = null;
	private BitmapManager mBmMgr = null;

	public NotesListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, DBA dba, BitmapManager bmMgr, boolean showDates) {
		super(context, layout, c, from, to);
		mContext = context;
		mDBA = dba;
		mBmMgr = bmMgr;
		mShowDates = showDates;
		mCursor = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View layoutView = super.getView(position, convertView, parent);

		TextView textField;

		// adjust typeface

		textField = (TextView) layoutView.findViewById(R.id.note_title);
		Tools.adjustTypeface(mContext, textField);

		textField = (TextView) layoutView.findViewById(R.id.note_text);
		Tools.adjustTypeface(mContext, textField);

		// adjust text field size

		TextView markerTextView = (TextView) layoutView.findViewById(R.id.textSizeIsAdjusted);
		// An empty marker means the view has not been resized yet; setting "x" keeps a recycled
		// convertView from being resized a second time.
		if (markerTextView.getText().length() == 0) {

			textField = (TextView) layoutView.findViewById(R.id.note_title);
			Tools.resizeTextField(mContext, textField);

			textField = (TextView) layoutView.findViewById(R.id.note_text);
			Tools.resizeTextField(mContext, textField);

			markerTextView.setText("x");
		}

		// adjust size of note preview

		TextView noteBodyView = (TextView) layoutView.findViewById(R.id.note_text);
		// Static and filled lazily from the "short_preview_notes" preference (default true), so
		// every adapter shares it; setting it back to null makes the next getView read the
		// preference again.
		if (sShortTexts == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			sShortTexts = prefs.getBoolean("short_preview_notes", true);
		}
		if (sShortTexts != null && sShortTexts == true) {

			int available = 0;

			if (noteBodyView != null) {
				// Only the text before the first line break is kept for the preview.
				String body = noteBodyView.getText().toString().split("(\\n)")[0];
				TextPaint bodyPaint = new TextPaint();
				bodyPaint.set(noteBodyView.getPaint());

				available = (int)(parent.getWidth()*.7) // 70% of parent view
				- noteBodyView.getPaddingLeft()
				- noteBodyView.getPaddingRight()
				// TODO still have to subtract left and right margins
				;
				// A computed width of exactly 0 keeps the last buffered width instead of
				// overwriting it.
				if (available != 0) mAvailableWidthBuffer = available; // else use old value

				// Trims in two passes. First it drops 20 characters at a time until the text fits
				// or has at most 20 characters, then it keeps up to 20 characters past that point.
				// Then it drops one character at a time until body plus "..." fits or the body is
				// under 5 characters. Example: a 100-character line that first fits at 60
				// characters is cut to 80, then shortened one character at a time.
				if ( bodyPaint.measureText(body) > mAvailableWidthBuffer ) {
					String tmpBody = body;
					// approach from other side with 20 character steps
					while (tmpBody.length() > 20) {
						if (bodyPaint.measureText(tmpBody) <= mAvailableWidthBuffer) break;
						tmpBody = tmpBody.substring(0, tmpBody.length()-20);
					}
					if (body.length() > tmpBody.length()+20) body = body.substring(0, tmpBody.length()+20); // slightly more than avail
					// cut single characters until the text plus dots fits the available width
					while (body.length() >= 5) {
						if (bodyPaint.measureText(body + "...") <= mAvailableWidthBuffer) break;
						body = body.substring(0, body.length()-1);
					}
				}
				// "..." is appended whenever the first-line or trimmed body differs from the text
				// the view currently shows.
				if (!noteBodyView.getText().equals(body)) {
					noteBodyView.setText(body + "...");
				}
			}

		}

		// retrieve first photo as thumb from DB

		ImageView imageView = (ImageView) layoutView.findViewById(R.id.photo_thumb);
		// The id is parsed from the note_id view, so that column must be mapped; a non-numeric
		// value throws NumberFormatException.
		long nid = Long.parseLong(((TextView) layoutView.findViewById(R.id.note_id)).getText().toString());

		boolean encrypted = false;
		boolean isSharedNote = false;
		int rating = 0;
		long pids[] = null;
		Cursor noteData = mDBA.fetchNote(nid);

		encrypted = noteData.getInt(noteData.getColumnIndex("encrypted")) > 0;
		rating = noteData.getInt(noteData.getColumnIndex("rating"));
		isSharedNote = Cloud.isNoteShared(mContext, nid);
		// A note counts as an inbox note when its cloud_user_from column is non-null.
		boolean isInbox = (noteData.getString(noteData.getColumnIndex("cloud_user_from")) != null);

		noteData.close();

		// For encrypted notes the body is blanked and hidden, and the thumbnail slot shows an
		// unlocked or locked icon depending on MainActivity.knowPassword().
		if (encrypted) {
			noteBodyView.setText("");
			noteBodyView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);

			if (MainActivity.knowPassword()) {
				imageView.setImageResource(R.drawable.nm_unlocked);
			} else {
				imageView.setImageResource(R.drawable.nm_locked);
			}
			imageView.setBackgroundResource(0);
		} else {
			noteBodyView.setVisibility(View.VISIBLE);
			pids = mDBA.getPhotoIDsByNote(nid);

			if (pids.length > 0) {
				// has photo
				imageView.setVisibility(View.VISIBLE);
				// Only the first photo id is used; its small bitmap is passed to mBmMgr before it
				// is displayed.
				Bitmap bm = mDBA.getPhotoBitmapXS(pids[0]);
				mBmMgr.join(bm);
				imageView.setImageBitmap(bm);
				imageView.setBackgroundResource(R.drawable.picture_frame);
			} else {
				// Clearing the bitmap keeps a recycled view from showing the previous row's photo.
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.INVISIBLE);
			}
		}

		ImageView star;
		star = (ImageView) layoutView.findViewById(R.id.rateStar1);
		ImageView star2 = (ImageView) layoutView.findViewById(R.id.rateStar2);

		// A rating of 1 shows one star and 2 shows two; any other value shows none.
		if (rating == 1) {
			star.setVisibility(View.VISIBLE);
			star2.setVisibility(View.INVISIBLE);
		} else if (rating == 2) {
			star.setVisibility(View.VISIBLE);
			star2.setVisibility(View.VISIBLE);
		} else {
			star.setVisibility(View.INVISIBLE);
			star2.setVisibility(View.INVISIBLE);
		}

		ImageView isSharedIV = (ImageView) layoutView.findViewById(R.id.is_shared);
		if (isSharedNote) {
			isSharedIV.setVisibility(View.VISIBLE);
		} else {
			isSharedIV.setVisibility(View.GONE);
		}

		ImageView isInboxIV = (ImageView) layoutView.findViewById(R.id.is_inbox);
		LinearLayout unreadLL = (LinearLayout) layoutView.findViewById(R.id.unreadLL);
		// Reset first because views are recycled. The unread marker is then shown for an unread
		// inbox note or for a note with unread comments.
		unreadLL.setVisibility(View.INVISIBLE);
		
		if (isInbox) {
			isInboxIV.setVisibility(View.VISIBLE);
		} else {
			isInboxIV.setVisibility(View.GONE);
		}

		if (isInbox && UnreadNoteInbox.get().contains(mContext, nid)) {
			unreadLL.setVisibility(View.VISIBLE);
		}

		if (UnreadNoteComment.get().contains(mContext, nid)) {
			unreadLL.setVisibility(View.VISIBLE);
		}
		
		// section headers

		View headerLine = layoutView.findViewById(R.id.headerLine1);
		TextView headerText = (TextView) layoutView.findViewById(R.id.headerText);

		if (mShowDates == false) {

			hide(headerLine, headerText);

		} else {

			String reminderDBStr = this.mCursor.getString(this.mCursor.getColumnIndexOrThrow("reminder_lcl"));

			int section, prevSection;

			if (reminderDBStr == null) {
				section = UNDEFINED;
			} else {
				Date d = DateTimeFormat.parseDbTst(reminderDBStr);
				section = getSection(d);
			}

			int initialCursorPosition = this.mCursor.getPosition();

			// The first row is compared against UNDEFINED, so it gets a header unless it has no
			// reminder itself.
			if (initialCursorPosition > 0) {
				this.mCursor.moveToPosition(initialCursorPosition-1);
				String prevReminderDBStr = this.mCursor.getString(this.mCursor.getColumnIndexOrThrow("reminder_lcl"));
				// The position is restored so the rest of the adapter reads this row's data.
				this.mCursor.moveToPosition(initialCursorPosition); // reset
				if (prevReminderDBStr == null) {
					prevSection = UNDEFINED;
				} else {
					Date d = DateTimeFormat.parseDbTst(prevReminderDBStr);
					prevSection = getSection(d);
				}
			} else {
				prevSection = UNDEFINED;
			}

			// A header appears only where the bucket changes. For example, rows in the buckets
			// overdue, overdue, tomorrow get headers on the first and third rows.
			if (section == prevSection) {
				hide(headerLine, headerText);
			} else {

				show(headerLine, headerText);

				switch(section) {
				// A row without a reminder never gets a header, even when it follows reminder
				// rows.
				case UNDEFINED: hide(headerLine, headerText); break;
				case OVERDUE:
					headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_today, 0);
					headerText.setText(R.string.note_picker_due_reminders);
					break;
				case TOMORROW:
					headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_day, 0);
					headerText.setText(R.string.section_reminders_tomorrow);
					break;
				case NEXT_WEEK:
					headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_week, 0);
					headerText.setText(R.string.section_reminders_next_week);
					break;
				case NEXT_MONTH:
					headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_month, 0);
					headerText.setText(R.string.section_reminders_next_month);
					break;
				case LATER:
					headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_my_calendar, 0);
					headerText.setText(R.string.later);
					break;
				}

			}
		}

		return layoutView;
	}

	/**
	 * Buckets a reminder time relative to now, with exclusive upper bounds. For example, a
	 * reminder 3 days ahead is not under 1 day but is under 7 days, so it returns NEXT_WEEK; a
	 * null date returns UNDEFINED.
	 */
	int getSection(Date d) {

		if (d == null) return UNDEFINED;

		long millis = System.currentTimeMillis();

		if (d.getTime() < millis) {
			// overdue
			return OVERDUE;
		}

		// TOMORROW <= 86400000 (24hrs) from now
		if ( d.getTime() < millis + DateUtils.DAY_IN_MILLIS) {
			return TOMORROW;
		}

		// NEXT_WEEK <= 604800000 (7 days) from now
		if ( d.getTime() < millis + 7*DateUtils.DAY_IN_MILLIS) {
			return NEXT_WEEK;
		}

		// NEXT_MONTH <= 2678400000 (31 days) from now
		if ( d.getTime() < millis + 31*DateUtils.DAY_IN_MILLIS) {
			return NEXT_MONTH;
		}

		return LATER;
	}

	void hide(View v1, View v2) {
		v1.setVisibility(View.GONE);
		v2.setVisibility(View.GONE);
	}

	void show(View v1, View v2) {
		v1.setVisibility(View.VISIBLE);
		v2.setVisibility(View.VISIBLE);
	}

	public static Boolean sShortTexts = null;

}
