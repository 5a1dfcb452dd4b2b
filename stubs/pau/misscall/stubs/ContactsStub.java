/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It holds the contacts inserted into it, each a number and a display name, and
 * answers phone_lookup/<number> with the contacts whose number matches.
 */
package pau.misscall.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class ContactsStub extends ContentProvider {

	private final List<ContentValues> contacts = new ArrayList<ContentValues>();

	/**
	 * Puts the stand-in in place of the contacts provider.
	 */
	public static ContactsStub install() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Takes PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		contacts.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, contacts.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String number = uri.getLastPathSegment();
		if (projection == null) {
			projection = new String[] { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < contacts.size(); i++) {
			ContentValues contact = contacts.get(i);
			if (PhoneNumberUtils.compare(number, contact.getAsString(PhoneLookup.NUMBER))) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : projection) {
					row.add(PhoneLookup._ID.equals(column) ? Integer.valueOf(i + 1) : contact.get(column));
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

}
