/*
 * Lists the locally stored purchases in one list: first each purchased product with its quantity,
 * then each Google Play history entry with its state, order id and purchase time. Both cursors are
 * read into plain string rows before the database is closed, and a SimpleAdapter shows those rows.
 */
package net.galmevel.iab;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.galmevel.DBA;
import net.galmevel.R;
import net.galmevel.Tools;

/**
 * IAB details: the purchased items with their quantity, then the Google Play purchase history
 * (state, order id, purchase time), as DBA stores them.
 */
public class ActivityTestIAB extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.adjustLayout(this, R.layout.iab_main);

		// Each row is a map with the keys NAME and VALUE, which the from and to arrays bind to
		// item_name and item_quantity.
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		DBA dba = new DBA(this);
		dba.openReadOnly();
		Cursor items = dba.IABqueryAllPurchasedItems();
		// On an empty cursor, isAfterLast is already true after moveToFirst, so an empty table
		// adds no rows.
		for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("NAME", items.getString(items.getColumnIndexOrThrow(DBA.SQL_COLUMN_PURCHASED_PRODUCT_ID)));
			row.put("VALUE", items.getString(items.getColumnIndexOrThrow(DBA.SQL_COLUMN_PURCHASED_QUANTITY)));
			rows.add(row);
		}
		items.close();
		Cursor history = dba.fetchIABPurchaseHistoryGoogle();
		for (history.moveToFirst(); !history.isAfterLast(); history.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("NAME", history.getString(history.getColumnIndexOrThrow(DBA.SQL_COLUMN_HISTORY_PRODUCT_ID)));
			// VALUE joins the state's enum name, the order id and the time as Date.toString text,
			// separated by single spaces.
			row.put("VALUE", IABConsts.PurchaseState.valueOf(history.getInt(history.getColumnIndexOrThrow(DBA.SQL_COLUMN_HISTORY_STATE)))
					+ " " + history.getString(history.getColumnIndexOrThrow(DBA.SQL_COLUMN_HISTORY_ORDER_ID))
					+ " " + new Date(history.getLong(history.getColumnIndexOrThrow(DBA.SQL_COLUMN_HISTORY_PURCHASE_TIME))));
			rows.add(row);
		}
		history.close();
		// The rows hold copied strings, so the adapter needs no open cursor or database.
		dba.close();

		String[] from = new String[] {"NAME", "VALUE"};
		int[] to = new int[] { R.id.item_name, R.id.item_quantity };
		setListAdapter(new SimpleAdapter(this, rows, R.layout.iab_item_row, from, to));
	}
}
