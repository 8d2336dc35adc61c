/*
 * Checks at most once a day whether the installed build is older than a minimum version published
 * as plain text on a server, and if so offers to open the app's store page. doInBackground fetches
 * the text off the main thread and records when it last succeeded. onPostExecute parses the text
 * on the UI thread and shows the dialog. getUpdateUrl is also used by Welcome's feedback dialog.
 */
package net.galmevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateCheckTask extends AsyncTask<Void, Void, String>
{
    Context mContext;
    static final String URL = "http://updates.example/minversion.txt";

    public static Uri getUpdateUrl()
    {
        return Uri.parse("market://details?id=net.galmevel");
    }
    
    public UpdateCheckTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(Void... params)
    {
        HttpClient client = null;
        try
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // -1 means the check has never run. dayCount counts whole days, so a check less than
            // 24 hours after the last success returns null and shows nothing. For example, 30
            // hours gives 1 and the check proceeds.
            final long last_update = prefs.getLong("last_minversion_update_check", -1);
            long dayCount = (System.currentTimeMillis() - last_update) / 1000 / 60 / 60 / 24;
            if (last_update != -1 && dayCount <= 0)
            {
                return null;
            }
            
            // Lines are joined without separators, so a body of "42" followed by a newline yields
            // "42", and the later parse succeeds.
            StringBuilder builder = new StringBuilder(100000);
            HttpParams httpParams = new BasicHttpParams();
            // The connect and read timeouts, in milliseconds, keep a slow server from holding the
            // background thread for long.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 4000);
            client = new DefaultHttpClient(httpParams);
            // the setting update_check_url points the check elsewhere; URL is its default
            HttpGet httpGet = new HttpGet(prefs.getString("update_check_url", URL));
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }
    
            // The time is saved only after a full read, so a failed request is retried on the next
            // run rather than a day later.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_minversion_update_check", System.currentTimeMillis());
            editor.commit();
            
            return builder.toString();
        }
        catch (Throwable e)
        {
            // Any failure, including network errors, leads to the null return below, which
            // onPostExecute treats as nothing to do.
            Log.e("GalmeVel", "UpdateCheckTask: " + e.getMessage());
        }
        finally
        {
            // closes the connection, and with it the response stream
            if (client != null) client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String minVersionString)
    {
        // on success
        if (minVersionString != null)
        {
            try
            {
                // Body text that is not a whole number throws here and is only logged. Values of 1
                // or less never prompt, whatever the installed versionCode.
                int minVersion = Integer.parseInt(minVersionString);
                int myVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                if (minVersion > 1)
                {
                    if (minVersion > myVersion)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.update_title)
                               .setMessage(R.string.update_message)
                               .setIcon(R.drawable.galmevel_icon)
                               .setCancelable(true);
                        
                        // The dialog is created before its buttons so the Later listener can
                        // dismiss it. OK opens the store page through getUpdateUrl. The dialog is
                        // cancelable, so Back also closes it with no action.
                        final AlertDialog dialog = builder.create();
                        dialog.setButton2(mContext.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {                               
                            	mContext.startActivity(new Intent(Intent.ACTION_VIEW, getUpdateUrl()));
                            }
                        });
                        dialog.setButton(mContext.getResources().getString(R.string.later), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface clickedDialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e("GalmeVel", "UpdateCheckTask: " + e.getMessage());
            }
        }
    }
}
