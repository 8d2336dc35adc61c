/*
 * Opens a sharing page for text on Twitter, Google+ or LinkedIn through whatever app handles the
 * link, and logs the share as a menu event through Tracker. postTo URL-encodes each piece of text
 * first and builds an address for the chosen target from those pieces. It then fires an
 * ACTION_VIEW intent. Any encoding failure is logged and returns before anything is launched.
 */
package net.galmevel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SocialWeb
{
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int GOOGLEPLUS = 3;
    public static final int LINKEDIN = 4;

    static private Boolean sCanPostToFacebook = null;

    /**
     * title and content must be non-null, because they are encoded and trimmed without null checks
     * and only UnsupportedEncodingException is caught. browserUrl may be null, and only the
     * LinkedIn address uses it.
     */
    public static void postTo(Activity activity, int target, String title, String content, String browserUrl)
    {
        String encodedTitle;
        try
        {
            encodedTitle = URLEncoder.encode(title, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("GalmeVel", "error in postTo(): " + e.toString());
            return;
        }

        String encodedContent;
        try
        {
            encodedContent = URLEncoder.encode(content, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("GalmeVel", "error in postTo(): " + e.toString());
            return;
        }

        String url = null;
        String shortTarget = "";

        String combinedText;
        try
        {
            // Blank parts are dropped so no stray space is sent. For example, title "Hi" and
            // content "there" give "Hi+there", since URLEncoder turns spaces into '+'. A blank
            // title gives just the encoded content.
            if (title.trim().length() > 0 && content.trim().length() > 0)
                combinedText = URLEncoder.encode(title + " " + content, "UTF-8");
            else if (content.trim().length() > 0)
                combinedText = URLEncoder.encode(content, "UTF-8");
            else if (title.trim().length() > 0)
                combinedText = URLEncoder.encode(title, "UTF-8");
            else
                combinedText = "";
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("GalmeVel", "error in postTo(): " + e.toString());
            return;
        }

        String encodedBrowserUrl = null;
        if (browserUrl != null)
        {
            try
            {
                encodedBrowserUrl = URLEncoder.encode(browserUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e("GalmeVel", "error in postTo(): " + e.toString());
                return;
            }
        }

        // Twitter and Google+ take the single combined text. LinkedIn takes title and summary as
        // separate parameters and adds the page address only when browserUrl was given.
        switch (target)
        {
            case TWITTER:
            {
                url = "https://twitter.com/intent/tweet?text=" + combinedText;
                shortTarget = "Twitter";
                break;
            }
            case GOOGLEPLUS:
            {
                url = "https://m.google.com/app/plus/x/?v=compose&content=" + combinedText;
                shortTarget = "Google+";
                break;
            }
            case LINKEDIN:
            {
                if (browserUrl == null)
                    url = "http://www.linkedin.com/shareArticle?mini=true&title=" + encodedTitle + "&summary=" + encodedContent;
                else
                    url = "http://www.linkedin.com/shareArticle?mini=true&url=" + encodedBrowserUrl + "&title=" + encodedTitle + "&summary=" + encodedContent;
                shortTarget = "LinkedIn";
                break;
            }
        }
        // Any target without a case above leaves url null, so nothing is launched or tracked.
        if (url != null)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Tracker.trackUserActivity(Tracker.MENU, "Post to " + shortTarget);
        }
    }

    public static void resetFacebookReferenceBuffer()
    {
        sCanPostToFacebook = null;
    }
}
