/*
 * Exposes a contacts reader to the web layer that returns each device contact with its phone
 * numbers. The path is getContacts, then the READ_CONTACTS prompt when access is not yet granted,
 * then contactsPermissionCallback, and finally loadContacts. loadContacts queries phone rows
 * sorted by display name and merges rows sharing a contact id. It resolves the call with
 * {contacts: [{id, name, phones: [...]}]}, or rejects it with a French message.
 */
package ci.primos.callflow;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

@CapacitorPlugin(
    name = "PrimosContacts",
    permissions = {
        @Permission(
            alias = "contacts",
            strings = { Manifest.permission.READ_CONTACTS }
        )
    }
)
public class PrimosContactsPlugin extends Plugin {
    @PluginMethod
    public void getContacts(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The last argument must match the name of the @PermissionCallback method exactly,
            // because that method resumes this same call after the user answers.
            requestPermissionForAlias("contacts", call, "contactsPermissionCallback");
            return;
        }

        loadContacts(call);
    }

    @PermissionCallback
    private void contactsPermissionCallback(PluginCall call) {
        // The state is checked again because the prompt may have been denied, and a denial rejects
        // the call instead of querying.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            loadContacts(call);
            return;
        }

        call.reject("Permission contacts refusée.");
    }

    private void loadContacts(PluginCall call) {
        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // One row per phone number; rows are grouped by contact id, keeping query order.
        Map<String, JSObject> contacts = new LinkedHashMap<>();
        // Holds the same array object that was placed in each contact, so later rows for that id
        // append straight into the result.
        Map<String, JSArray> phones = new LinkedHashMap<>();

        try (Cursor cursor = getContext().getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )) {
            // A null cursor skips the loop and still resolves with an empty contacts list.
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                while (cursor.moveToNext()) {
                    String id = cursor.getString(idIndex);
                    String name = cursor.getString(nameIndex);
                    String phone = cursor.getString(phoneIndex);

                    // Incomplete rows are dropped; for example, a row whose number is "  " never
                    // creates a contact, so a contact with only blank numbers is absent from the
                    // result.
                    if (id == null || name == null || phone == null || phone.trim().isEmpty()) {
                        continue;
                    }

                    JSObject contact = contacts.get(id);
                    JSArray phoneList;

                    // The first row seen for an id sets the contact's name. Since rows arrive by
                    // name, the output list stays in alphabetical order.
                    if (contact == null) {
                        contact = new JSObject();
                        contact.put("id", id);
                        contact.put("name", name);

                        phoneList = new JSArray();
                        contact.put("phones", phoneList);

                        contacts.put(id, contact);
                        phones.put(id, phoneList);
                    } else {
                        phoneList = phones.get(id);
                    }

                    // Numbers are not de-duplicated, so the same number stored twice appears
                    // twice.
                    phoneList.put(phone);
                }
            }

            JSArray contactList = new JSArray();
            for (JSObject contact : contacts.values()) {
                contactList.put(contact);
            }

            JSObject result = new JSObject();
            result.put("contacts", contactList);
            call.resolve(result);
        } catch (SecurityException error) {
            // A SecurityException from the query gets its own message, while any other failure
            // falls through to the generic rejection below.
            call.reject("Permission contacts indisponible.", error);
        } catch (Exception error) {
            call.reject("Lecture des contacts impossible.", error);
        }
    }
}
