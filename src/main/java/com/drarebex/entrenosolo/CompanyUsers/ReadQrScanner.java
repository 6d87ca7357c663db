/*
 * Scans a QR code with the camera and turns it into a new company user. After camera permission,
 * InitSafeCamera opens the camera and passes each preview frame to a ZBar ImageScanner; the first
 * decoded code is kept and SignUp is opened for a result. CreateANewUser sends the returned name
 * and email, with that code, to the server; on success the returned user is saved and its code
 * shown, and the activity finishes after a screenshot. The barcodeScanned flag is shared by the
 * frame callback and the result handlers, and it blocks a second scan until sign-up is cancelled
 * or user creation fails.
 */
package com.drarebex.entrenosolo.CompanyUsers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.drarebex.entrenosolo.Extras.ToastCustom;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.Prefs_generico;
import com.drarebex.entrenosolo.R;
import com.drarebex.entrenosolo.Utils.Codes;
import com.drarebex.entrenosolo.Utils.Functions;
import com.drarebex.entrenosolo.Utils.QrScanner.CameraPreview;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReadQrScanner extends Activity {

    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int ZBAR_QR_SCANNER_REQUEST = 1;

    private String company_user_name;
    private String company_user_email;
    /**
     * Raw text of the scanned QR code, set in the frame callback and placed into the server path
     * by CreateANewUser.
     */
    private String code_result = null;
    private Camera mCamera;
    private CameraPreview mPreview;
    ImageScanner scanner;

    private LinearLayout preview;

    private Handler autoFocusHandler;

    /**
     * True from the first decoded frame until sign-up or user creation fails; while it is true,
     * decoded frames are ignored.
     */
    private boolean barcodeScanned = false;
    /**
     * Gates the autofocus loop; false stops doAutoFocus from calling the camera after release or
     * after a scan.
     */
    private boolean previewing = true;

    static {
        // Runs once when the class is initialised, so the native library is loaded before
        // InitSafeCamera builds an ImageScanner.
        System.loadLibrary("iconv");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scanner);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The request code must match the camera branch in onRequestPermissionsResult.
        if (Functions.LoadPermissions(Manifest.permission.CAMERA, ReadQrScanner.this)) {
            InitSafeCamera();
        } else {
            Functions.RequestPermissions(ReadQrScanner.this, Manifest.permission.CAMERA, Codes.REQUEST_PERMISSON_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera request comes from onCreate; the storage request is the one made after the
        // user is created. Denying storage still finishes the activity, only without the
        // screenshot.
        if(requestCode == Codes.REQUEST_PERMISSON_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InitSafeCamera();
            } else {
                // Without camera permission nothing can be scanned, so the activity closes after
                // the error toast.
                ToastCustom.CreateErrorToast(ReadQrScanner.this, getResources().getString(R.string.NO_PERMISON_CAMERA));
                finish();
            }
        }else if(requestCode == Codes.REQUEST_PERMISSON_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FinishSteepToCreateUser();
            } else {
                GotoNewActivity();
            }
        }
    }

    private void InitSafeCamera(){

        // The loading animation stays until the first preview frame reaches previewCb, which stops
        // it.
        Global.startAnim(findViewById(R.id.linear_loading));
        autoFocusHandler = new Handler();
        previewing = true;
        // getCameraInstance returns null when the camera cannot be opened, and that null is passed
        // on to CameraPreview.
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 on both axes makes ZBar scan every third row and column, which is quicker
        // per frame than scanning every line.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // CameraPreview receives both callbacks, so frames and autofocus results come back to this
        // activity.
        mPreview = new CameraPreview(ReadQrScanner.this, mCamera, previewCb, autoFocusCB);
        preview = (LinearLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onPause released the camera, so on return from another activity such as SignUp, the old
        // preview view is dropped and a new camera and preview are built.
        ResetCamera();
    }

    private void ResetCamera(){
        preview.removeAllViews();
        InitSafeCamera();
    }

    public void onPause() {
        super.onPause();
        // Releasing here frees the camera whenever this activity leaves the foreground.
        releaseCamera();
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // previewing goes false first, so a doAutoFocus already posted does nothing. The frame
            // callback is detached before release, so no frame reaches previewCb afterwards.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * With autoFocusCB this forms a loop: each finished focus posts this runnable one second
     * later, and it focuses again while previewing is true.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Global.stopAnim(findViewById(R.id.linear_loading));

            // Y800 is 8-bit greyscale. The first width*height bytes of an NV21 preview frame, the
            // camera's default format, are its luminance plane, and ZBar reads those. A 640x480
            // preview gives 307200 bytes.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // scanImage returns the number of symbols found; 0 means keep waiting for the next
            // frame. While a scanned code is being signed up, the camera restarted on return
            // from SignUp shows it again, and it is not taken twice.
            if (result != 0 && !barcodeScanned) {

                // Preview and callbacks stop before SignUp opens, so no more frames are decoded
                // while the code is handled.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Only the first decoded symbol is taken: it starts SignUp once.
                for (Symbol sym : syms) {
                    code_result = sym.getData();
                    barcodeScanned = true;
                    Intent intent = new Intent(ReadQrScanner.this, SignUp.class);
                    startActivityForResult(intent, Codes.CODE_START_ACTIVITY_RESULT_SIGN_UP);
                    break;
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB=new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // SignUp returns name and email in its extras; a null intent counts as cancellation.
            case Codes.CODE_START_ACTIVITY_RESULT_SIGN_UP:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    company_user_name = extras.getString("name");
                    company_user_email = extras.getString("email");

                    // The task reads company_user_name, company_user_email and code_result from
                    // the fields set here and in previewCb.
                    CreateANewUser createNewUserTask = new CreateANewUser();
                    createNewUserTask.execute();
                } else {
                    // Sign-up cancelled: the next code shown is taken.
                    barcodeScanned = false;
                }
                break;
        }
    }

    private class CreateANewUser extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Boolean internet = Global.HaveInternetConect(ReadQrScanner.this);

            if (!internet) {
                Global.CrearDialogoInternet(ReadQrScanner.this);
                System.gc();
                // Cancelling here means doInBackground and onPostExecute never run. The loading
                // animation was not started in this branch. The code can be scanned again.
                barcodeScanned = false;
                cancel(true);
            } else {
                ToastCustom.CreateSuccessToast(ReadQrScanner.this, getResources().getString(R.string.CREATING_USER));
                Global.startAnim(findViewById(R.id.linear_loading));
            }
        }

        @Override
        protected JSONObject doInBackground(String... argumentos) {
            JSONObject json = null;

            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("company_user[name]", company_user_name));
                params.add(new BasicNameValuePair("company_user[email]", company_user_email));
                params.add(new BasicNameValuePair("company_user[token_push_android]", FirebaseInstanceId.getInstance().getToken()));
                params.add(new BasicNameValuePair("android", "1"));

                // The scanned code is part of the path: for example, a code ABC123 posts to the
                // base URL plus company/generate_user/ABC123.json.
                json = Global.PostJsonResquest(getResources().getString(R.string.URL)+ "company/generate_user/" + code_result + ".json", params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null on any request or parse failure; onPostExecute then shows the no-reply message
            // and lets the code be scanned again.
            return json;
        }

        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                if (json != null) {

                    // A reply without "success" keeps -1 and is handled as a failure that reads
                    // "message".
                    int success = -1;
                    if (json.has("success")) {
                        success = json.getInt("success");
                    }

                    if (success == 1) {
                        ToastCustom.CreateSuccessToast(ReadQrScanner.this, getResources().getString(R.string.ACEPTING_PERMISSON_WRITE_EXTERNAL_STORAGE), Toast.LENGTH_SHORT);
                        ToastCustom.CreateSuccessToast(ReadQrScanner.this, json.getString("message"));

                        JSONObject company_user = json.getJSONObject("company_user");

                        TextView codigo = (TextView) findViewById(R.id.codigo);

                        String texto_codigo = "Codigo de accesso: <br/> <b> " +company_user.getString("code") + "</b>";
                        codigo.setText(Html.fromHtml(texto_codigo));

                        // The token, the code and the whole company_user JSON are saved before the
                        // storage request, so they are kept whatever the permission answer is.
                        Prefs_generico.setPref(ReadQrScanner.this, "COMPANY_USER_TOKEN", company_user.getString("token"));
                        Prefs_generico.setPref(ReadQrScanner.this, "COMPANY_USER_CODE", company_user.getString("code"));
                        Prefs_generico.setPref(ReadQrScanner.this, "COMPANY_USER", company_user.toString());

                        // The preview is hidden and the code panel shown, so the screen holds the
                        // code when FinishSteepToCreateUser takes the screenshot.
                        findViewById(R.id.cameraPreview).setVisibility(View.INVISIBLE);
                        findViewById(R.id.parent_codigo).setVisibility(View.VISIBLE);

                        // Storage permission is needed for the screenshot; its answer is handled in
                        // onRequestPermissionsResult.
                        if(Functions.LoadPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ReadQrScanner.this)){
                            FinishSteepToCreateUser();
                        }else{
                            Functions.RequestPermissions(ReadQrScanner.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Codes.REQUEST_PERMISSON_WRITE_EXTERNAL_STORAGE);
                        }


                    } else {
                        // The server refused the code; clearing the flag lets another code be
                        // scanned.
                        barcodeScanned = false;
                        ToastCustom.CreateErrorToast(ReadQrScanner.this, json.getString("message"));
                    }
                } else {
                    barcodeScanned = false;
                    ToastCustom.CreateErrorToast(ReadQrScanner.this, getResources().getString(R.string.MESSAGE_NO_RESPONSE));
                }
            } catch (Exception e) {
                // An exception while reading a success reply leaves barcodeScanned true, so no
                // further code is taken; the finally block still stops the animation.
                e.printStackTrace();
            } finally {
                Global.stopAnim(findViewById(R.id.linear_loading));
            }
        }
    }

    /**
     * Only a successful screenshot leads on: the timer then calls GotoNewActivity after about one
     * second. If the screenshot fails, nothing more happens and the activity stays on the code
     * screen.
     */
    private void FinishSteepToCreateUser() {
        boolean ScreenShot_Done = Functions.TakeScreenShot(ReadQrScanner.this);
        if(ScreenShot_Done){
            // The 1000 ms total sets when onFinish runs; the 4000 ms interval is longer than the
            // total, and onTick does nothing.
            new CountDownTimer(1000, 4000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    GotoNewActivity();
                }
            }.start();
        }
    }

    private void GotoNewActivity(){
        // The scanner's code is the result on both the screenshot path and the storage-denied path.
        setResult(Codes.CODE_START_ACTIVITY_RESULT_READ_QR_SCANNER);
        finish();
    }
}
