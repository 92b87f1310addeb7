/*
 * Round-trips a group QR code. QRCodeActivity renders a code for the given type, info and name
 * extras, and that bitmap is saved as a PNG. CaptureActivity then decodes the PNG when handed a
 * StartParseQRCodeEvent through onEventAsync. A decoded code must post a StartUGSearchEvent on the
 * default EventBus, which LookupCatcher receives. A picture with no code must end in an error
 * toast.
 */
package com.view.asim.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.view.asim.R;
import com.view.asim.activity.QRCodeActivity;
import com.view.asim.event.StartParseQRCodeEvent;
import com.view.asim.event.StartUGSearchEvent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** A group's QR code as QRCodeActivity shows it, scanned from a picture on CaptureActivity. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {

    /** Catches the lookup that CaptureActivity starts for a scanned code. */
    public static class LookupCatcher {
        /**
         * Stays null if no lookup event was posted, which the first assertion checks.
         */
        public StartUGSearchEvent event;

        /**
         * Public and named onEvent because greenrobot EventBus of this generation dispatches to
         * public onEvent methods by event type.
         */
        public void onEvent(StartUGSearchEvent e) {
            event = e;
        }
    }

    /**
     * Writes into the app's cache dir under the given name, overwriting any earlier file there.
     * The stream is closed even if compress throws.
     */
    private static File savePicture(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** CaptureActivity with its camera up, as after the preview surface is created. */
    private static ActivityController<CaptureActivity> startCapture() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        // Calling surfaceCreated directly with the preview SurfaceView's holder brings the camera
        // up before any scan event is sent.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
        return controller;
    }

    @Test
    public void aGroupCodeFromAPictureStartsTheLookupOfThatGroup() throws Exception {
        Intent show = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class);
        show.putExtra("type", "groupinfo");
        show.putExtra("info", "G7788");
        show.putExtra("name", "grp_1001");
        ActivityController<QRCodeActivity> shown = Robolectric.buildActivity(QRCodeActivity.class, show).setup();
        // The bitmap comes straight from the ImageView's BitmapDrawable, so the saved picture
        // holds exactly what the screen shows.
        ImageView image = (ImageView) shown.get().findViewById(R.id.qr_code_img);
        File picture = savePicture(((BitmapDrawable) image.getDrawable()).getBitmap(), "group_qr.png");
        // The showing activity is torn down before the scan, so only CaptureActivity is alive
        // while decoding.
        shown.pause().stop().destroy();

        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity capture = controller.get();
        // the lookup itself goes to the server: only the request is checked here
        EventBus.getDefault().unregister(capture);
        // With capture unregistered, the catcher is the subscriber that records the posted lookup
        // event.
        LookupCatcher catcher = new LookupCatcher();
        EventBus.getDefault().register(catcher);
        try {
            // Called directly on the test thread rather than posted through EventBus. idleFor then
            // runs whatever it posted to the main looper within 200 ms.
            capture.onEventAsync(new StartParseQRCodeEvent(picture.getPath()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        } finally {
            // The default EventBus is process-wide, so the catcher is removed even if the scan
            // throws, and the activity is destroyed either way.
            EventBus.getDefault().unregister(catcher);
            controller.pause().stop().destroy();
        }

        assertNotNull(catcher.event);
        // The event must carry the activity that scanned and the decoded JSON. Its three fields
        // must equal the extras given to QRCodeActivity.
        assertSame(capture, catcher.event.activity);
        assertEquals("groupinfo", catcher.event.json.getString("type"));
        assertEquals("G7788", catcher.event.json.getString("info"));
        assertEquals("grp_1001", catcher.event.json.getString("name"));
    }

    @Test
    public void aPictureWithoutACodeIsReported() throws Exception {
        // A 200x200 all-white bitmap holds nothing decodable, so the scan's error path must run.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File picture = savePicture(blank, "blank.png");
        ActivityController<CaptureActivity> controller = startCapture();

        controller.get().onEventAsync(new StartParseQRCodeEvent(picture.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        // The error is reported as a toast whose text is the error_qr_code_type string.
        assertEquals(controller.get().getString(R.string.error_qr_code_type), ShadowToast.getTextOfLatestToast());
    }
}
