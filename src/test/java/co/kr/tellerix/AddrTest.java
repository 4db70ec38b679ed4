/*
 * Runs Addr under Robolectric the way the app reaches it, through MainActivity's HybridView,
 * against a stub contacts provider. Helpers seed phone contacts as a raw contact plus data rows,
 * build server records in the XML that the page answers with, and read the stored rows back by
 * mimetype. The tests cover a download that skips a contact already on the phone, a picture
 * fetched from the test server, the permission rationale, an empty download, an upload whose XML
 * reaches the page as JavaScript, and an upload with no contacts.
 */
package co.kr.tellerix;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;

import kr.co.telnonor.iwoxmobile.addr.Addr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.ContactsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts download and upload, started from the page the way MainActivity starts Addr. */
@RunWith(RobolectricTestRunner.class)
public class AddrTest extends TestSupport {

    @Before
    public void contacts() {
        // Registering the stub under ContactsContract.AUTHORITY routes the contacts inserts and
        // queries of both the test and Addr to it. Both contacts permissions are granted so that
        // only the rationale test meets a prompt.
        Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
    }

    private void addPhoneContact(String name, String mobile, String email, String company) {
        // An empty RawContacts insert just yields the id that each data row below points to
        // through RAW_CONTACT_ID.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null, null);
        insertData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mobile, CommonDataKinds.Phone.TYPE_MOBILE, null);
        // Email and company rows are added only when given, so a contact can have just a name and
        // a mobile number.
        if (email != null) insertData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_WORK, null);
        // The company goes in data1 and the job title in data4, with a work type.
        if (company != null) insertData(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, company, CommonDataKinds.Organization.TYPE_WORK, "Manager");
    }

    private void insertData(long rawId, String mimetype, String data1, Integer data2, String data4) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        // Raw data columns: data1 holds the value, data2 the type (null for the name), and data4
        // is used only for the title.
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data4", data4);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /**
     * Builds one data element as the server's download answer holds it, with the position always
     * Staff.
     */
    private static String record(String name, String mobile, String office, String email, String company) {
        return "<data><user_name>" + name + "</user_name><cell_phone>" + mobile + "</cell_phone><office_phone>" + office
                + "</office_phone><email>" + email + "</email><company_name>" + company
                + "</company_name><company_position>Staff</company_position></data>";
    }

    /** The page's DownloadAddr answer starts Addr; Addr's result goes back to MainActivity. */
    private Addr runFromPage(MainActivity main, String xml) throws Exception {
        // Starts the download on the HybridView and then feeds in the page's DownloadAddr answer,
        // which should start Addr for a result.
        main.mHybridView.addrDownload("xml", "key", "");
        pageAnswers(main.mHybridView, "DownloadAddr", xml);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Addr.class.getName(), started.intent.getComponent().getClassName());
        // setup() takes Addr through create, start and resume with the intent that MainActivity
        // sent.
        Addr addr = Robolectric.buildActivity(Addr.class, started.intent).setup().get();
        waitForFinish(addr);
        // Hands Addr's result code and intent to MainActivity as its activity result, as the
        // system would.
        shadowOf(main).receiveResult(started.intent, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
        return addr;
    }

    private List<String> rows(String mimetype, String column) {
        List<String> out = new ArrayList<>();
        // Selects the rows of one mimetype; the tests compare the returned lists in order.
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + " = ?", new String[] {mimetype}, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
        }
        return out;
    }

    @Test
    public void downloadWritesNewContactsAndSkipsDuplicates() throws Exception {
        // Hong Gildong is already on the phone with a dashed number; the server sends the same
        // digits without dashes.
        addPhoneContact("Hong Gildong", "010-1111-2222", null, null);
        MainActivity main = startMain();
        String xml = "<result><return_code>0</return_code><count>3</count>"
                + record("Hong Gildong", "01011112222", "02-100-1000", "hong@example.com", "Acme")
                + record("Kim Minsu", "010-3333-4444", "02-200-2000", "kim@example.com", "Acme")
                + record("Lee Jiyoung", "010-5555-6666", "02-300-3000", "lee@example.com", "Beta") + "</result>";
        runFromPage(main, xml);

        // One name each, so the existing Hong Gildong is not written a second time.
        assertEquals(List.of("Hong Gildong", "Kim Minsu", "Lee Jiyoung"), rows(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1"));
        // The existing mobile comes first, then each new contact's mobile and office number;
        // Hong's office number from the server is absent.
        assertEquals(List.of("010-1111-2222", "010-3333-4444", "02-200-2000", "010-5555-6666", "02-300-3000"),
                rows(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
        // Hong's email and company from the server are not stored, and the seeded contact had
        // neither.
        assertEquals(List.of("kim@example.com", "lee@example.com"), rows(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1"));
        assertEquals(List.of("Acme", "Beta"), rows(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1"));

        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String summary = (String) list.getAdapter().getItem(0);
        // The dialog's first row sums up the three records, with the skipped duplicate counted as
        // failed.
        assertTrue(summary, summary.contains("Total : 3") && summary.contains("Saved : 2") && summary.contains("Failed : 1"));
        // The rows that follow number the failed records and show each name with the number as the
        // server sent it.
        assertEquals("1. Hong Gildong (01011112222)", list.getAdapter().getItem(1));
    }

    /**
     * Depth-first search of the view tree for the first ListView; returns null when there is none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void pictureWithoutAnExtensionIsFetched() throws Exception {
        // The picture is served at a path with no file extension.
        new File(server.folder, "pics").mkdirs();
        Files.write(new File(server.folder, "pics/face").toPath(), new byte[] {1, 2, 3});
        String xml = "<result><return_code>0</return_code><count>1</count>" + record("Kim Minsu", "010-3333-4444", "", "", "Acme")
                .replace("</data>", "<user_picture>" + server.url() + "/pics/face</user_picture></data>") + "</result>";
        runFromPage(startMain(), xml);
        // One Photo data row means the picture was downloaded and stored.
        assertEquals(1, rows(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.Data.MIMETYPE).size());
    }

    @Test
    public void allowInTheContactsRationaleAsksForWriteAgain() {
        // With WRITE_CONTACTS denied and a rationale due, Addr shows a dialog before asking for
        // the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
        Intent intent = new Intent(app, Addr.class).putExtra("ADDR_FLAG", 1).putExtra("RECEIVED_ADDR_XML", "<result/>");
        Addr addr = Robolectric.buildActivity(Addr.class, intent).setup().get();
        // The dialog's positive button should lead to a new request that includes WRITE_CONTACTS.
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(List.of(shadowOf(addr).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_CONTACTS));
    }

    @Test
    public void emptyXmlGivesNullDataResult() throws Exception {
        // An empty download string is expected to finish Addr with 9999 under ADDR_TYPE.
        Intent intent = new Intent(app, Addr.class).putExtra("ADDR_FLAG", 1).putExtra("RECEIVED_ADDR_XML", "");
        Addr addr = Robolectric.buildActivity(Addr.class, intent).setup().get();
        waitForFinish(addr);
        assertEquals(9999, shadowOf(addr).getResultIntent().getIntExtra("ADDR_TYPE", 0));
    }

    @Test
    public void uploadHandsThePhoneContactsToThePage() throws Exception {
        // The company name holds double quotes to check the escaping on the way to the page.
        addPhoneContact("Park Sora", "010-7777-8888", "park@example.com", "Gamma \"Labs\"");
        MainActivity main = startMain();
        main.mHybridView.addrUpload();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Addr addr = Robolectric.buildActivity(Addr.class, started.intent).setup().get();
        waitForFinish(addr);
        shadowOf(main).receiveResult(started.intent, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());

        // Each contact value appears in a CDATA section of the XML that Addr returns.
        String xml = shadowOf(addr).getResultIntent().getStringExtra("ADDR_CONTENTS");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?>") && xml.contains("<![CDATA[Park Sora]]>")
                && xml.contains("<![CDATA[010-7777-8888]]>") && xml.contains("<![CDATA[park@example.com]]>"));
        // The page gets the XML inside a JavaScript string, its quotes escaped
        String js = shadowOf(main.mHybridView).getLastLoadedUrl();
        assertTrue(js, js.contains("UploadAddr(\"\\u003C?xml version=\\\"1.0\\\"") && js.contains("Gamma \\\"Labs\\\"]]"));
    }

    @Test
    public void uploadWithNoContactsShowsNoDataDialog() throws Exception {
        MainActivity main = startMain();
        main.mHybridView.addrUpload();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Addr addr = Robolectric.buildActivity(Addr.class, started.intent).setup().get();
        waitForFinish(addr);
        // With no contacts, Addr ends with RESULT_FIRST_USER, which MainActivity answers with the
        // no-data dialog.
        assertEquals(android.app.Activity.RESULT_FIRST_USER, shadowOf(addr).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.label_addr_upload_no_data),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
