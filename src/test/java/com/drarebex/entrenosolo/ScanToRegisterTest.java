/*
 * Drives the QR sign-up flow against the CourseServer. A QR code drawn into a camera frame reaches
 * ReadQrScanner, which opens SignUp, and the scanner then sends the SignUp result to the server.
 * The tests then check the stored access code, the session token, the file saved under EntrenoSolo
 * and the next screen. ScanAndSignUp replays the device's lifecycle order around SignUp, and Show
 * must run after setup because it reads the camera that the scanner opened. The permission tests
 * answer the scanner's requests directly, by the request codes it used.
 */
package com.drarebex.entrenosolo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarebex.entrenosolo.Camera.ShowVideo;
import com.drarebex.entrenosolo.CompanyUsers.ReadQrScanner;
import com.drarebex.entrenosolo.CompanyUsers.SignUp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanToRegisterTest extends ServerTest {

    @Test
    public void scanningTheCompanyQrRegistersSavesTheCodeAndLogsIn() throws Exception {
        // Granting both permissions up front means the scanner asks for neither, so the storage
        // step can write its file.
        shadowOf(RuntimeApp()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_scan).performClick();
        // The same intent is used to build the scanner and, at the end, to hand the scanner's
        // result back to main.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ReadQrScanner> controller = Robolectric.buildActivity(ReadQrScanner.class, scan).setup();
        ReadQrScanner scanner = controller.get();

        String code = ScanAndSignUp(controller, "EMPRESA-DEMO-2026", "Eva Ruiz");
        assertTrue(((TextView) scanner.findViewById(R.id.codigo)).getText().toString().contains(code));
        assertEquals("Eva Ruiz", server.user(code).getString("name"));
        assertEquals(server.user(code).getString("token"), Global.GetUserTokenIFLogin(scanner));
        // Exactly one file, because only one sign-up succeeded.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "EntrenoSolo").listFiles().length);
        // the code still in front of the camera opens no second sign-up
        Show(scanner, "EMPRESA-DEMO-2026");
        // Null means the second frame started no activity at all.
        assertNull(shadowOf(scanner).getNextStartedActivityForResult());

        // One second of clock time, after which the test expects the scanner to have finished with
        // result code 1002.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.isFinishing());
        assertEquals(1002, shadowOf(scanner).getResultCode());
        // receiveResult needs the intent that was started for a result, so that Robolectric can
        // match it to its request code.
        shadowOf(main).receiveResult(scan, 1002, null);
        // AwaitStarted passes over any other activity that main starts before ShowVideo.
        AwaitStarted(ShowVideo.class);
    }

    @Test
    public void deniedStorageStillEndsWithoutScreenshot() throws Exception {
        // Only the camera is granted, so the scanner has to ask for storage, and the test then
        // refuses it.
        shadowOf(RuntimeApp()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ReadQrScanner> controller = Robolectric.buildActivity(ReadQrScanner.class).setup();
        ReadQrScanner scanner = controller.get();
        ScanAndSignUp(controller, "EMPRESA-DEMO-2026", "Eva Ruiz");
        assertEquals(3001, shadowOf(scanner).getLastRequestedPermission().requestCode);
        scanner.onRequestPermissionsResult(3001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(1002, shadowOf(scanner).getResultCode());
        // The folder must not exist: after a denied storage request nothing is written, yet the
        // scanner finishes with the same result code as when storage is granted.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "EntrenoSolo").exists());
    }

    @Test
    public void unknownCompanyQrShowsTheServersMessage() throws Exception {
        shadowOf(RuntimeApp()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ReadQrScanner> controller = Robolectric.buildActivity(ReadQrScanner.class).setup();
        ReadQrScanner scanner = controller.get();
        // Null because the server refused the unknown company code, so nothing was stored under
        // COMPANY_USER_CODE; the toast repeats the server's refusal word for word.
        assertNull(ScanAndSignUp(controller, "OTRA-EMPRESA", "Eva Ruiz"));
        assertEquals("Empresa no encontrada", ShadowToast.getTextOfLatestToast());
        // After a refusal the panel that shows the code stays hidden.
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.parent_codigo).getVisibility());
        // scanning again opens the sign-up again
        Show(scanner, "EMPRESA-DEMO-2026");
        assertEquals(SignUp.class.getName(), shadowOf(scanner).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deniedCameraClosesTheScanner() {
        // With nothing granted, setup itself asks for the camera, using code 3000.
        ReadQrScanner scanner = Robolectric.setupActivity(ReadQrScanner.class);
        assertEquals(3000, shadowOf(scanner).getLastRequestedPermission().requestCode);
        scanner.onRequestPermissionsResult(3000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(RuntimeApp().getString(R.string.NO_PERMISON_CAMERA), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void signUpRefusesAnEmptyField() {
        SignUp signUp = Robolectric.setupActivity(SignUp.class);
        ((EditText) signUp.findViewById(R.id.name)).setText("Eva Ruiz");
        // Only the name is filled, so the click sets the error on the email field alone and keeps
        // the form open.
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(RuntimeApp().getString(R.string.REQUIRED), ((EditText) signUp.findViewById(R.id.email)).getError().toString());
        assertNull(((EditText) signUp.findViewById(R.id.name)).getError());
        assertFalse(signUp.isFinishing());
    }

    /**
     * Shows the camera a frame holding a QR code of the value, signs up as name in the SignUp that
     * opens, over the scanner as the device stops and restarts it, and waits for the server's reply;
     * returns the stored access code (null when refused).
     */
    private String ScanAndSignUp(ActivityController<ReadQrScanner> controller, String value, String name) throws Exception {
        ReadQrScanner scanner = controller.get();
        Show(scanner, value);
        // The intent the scanner started; it is reused to build SignUp and to deliver its result.
        Intent form = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(SignUp.class.getName(), form.getComponent().getClassName());
        // The scanner is paused and stopped while SignUp covers it, as on a device.
        controller.pause().stop();
        SignUp signUp = Robolectric.buildActivity(SignUp.class, form).setup().get();
        ((EditText) signUp.findViewById(R.id.name)).setText(name);
        ((EditText) signUp.findViewById(R.id.email)).setText("eva@empresa.demo");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertTrue(signUp.isFinishing());
        Intent data = shadowOf(signUp).getResultIntent();
        // SignUp hands the typed name back as an extra, which the scanner sends on.
        assertEquals(name, data.getStringExtra("name"));

        // The result arrives after restart and before resume, the order in which Android calls
        // onActivityResult.
        controller.restart();
        shadowOf(scanner).receiveResult(form, shadowOf(signUp).getResultCode(), data);
        controller.resume();
        // Loading shown just after resume means the request has started; it is hidden again on
        // success and on refusal alike.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.linear_loading).getVisibility());
        Await(() -> scanner.findViewById(R.id.linear_loading).getVisibility() == View.INVISIBLE);
        return Prefs_generico.getPref(scanner, "COMPANY_USER_CODE", null);
    }

    /** Shows the scanner's camera a frame holding a QR code of the value. */
    private static void Show(ReadQrScanner scanner, String value) throws Exception {
        // The preview SurfaceView is the first child of the cameraPreview container.
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Emitting surfaceChanged runs the scanner's surface callbacks with a size, as a device
        // would, before any frame is sent.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
        // Reads the private field mCamera by name, so renaming that field breaks this helper.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame has to match the preview size that the camera reports, or the luma rows would
        // be misaligned.
        shadowOf(camera).invokePreviewCallback(Frame(value, size.width, size.height));
    }

    /** A camera preview frame whose luma plane holds a QR code of the value. */
    private static byte[] Frame(String value, int width, int height) throws Exception {
        // A square of the smaller side fits both ways; for a 640×480 preview the code is 480 by
        // 480 in the top-left corner.
        int side = Math.min(width, height);
        BitMatrix qr = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, side, side);
        // YUV 4:2:0 size: width·height bytes of luma plus half as much for colour, so 640×480
        // gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Filling with 255 makes every luma byte white, which leaves a quiet zone around the code.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Luma rows are width bytes apart, even though the code itself is only side
                    // pixels wide.
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }
}
