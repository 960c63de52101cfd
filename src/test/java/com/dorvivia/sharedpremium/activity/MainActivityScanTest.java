/*
 * Tests MainActivity's QR flow, built on ZXing's IntentIntegrator. The QR button starts the
 * scanner's SCAN action for a result, and onActivityResult turns a returned link into a filled
 * link box and a started screen. The scanner app is registered in Robolectric's package manager
 * before login so that the integrator finds it installed. Results come back either through
 * receiveResult or by calling onActivityResult directly.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityScanTest extends AppHarness {

    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    /**
     * Builds the result intent the scanner returns, with the SCAN_RESULT and SCAN_RESULT_FORMAT
     * extras that IntentIntegrator reads.
     */
    private static Intent scanned(String contents) {
        return new Intent(SCAN).putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    /** The QR button asks the installed scanner for a QR code; the scanned file link opens ViewFiles. */
    @Test
    public void scannedFileLinkOpensTheFile() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity and its SCAN filter with the default category are both registered, so an
        // intent for SCAN resolves to this component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        MainActivity main = login();

        tap(main.findViewById(R.id.ripple_buttonqr));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SCAN, request.intent.getAction());
        assertEquals(scanner.getPackageName(), request.intent.getPackage());
        assertEquals("QR_CODE", request.intent.getStringExtra("SCAN_FORMATS"));

        String link = "http://www.4shared.com/mp3/mp3A1/Sunset_Drive.html";
        // receiveResult pairs the result with the recorded request, so it arrives with the
        // scanner's own request code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, scanned(link));
        assertEquals(link, ((EditText) main.findViewById(R.id.editTextTransload)).getText().toString());
        Intent file = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), file.getComponent().getClassName());
        assertEquals("mp3A1", file.getStringExtra("fileid"));
    }

    /** A scan without contents toasts; results of other requests are not the scanner's. */
    @Test
    public void emptyScanToastsAndOtherResultsAreIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = login();
        int code = IntentIntegrator.REQUEST_CODE;

        // code + 1 is not the scanner's request code. A valid link sent with it must produce no
        // toast.
        main.onActivityResult(code + 1, Activity.RESULT_OK, scanned("http://www.4shared.com/u/budi/budi.html"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The scanner's code with a cancelled result and null data shows the qrerror toast and
        // starts nothing.
        main.onActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.mainactivity_qrerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
