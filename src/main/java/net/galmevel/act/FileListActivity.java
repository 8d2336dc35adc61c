/*
 * Lists the cloud sync queue and then the info strings from the note database, one text row each.
 * onCreate opens the database read-only, fills the list and closes it at once, so fillFileList
 * must run between openReadOnly and close.
 */
package net.galmevel.act;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tools;
import net.galmevel.cloud.Queue;

public class FileListActivity extends ListActivity
{

	private DBA mDBANote;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	Tools.adjustLayout(this, R.layout.file_list);

        mDBANote = new DBA(this);
        mDBANote.openReadOnly();

        fillFileList();
        mDBANote.close();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The database was already closed at the end of onCreate, and this closes it again
		// whenever mDBANote was created.
		if (mDBANote != null)
		{
			mDBANote.close();
		}
	}
	
	private void fillFileList()
	{
    	String[] fileList = mDBANote.getInfoList();
    	ArrayList<HashMap<String, String>> fileListMap = new ArrayList<HashMap<String, String>>();
    	
    	Queue.QueueEntry[] queue = Queue.getAll(this);
    	// A null or empty queue yields one placeholder row, so the queue section always shows at
    	// least one row.
    	if (queue == null || queue.length == 0)
    	{
    		HashMap<String, String> rowMap = new HashMap<String, String>();
            rowMap.put("FILE_NAME", "Cloud sync queue is empty");
            fileListMap.add(rowMap);
    	}
    	else
    	{
    		for (Queue.QueueEntry entry : queue)
    		{
        		HashMap<String, String> rowMap = new HashMap<String, String>();
                // Each entry becomes 'action cloudId'. Two queue entries and three info strings
                // give five rows, with the queue rows first.
                rowMap.put("FILE_NAME", entry.action + " " + entry.paramCloudId);
                fileListMap.add(rowMap);
    		}
    	}
    	
    	for (String s : fileList)
    	{
    		HashMap<String, String> rowMap = new HashMap<String, String>();
            rowMap.put("FILE_NAME", s);
            fileListMap.add(rowMap);
    	}

        // Every row map uses the single key FILE_NAME, which is bound here to the file_name view
        // of each file_row.
        String[] from = new String[] {"FILE_NAME"};
        int[] to = new int[] { R.id.file_name };
        setListAdapter(new SimpleAdapter(this, fileListMap, R.layout.file_row, from, to));
	}
	
}
