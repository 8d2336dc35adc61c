/*
 * Returns true only if the password decrypts the description of every encrypted note that is not
 * an inbox note; with no such notes it returns true.
 */
package net.galmevel;

import android.content.Context;
import android.database.Cursor;

import javax.crypto.Cipher;

public class PasswordHelper {

	public static boolean isPasswordEqualToExistingPasswords(Context ctx, String password) {
		boolean samePassword = true;
		DBA dba = new DBA(ctx);
		dba.openReadOnly();
		Cursor csrNotes = dba.fetchNotesEncrypted();
		csrNotes.moveToFirst();
		while (csrNotes.isAfterLast() == false) {
			long nid = csrNotes.getLong(csrNotes.getColumnIndexOrThrow("_id"));
			if (!dba.isInboxNote(nid)) {
				try {
					// The decrypted text is discarded; only a WrongKeyException matters.
					Crypto.cipherText(csrNotes.getString(csrNotes.getColumnIndex("description")), password, Cipher.DECRYPT_MODE);
				} catch (Crypto.WrongKeyException e) {
					samePassword = false;
					// skip to the end of the cursor
					csrNotes.moveToLast();
					csrNotes.moveToNext();
				}
			}
			csrNotes.moveToNext(); 
		}
		csrNotes.close();
		dba.close();
		return samePassword;
	}
}
