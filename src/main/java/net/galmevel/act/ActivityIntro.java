/*
 * Runs a paged app introduction in which the Back and Next buttons move mCurrentPage through pages
 * 0 to 8, and fillViewData_fadeIn redraws the header, text, image and button visibility for the
 * current page. When Feature.suggestFirstNoteCreation is true, an extra page 3.5 sits between 3
 * and 4. It offers to create a first note with a reminder for tomorrow or next Monday, stored
 * through DBA. The page number is written to the default SharedPreferences in onPause, read back
 * in onResume and removed in onDestroy. A page change fades the layout out, waits 300 ms, then
 * refills it and fades it in.
 */
package net.galmevel.act;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.galmevel.DBA;
import net.galmevel.DateTimeFormat;
import net.galmevel.Feature;
import net.galmevel.R;
import net.galmevel.Tools;

public class ActivityIntro extends Activity {

	TextView mTextHeader = null;
	ImageView mImageView = null;
	TextView mTextText = null;
	ImageButton mBackButton = null;
	ImageButton mNextButton = null;
	ImageButton mDoneButton = null;
	LinearLayout mLinearLayout = null;
	
	LinearLayout mLLIncFirstReminder = null;
	Button mFirstReminderSkipButton = null;
	Button mFirstReminderTomorrowButton = null;
	Button mFirstReminderNextWeekButton = null;
	CheckBox mCheckBoxFirstReminder1 = null;
	CheckBox mCheckBoxFirstReminder2 = null;
	CheckBox mCheckBoxFirstReminder3 = null;
	
	/**
	 * Kept as a double so it can hold the half page 3.5; the page switch truncates it to int, so
	 * 3.5 is handled inside case 3.
	 */
	double mCurrentPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Tools.adjustLayout(this, R.layout.act_intro);
		
		mTextHeader = (TextView)findViewById(R.id.textViewHeader);
		mImageView = (ImageView)findViewById(R.id.imageViewIntro);
		mTextText = (TextView)findViewById(R.id.textViewText);
		mBackButton = (ImageButton)findViewById(R.id.buttonPrevious);
		mDoneButton = (ImageButton)findViewById(R.id.buttonDone);
		mNextButton = (ImageButton)findViewById(R.id.buttonNext);
		mFirstReminderSkipButton = (Button)findViewById(R.id.buttonSkipFirstReminder);
		mLinearLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		mLLIncFirstReminder = (LinearLayout)findViewById(R.id.llIncFirstReminder);
		mFirstReminderTomorrowButton = (Button)findViewById(R.id.buttonFirstReminderCreateTomorrow);
		mFirstReminderNextWeekButton = (Button)findViewById(R.id.buttonFirstReminderCreateNextWeek);
		
		mCheckBoxFirstReminder1 = (CheckBox)findViewById(R.id.checkBoxFirstReminder1);
		mCheckBoxFirstReminder2 = (CheckBox)findViewById(R.id.checkBoxFirstReminder2);
		mCheckBoxFirstReminder3 = (CheckBox)findViewById(R.id.checkBoxFirstReminder3);
		
		mTextText.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		// The first display fills the views directly, without the fade-out that later page changes
		// use.
		fillViewData_first();
		
				
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the feature on, Back walks 4 to 3.5 to 3. Otherwise it subtracts one and
				// truncates, so 3.5 with the feature off becomes (int)2.5 = 2. Page 0 stays at 0.
				if( Feature.suggestFirstNoteCreation(ActivityIntro.this) && (mCurrentPage==4 || mCurrentPage==3.5) ){
					// *** special prev behaviour
					if( mCurrentPage==4 ){
						mCurrentPage = 3.5; 
					}else if(mCurrentPage==3.5){
						mCurrentPage = 3;
					}
				}else{
					if( mCurrentPage > 0 ){
						mCurrentPage = (int)(mCurrentPage - 1);
					}
				}
				fillViewData();
			}				
		});
		
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}				
		});	
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors Back: with the feature on, Next walks 3 to 3.5 to 4. Otherwise it adds
				// one and truncates, capped so 8 is never exceeded; 3.5 with the feature off
				// becomes (int)4.5 = 4.
				if( Feature.suggestFirstNoteCreation(ActivityIntro.this) && (mCurrentPage==3 || mCurrentPage==3.5) ){
					// *** special next behaviour
					if( mCurrentPage==3 ){
						mCurrentPage = 3.5; 
					}else if(mCurrentPage==3.5){
						mCurrentPage = 4;
					}
				}else{
					if( mCurrentPage < 8 ){
						mCurrentPage = (int)(mCurrentPage + 1);
					}
				}
				fillViewData();
			}				
		});		
		
		mFirstReminderSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping always lands on page 4 and records the current time under
				// first_notes_shown.
				mCurrentPage = 4;
				fillViewData();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityIntro.this).edit();
				editor.putLong("first_notes_shown", System.currentTimeMillis());
				editor.commit();
			}				
		});
		
		mFirstReminderTomorrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero means no checkbox is ticked, and then the click does nothing. The checkbox
				// listeners keep at most one box ticked, so the if chain picks that one.
				int strResId = 0;
				if( mCheckBoxFirstReminder1.isChecked() ){
					strResId = R.string.intro_first_reminder_1;
				}else if( mCheckBoxFirstReminder2.isChecked() ){
					strResId = R.string.intro_first_reminder_2;
				}else if( mCheckBoxFirstReminder3.isChecked() ){
					strResId = R.string.intro_first_reminder_3;
				}
				
				if( strResId > 0 ){
					// *** calc time stamp for tomorrow
							
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTimeInMillis(System.currentTimeMillis());	
					// *** reset time part
					gc.set(Calendar.HOUR_OF_DAY, 0);
					gc.set(Calendar.MINUTE, 0);
					gc.set(Calendar.SECOND, 0);
					gc.set(Calendar.MILLISECOND, 0);
					
					gc.add(Calendar.DATE, 1);				
					String sTst = DateTimeFormat.formatDbTst(
						gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), 
						gc.get(Calendar.DAY_OF_MONTH),0, 0); 
						
										
					// The database is opened for writing only for this insert. The id returned by
					// createNote ties the new reminder to the new note, and the connection is
					// closed again afterwards.
					DBA dba = new DBA(ActivityIntro.this);
					dba.openRW();
					long nId = dba.createNote(getString(strResId), "", false);
					dba.addReminderToNoteNew(nId, sTst);
					dba.close();
					
					// After a reminder is set, the skip button is relabelled Next. It still jumps
					// to page 4, which is now the only way off page 3.5 since the other buttons
					// are hidden there.
					mFirstReminderSkipButton.setText(R.string.next);
					Toast.makeText(ActivityIntro.this, R.string.message_reminder_set, Toast.LENGTH_LONG).show();
				}
			}				
		});		
		
		mFirstReminderNextWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int strResId = 0;
				if( mCheckBoxFirstReminder1.isChecked() ){
					strResId = R.string.intro_first_reminder_1;
				}else if( mCheckBoxFirstReminder2.isChecked() ){
					strResId = R.string.intro_first_reminder_2;
				}else if( mCheckBoxFirstReminder3.isChecked() ){
					strResId = R.string.intro_first_reminder_3;
				}
				
				// Tomorrow's midnight is the starting point, and days are added until a Monday.
				// For example, on a Sunday the first add reaches Monday and the loop does not run.
				// On a Monday it reaches Tuesday and loops on to the Monday seven days later.
				if( strResId > 0 ){
					// *** calc time stamp for next Monday
							
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTimeInMillis(System.currentTimeMillis());	
					// *** reset time part
					gc.set(Calendar.HOUR_OF_DAY, 0);
					gc.set(Calendar.MINUTE, 0);
					gc.set(Calendar.SECOND, 0);
					gc.set(Calendar.MILLISECOND, 0);
					
					gc.add(Calendar.DATE, 1);				
					while( gc.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY ){
						gc.add(Calendar.DATE, 1);
					}
					String sTst = DateTimeFormat.formatDbTst(
						gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), 
						gc.get(Calendar.DAY_OF_MONTH),0, 0); 
						
										
					DBA dba = new DBA(ActivityIntro.this);
					dba.openRW();
					long nId = dba.createNote(getString(strResId), "", false);
					dba.addReminderToNoteNew(nId, sTst);
					dba.close();
					
					mFirstReminderSkipButton.setText(R.string.next);
					Toast.makeText(ActivityIntro.this, R.string.message_reminder_set, Toast.LENGTH_LONG).show();
				}
			}				
		});		
		
		// Ticking one box clears the other two, which makes them act as radio buttons. Clearing a
		// box triggers the other listeners with isChecked false, so there is no recursion.
		mCheckBoxFirstReminder1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if (isChecked) {
					mCheckBoxFirstReminder2.setChecked(false);
					mCheckBoxFirstReminder3.setChecked(false);
				}
			}
		});
		
		mCheckBoxFirstReminder2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if (isChecked) {
					mCheckBoxFirstReminder1.setChecked(false);
					mCheckBoxFirstReminder3.setChecked(false);
				}
			}
		});
		
		mCheckBoxFirstReminder3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if (isChecked) {
					mCheckBoxFirstReminder1.setChecked(false);
					mCheckBoxFirstReminder2.setChecked(false);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// *** save state
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityIntro.this).edit();
		// The cast stores page 3.5 as 3, so a restored session resumes on the plain page 3.
		editor.putInt("intro_current_page", (int)mCurrentPage);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// *** get saved state
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Math.max keeps an in-memory page that is ahead of the stored one. For example, in memory
		// 3.5 and stored 3 gives 3.5. After onCreate this redraws the page a second time, now with
		// the restored value.
		mCurrentPage = Math.max(mCurrentPage, prefs.getInt("intro_current_page", 0));
		fillViewData_first();
		
	}

	@Override
	protected void onDestroy() {
		// *** reset saved state
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityIntro.this).edit();
		// Once the key is removed, the next instance reads the default 0 and starts at the first
		// page.
		editor.remove("intro_current_page");
		editor.commit();
		super.onDestroy();
	}
	
	private void fillViewData(){	
		// The refill runs 300 ms after the fade-out starts, so the old content is faded out before
		// the new content is set.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mLinearLayout.startAnimation(anim);
		mLinearLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				fillViewData_fadeIn();	
			}
		}, 300);		
	}	

	private void fillViewData_first(){
		fillViewData_fadeIn();	
	}	
	
	/**
	 * Every call first hides the reminder panel and shows the text view, so only page 3.5, which
	 * reverses both, ever shows the panel. The three HTML strings are parsed because pages 5, 7
	 * and 8 need formatted text that the plain string resources cannot give.
	 */
	private void fillViewData_fadeIn(){
		Spanned TEXT_5 = Html.fromHtml(getResources().getString(R.string.intro_5_text));
		Spanned TEXT_7 = Html.fromHtml(getResources().getString(R.string.intro_7_text));
		Spanned TEXT_LAST = Html.fromHtml(getResources().getString(R.string.intro_last_text));

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLLIncFirstReminder.setVisibility(View.GONE);
		mTextText.setVisibility(View.VISIBLE);
		switch( (int)mCurrentPage ){
			case 0:{
				mBackButton.setVisibility(View.GONE);
				mDoneButton.setVisibility(View.GONE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_0_header);
				mTextText.setText(R.string.intro_0_text);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_menu_help);
				}break;
			case 1:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_1_header);
				mTextText.setText(R.string.intro_1_text);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_menu_add);
				}break;
			case 2:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_2_header);
				mTextText.setText(R.string.intro_2_text);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_menu_camera);
				}break;
			case 3:{
				mImageView.setImageResource(R.drawable.ic_menu_my_calendar);
				// Because the switch truncated the page, the exact double comparison here tells
				// page 3 apart from 3.5.
				if( mCurrentPage==3 ){
					mBackButton.setVisibility(View.VISIBLE);
					mDoneButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.VISIBLE);
					mTextHeader.setText(R.string.intro_3_header);
					mTextText.setText(R.string.intro_3_text);
					mImageView.setVisibility(View.VISIBLE);
					
					mFirstReminderSkipButton.setVisibility(View.GONE);
				}else if(mCurrentPage==3.5){
					// Back, Done and Next are hidden on page 3.5, so the user leaves it only
					// through the skip button.
					mBackButton.setVisibility(View.GONE);
					mDoneButton.setVisibility(View.GONE);
					mNextButton.setVisibility(View.GONE);
					mTextHeader.setText(R.string.intro_35_header);
					mTextText.setVisibility(View.GONE);
					
					mImageView.setVisibility(View.VISIBLE);
					mLLIncFirstReminder.setVisibility(View.VISIBLE);
					mFirstReminderSkipButton.setVisibility(View.VISIBLE);
				}
				}break;
			case 4:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_4_header);
				mTextText.setText(R.string.intro_4_text);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_4_collections_labels);
				}break;
			case 5:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_5_header);
				mTextText.setText(TEXT_5);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_menu_allfriends);
				}break;		
			case 6:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_6_header);
				mTextText.setText(R.string.intro_6_text);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.ic_menu_add);
				}break;
			case 7:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.VISIBLE);
				mTextHeader.setText(R.string.intro_7_header);
				mTextText.setText(TEXT_7);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.pro_icon);				
				}break;	
			// Next is made INVISIBLE rather than GONE, so it keeps its space in the layout.
			case 8:{
				mBackButton.setVisibility(View.VISIBLE);
				mDoneButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.INVISIBLE);
				mTextHeader.setText(R.string.intro_last_header);
				mTextText.setText(TEXT_LAST);
				mImageView.setVisibility(View.GONE);
				mImageView.setImageResource(R.drawable.galmevel_icon);				
				}break;					
		}

		// The fade-in starts only after every view has been updated for the new page.
		mLinearLayout.startAnimation(anim);
	}
}
