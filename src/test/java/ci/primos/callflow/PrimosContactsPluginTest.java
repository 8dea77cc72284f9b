/*
 * Robolectric tests that drive the contacts plugin through the real bridge and a faked contacts
 * provider. Each request is posted as a raw bridge message through the WebView's JavaScript
 * interface. The reply is read back as the last JavaScript the WebView evaluated. The permission
 * tests let the first call trigger a READ_CONTACTS request and then deliver its result to the
 * activity.
 */
package ci.primos.callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PrimosContactsPluginTest {
    /**
     * Expected JSON for contact 1. Its two rows are merged, and " 0703 " keeps its surrounding
     * spaces.
     */
    private static final String ALICE = "{\"id\":\"1\",\"name\":\"Alice\",\"phones\":[\"0701\",\" 0703 \"]}";
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity and bridge.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();

    /**
     * Each row must follow the column order id, name, number, and every query on Phone.CONTENT_URI
     * returns this cursor.
     */
    private void contacts(RoboCursor cursor, Object[]... rows) {
        cursor.setColumnNames(Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER));
        cursor.setResults(rows);
        shadowOf(activity.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
    }

    private void aliceAndBob() {
        // Contact 4 has no name and contact 3 has a blank number, and neither appears in the
        // expected output. Contact 1's rows are not adjacent.
        contacts(new RoboCursor(), new Object[] { "1", "Alice", "0701" }, new Object[] { "4", null, "0704" },
            new Object[] { "2", "Bob", "0502" }, new Object[] { "3", "Carl", "  " }, new Object[] { "1", "Alice", " 0703 " });
    }

    /**
     * The main looper is idled so the queued WebView evaluation of the reply runs before it is
     * read.
     */
    private String answer() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        bridge.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * The raw message uses callbackId 7 and empty options.
     */
    private String getContacts() throws Exception {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"PrimosContacts\",\"methodName\":\"getContacts\",\"options\":{}}");
        return answer();
    }

    private String askAndAnswer(boolean granted) throws Exception {
        aliceAndBob();
        getContacts();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (granted) {
            grant();
        }
        // Granting in the shadow first matches the permission state to the result code, where 0
        // means granted and -1 means denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { granted ? 0 : -1 });
        return answer();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void listsContactsGroupedByIdInQueryOrder() throws Exception {
        grant();
        aliceAndBob();
        assertTrue(getContacts().contains("{\"contacts\":[" + ALICE + ",{\"id\":\"2\",\"name\":\"Bob\",\"phones\":[\"0502\"]}]}"));
    }

    @Test
    public void deniedPermissionRejects() throws Exception {
        assertTrue(askAndAnswer(false).contains("Permission contacts refusée."));
    }

    @Test
    public void grantedPermissionLoadsContacts() throws Exception {
        assertTrue(askAndAnswer(true).contains(ALICE));
    }

    @Test
    public void failuresResolveEmptyOrReject() throws Exception {
        grant();
        // This call runs before any cursor is registered and expects an empty contact list.
        assertTrue(getContacts().contains("{\"contacts\":[]}"));
        // The one-element array lets the same registered cursor throw a different exception later.
        RuntimeException[] error = { new SecurityException() };
        contacts(new RoboCursor() {
            @Override
            public boolean moveToNext() {
                throw error[0];
            }
        });
        assertTrue(getContacts().contains("Permission contacts indisponible."));
        // Any runtime exception other than SecurityException is expected to give the generic read
        // error.
        error[0] = new IllegalStateException();
        assertTrue(getContacts().contains("Lecture des contacts impossible."));
    }
}
