/*
 * Looks up contact details by phone number through the contacts provider. getContactNameByNumber
 * chains three queries: a phone lookup for the contact id and name, a raw-contacts query for the
 * name source, and a data query for the organization. It returns an empty string when the name
 * came from a phone number or an email, or its source is undefined. Otherwise it returns the name,
 * falling back to company and then title. getContactAvatar tries the contact's photo stream, then
 * getLegacyContactPhoto, then a bundled drawable.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.R;

import java.io.InputStream;

public class ContactPersonUtil {
    public static String getContactNameByNumber(Context context, String number) {
        String name = "";
        String company = "";
        String title = "";
        int nameSource = -1;
        try {
            // The filter URI matches the encoded number against stored numbers, and only the first
            // matching row is used.
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null
            );

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    name = cursor.getString(nameFieldColumnIndex);
                    // 根据通讯录id查询display_name_source

                    Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.DISPLAY_NAME_SOURCE}, ContactsContract.RawContacts.CONTACT_ID + "=" + contactId, null, null);
                    if (rawContactsCursor != null) {
                        if (rawContactsCursor.getCount() > 0 && rawContactsCursor.moveToFirst()) {
                            nameSource = rawContactsCursor.getInt(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_SOURCE));
                        }
                        rawContactsCursor.close();
                    }

                    // Only the first organization row supplies the company and title.
                    Cursor orgCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                    if (orgCursor != null) {
                        if (orgCursor.getCount() > 0 && orgCursor.moveToFirst()) {
                            company = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));//企业
                            title = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        }
                        orgCursor.close();
                    }
                }
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the queries resets all four values. The method then
            // falls through to return title, which is empty.
            name = "";
            company = "";
            title = "";
            nameSource = -1;
        }
        // If no contact matched, nameSource stays -1 and name is empty. The method then tries
        // company and title, both empty, and returns "". A contact whose name the provider built
        // from its phone number has source PHONE and also yields "".
        if (nameSource == ContactsContract.DisplayNameSources.PHONE || nameSource == ContactsContract.DisplayNameSources.EMAIL || nameSource == ContactsContract.DisplayNameSources.UNDEFINED) {
            return "";
        } else {
            if (!TextUtils.isEmpty(name)) {
                return name;
            } else if (!TextUtils.isEmpty(company)) {
                return company;
            } else {
                return title;
            }
        }
    }

    public static Bitmap getContactAvatar(Context context, String number, String name) {
        Bitmap bitmap = loadContactPhoto(context, number);
        if (bitmap == null) {
            bitmap = getLegacyContactPhoto(context, name, false);
        }

        if (bitmap == null) {
            bitmap = getDefaultContactAvatar(context);
        }
        return bitmap;
    }

    /**
     * Last fallback: decodes a bundled drawable resource.
     */
    private static Bitmap getDefaultContactAvatar(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_telephont);
    }

    /**
     * Returns null when no row matches, the contact has no photo stream, or any exception is
     * thrown. The cursor is closed on every path.
     */
    public static Bitmap loadContactPhoto(Context context, String number) {
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(Uri.parse("content://com.android.contacts/data/phones/filter/" + number), null, null, null, null);

            if (c != null && c.getCount() > 0) {
                // Only consider the first match in case of multiple contacts
                // matching the given number.
                c.moveToFirst();
                long contactId = c.getLong(c.getColumnIndex("contact_id"));
                Uri iconUri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        contactId);

                // The two-argument form opens the contact's thumbnail photo or gives null, and
                // decodeStream on null returns null.
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, iconUri);

                return BitmapFactory.decodeStream(is);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utility.closeQuietly(c);
        }
        return null;
    }

    @Deprecated
    private static Bitmap getLegacyContactPhoto(Context context, String name, boolean defaultMatch) {
        return null;
    }
}
