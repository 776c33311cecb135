/*
 * Registers a new account through a SOAP web service and then logs the user in, keeping the
 * session in shared preferences and the local database. A submit press first checks connectivity
 * and the email format, then checkUsernameTask asks the server whether the email is free. Its
 * onPostExecute runs the remaining field checks and, if all pass, starts a second task that sends
 * the registration. On success isRegisterSuccess is set and an activation dialog appears; its OK
 * button, a later submit press or the back key each call xuLySauKhiDangKy. That method logs in
 * from a local user row when one has a positive id, and otherwise checks the credentials with the
 * server, stores the user and closes the screen once the server accepts them.
 */
package fensatec.android.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.objects.User;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import sapbao.android.forbes.R;

/**
 * The screen's state lives in fields that several callbacks share: the field texts copied at
 * submit time, isRegisterSuccess, userId and the activity-level progress dialog.
 */
public class CreateAccountActivity extends ActionBarActivity {

    /**
     * The SOAP namespace, endpoint, action and method used by xuLySauKhiDangKy to check
     * credentials after registering.
     */
    private final static String NAMESPACE = "http://tempuri.org/";
    private final static String URL = Cache.URL;
    private final static String SOAP_ACTION_KTDN = "http://tempuri.org/KiemTraDangNhap";
    private final static String METHOD_NAME_KTDN = "KiemTraDangNhap";

    /**
     * The SOAP action and method for the registration call made in
     * checkUsernameTask.onPostExecute.
     */
    private final static String SOAP_ACTION = "http://tempuri.org/DangKy_A";
    private final static String METHOD_NAME = "DangKy_A";

    /**
     * Preferences file "MyFileRef" holds the login session under the keys isLogin, userID and
     * userKey, and is also read for isLibraryExist.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    EditText txtEmail, txtPassword, txtPassword2, txtName, txtPhone;
    Button btnCreate;
    /**
     * Copies of the field texts taken on each submit press; later tasks and the login flow read
     * these copies, not the EditTexts.
     */
    String email, password, password2, name, phone; // Tai khoan
    WebServices getWebServices;

    /**
     * Sent as SystemID in the username check and in the registration request; the credential check
     * sends WebServices.systemID instead.
     */
    int SystemID = 1;
    /**
     * Collects the validation error for one submit; it is shown in a toast and then reset to
     * empty.
     */
    String message = ""; // Thong bao khi nhan Dang ky

    Toolbar toolbar;
    TextView toolbar_title;
    ImageView imageTuyChon, imageDelAP, imageRestore, imageView,
            imageXoaCheckBox;

    /**
     * Once true, the submit button and the back key log in with the saved email and password
     * instead of registering again.
     */
    private boolean isRegisterSuccess = false, isClicked = false;

    /**
     * Progress dialog of the login task, kept here so onDestroy can dismiss it; the other tasks
     * use their own dialog fields.
     */
    private MyProgressDialog dialog;

    Database db;
    /**
     * Result of the field checks in checkUsernameTask; false stops the registration request.
     */
    Boolean check = true;

    /**
     * Local user id found for the email and password; it stays 0 unless a matching row exists.
     */
    int userId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_register);

        // Ẩn status bar
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        toolbar = (Toolbar) findViewById(R.id.toolbar_dk);
        setSupportActionBar(toolbar);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        getSupportActionBar().setTitle(null);
        toolbar_title.setText("Đăng ký tài khoản");
        // The back arrow only finishes the screen; unlike the back key, it never starts the login
        // after a successful registration.
        toolbar.setNavigationIcon(R.drawable.ic_back);

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hides the toolbar's five action icons so only the back arrow and title remain on this
        // screen.
        imageTuyChon = (ImageView) findViewById(R.id.toolbar_tuy_chon);
        imageTuyChon.setVisibility(View.GONE);
        imageDelAP = (ImageView) findViewById(R.id.toolbar_del_ap);
        imageDelAP.setVisibility(View.GONE);
        imageRestore = (ImageView) findViewById(R.id.toolbar_restore);
        imageRestore.setVisibility(View.GONE);
        imageXoaCheckBox = (ImageView) findViewById(R.id.toolbar_tuy_chon_xoa);
        imageXoaCheckBox.setVisibility(View.GONE);
        imageView = (ImageView) findViewById(R.id.toolbar_view);
        imageView.setVisibility(View.GONE);

        // The editor is fetched again before each write below, so this first one is never used on
        // its own.
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        editor = sp.edit();

        txtEmail = (EditText) findViewById(R.id.register_email);
        txtPassword = (EditText) findViewById(R.id.register_password);
        txtPassword2 = (EditText) findViewById(R.id.register_rePassword);
        txtName = (EditText) findViewById(R.id.register_name);
        txtPhone = (EditText) findViewById(R.id.register_phone);

        btnCreate = (Button) findViewById(R.id.register_submit);

        // The same asset font is applied to all five input fields.
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/DroidSansFallback.ttf");
        txtEmail.setTypeface(face);
        txtPassword.setTypeface(face);
        txtPassword2.setTypeface(face);
        txtName.setTypeface(face);
        txtPhone.setTypeface(face);

        // Validates the email format on submit, before any network call is made.
        validator = new EmailValidator();

        // Shared database instance used by the login flow to find, insert and flag users.
        db = Database.getInstance(this);

        getWebServices = new WebServices(this);

        btnCreate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Before registration the button validates and registers; afterwards it only
                // repeats the login flow.
                if (isRegisterSuccess == false) {
                    if (checkInternetConnection()) {
                        email = txtEmail.getText().toString();
                        password = txtPassword.getText().toString();
                        password2 = txtPassword2.getText().toString();
                        name = txtName.getText().toString();
                        phone = txtPhone.getText().toString();
                        // An empty email and a badly formed one show the same toast and clear the
                        // field.
                        if (email.equals("")) {
                            Toast.makeText(CreateAccountActivity.this,
                                    "Vui lo\u0300ng nh\u00e2\u0323p \u0111i\u0323a chi\u0309 email!",
                                    Toast.LENGTH_LONG).show();
                            txtEmail.setText("");
                            txtEmail.requestFocus();
                        } else if (!validator.isEmailAddress(email)) {
                            Toast.makeText(CreateAccountActivity.this,
                                    "Vui lo\u0300ng nh\u00e2\u0323p \u0111i\u0323a chi\u0309 email!",
                                    Toast.LENGTH_LONG).show();
                            txtEmail.setText("");
                            txtEmail.requestFocus();
                        } else {
                            // Only the email is checked here; the password, confirmation and name
                            // are checked after the server replies, in
                            // checkUsernameTask.onPostExecute.
                            new checkUsernameTask().execute(email);
                        }
                    } else {
                        // Offline: shows the notice dialog and sends nothing.
                        showThongBao();
                    }
                } else {
                    Toast.makeText(getBaseContext(),
                            "\u0110a\u0303 \u0111\u0103ng k\u00fd th\u00e0nh c\u00f4ng!",
                            Toast.LENGTH_LONG).show();
                    // The "finish.login" broadcast is sent before the login starts, and the login
                    // flow sends it again.
                    Intent intent = new Intent("finish.login");
                    sendBroadcast(intent);
                    xuLySauKhiDangKy(email, password);
                }
            }
        });

    }

    /**
     * Logs in with the given credentials after registration, either from the local database or by
     * asking the server, and may finish the activity. It must run on the main thread because it
     * starts AsyncTasks and shows toasts.
     */
    private void xuLySauKhiDangKy(final String email, final String password) {
        // userExists records whether a matching local row exists. It is read again inside the
        // background task to choose between insert and update.
        final boolean userExists = db.userIsExists(email, password);
        // When no row matches, userId keeps its earlier value, 0 on a fresh screen, so the local
        // path below runs only for a known row with a positive id.
        if (userExists)
            userId = db.getUserId(email, password);

        // Kiem tra tai khoan co trong Database hay khong
        if (userId > 0) {
            // commit() writes the session synchronously, so the values are stored before the
            // database flags are set.
            editor = sp.edit();
            editor.putBoolean("isLogin", true);
            editor.putInt("userID", userId);
            editor.putString("userKey", Cache.setUserKey(email));
            editor.commit();

            // Order matters: every user's end-login flag is cleared before this user's flag is
            // set, so only this user ends up marked.
            db.setUserIsLogin(sp.getInt("userID", 0), 1);
            db.setAllUserIsEndLogin(0);
            db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
            // Device details are sent only when online. The thread is not awaited, so the screen
            // finishes at once.
            if (checkInternetConnection()) {
                final ThongTinThietBi thongTinThietBi = new ThongTinThietBi();
                thongTinThietBi.setUserId(userId);
                // get thong tin mau, version SDK, nha san xuat
                thongTinThietBi.setModel(Build.MODEL);
                thongTinThietBi.setFirmwareVersion(Build.VERSION.RELEASE);
                thongTinThietBi.setManufacture(Build.MANUFACTURER);
                // Runs the web-service call off the main thread without blocking the finish below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getWebServices.sendInformationDevice(thongTinThietBi);
                    }
                }).start();
            }

            Intent intent = new Intent("finish.login");
            sendBroadcast(intent);

            finish();
        } else {
            if (checkInternetConnection()) {
                SoapObject request = new SoapObject(NAMESPACE,
                        METHOD_NAME_KTDN);
                request.addProperty("Email", email);
                request.addProperty("Password", password);
                // Credentials go as plain request properties, together with the shared system id
                // and service password from WebServices.
                request.addProperty("SystemID", WebServices.systemID);
                request.addProperty("SPassword", WebServices.sPassword);

                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // dotNet tells ksoap2 to serialize the request in the style a .NET service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                final HttpTransportSE transport = new HttpTransportSE(URL, WebServices.TIMEOUT);
                // The call runs in the background and the reply is read in onPostExecute on the
                // main thread; a failed call is only printed, and the later getResponse or parse
                // error is caught below.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            transport.call(SOAP_ACTION_KTDN, envelope);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Get Result
                        try {
                            Object result = envelope.getResponse();
                            // The reply is parsed as a user id. For example "42" logs in as user
                            // 42, "0" shows the wrong-credentials toast, and a non-numeric reply
                            // throws and is only printed, with no message to the user.
                            final int userID = Integer.parseInt(result.toString());
                            if (userID > 0) {
                                Toast.makeText(getBaseContext(),
                                        "Đăng nhập thành công!", Toast.LENGTH_LONG)
                                        .show();
                                // Device info, preferences, database updates and the library sync
                                // all run in this one background task; the screen closes only
                                // after all of them finish.
                                new AsyncTask<Void, Void, Void>() {
                                    private ArrayList<AnPhamSapBao> arrayAnPham;

                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The dialog is kept in the activity field so onDestroy can
                                        // dismiss it if the screen closes while the task runs. After
                                        // the OK button or the back key the screen is already
                                        // closing, and no dialog is shown.
                                        if (!isFinishing())
                                            dialog = MyProgressDialog.show(
                                                    CreateAccountActivity.this, "",
                                                    "Đang xử lý...");
                                    }

                                    @Override
                                    protected Void doInBackground(Void... arg0) {
                                        // Sent synchronously here, unlike the fire-and-forget
                                        // thread in the local-login branch.
                                        ThongTinThietBi thongTinThietBi = new ThongTinThietBi();
                                        thongTinThietBi.setUserId(userID);
                                        // get thong tin mau, version SDK, nha san
                                        // xuat
                                        thongTinThietBi.setModel(Build.MODEL);
                                        thongTinThietBi
                                                .setFirmwareVersion(Build.VERSION.RELEASE);
                                        thongTinThietBi
                                                .setManufacture(Build.MANUFACTURER);
                                        getWebServices
                                                .sendInformationDevice(thongTinThietBi);

                                        // The editor field is reassigned on the background thread,
                                        // and commit() finishes before the database calls that
                                        // read userID back.
                                        editor = sp.edit();
                                        editor.putBoolean("isLogin", true);
                                        editor.putInt("userID", userID);
                                        editor.putString("userKey",
                                                Cache.setUserKey(email));
                                        editor.commit();

                                        User user = new User();
                                        user.setUserID(userID);
                                        user.setEmail(email);
                                        user.setPassword(password);
                                        user.setIsLogin(1);
                                        user.setIsEndLogin(1);

                                        // userExists comes from the check made before the server
                                        // call. A new user is inserted; a row stored with id 0 is
                                        // updated through updateUserIdEqualZero; any other
                                        // existing row is only flagged as logged in.
                                        if (!userExists)
                                            db.insertUser(user);
                                        else {
                                            if (CreateAccountActivity.this.userId == 0)
                                                db.updateUserIdEqualZero(user);
                                            else
                                                // neu da ton tai trong database
                                                // thi cap nhat userLogin
                                                db.setUserIsLogin(
                                                        sp.getInt("userID", 0), 1);
                                        }
                                        db.setAllUserIsEndLogin(0);
                                        db.setUserIsEndLogin(
                                                sp.getInt("userID", 0), 1);

                                        // The library sync runs only while isLibraryExist is
                                        // missing or false, with -1 passed as its first argument.
                                        if (sp.getBoolean("isLibraryExist", false) == false) {
                                            getWebServices
                                                    .dongBo_myLibrary(-1, sp.getInt(
                                                            "userID", 0));
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        // The dialog is null when onPreExecute skipped it because
                                        // the screen was already finishing.
                                        if (dialog != null) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                        // Tells listeners to refresh for the new login before the
                                        // screen closes.
                                        sendBroadcast(new Intent("ACTION_REFRESH_UI_LOGIN"));
                                        finish();
                                    }
                                }.execute();
                            } else {
                                Toast.makeText(
                                        getBaseContext(),
                                        "Tên đăng nhập hoặc mật khẩu không đúng!",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception aE) {
                            aE.printStackTrace();
                        }
                    }
                }.execute();
            } else {
                showThongBao();
            }
        }
    }

    /**
     * Synchronous version of the check in checkUsernameTask. It returns true only when the server
     * replies with anything other than "true"; offline or on any error it returns false, the same
     * result as a taken email. It does network I/O on the calling thread.
     */
    public Boolean checkUsername(String Email) {
        // Anh xa service
        Boolean result = false;
        if (checkInternetConnection()) {
            String NAMESPACE = "http://tempuri.org/";
            String URL = Cache.URL;
            String SOAP_ACTION = "http://tempuri.org/KiemTraTenDangNhap";
            String METHOD_NAME = "KiemTraTenDangNhap";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("Email", Email);
            request.addProperty("SystemID", SystemID);
            request.addProperty("SPassword", WebServices.sPassword);

            // tao 1 soap envelop
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            // Goi soap object
            envelope.setOutputSoapObject(request);
            // tao httptransport se
            HttpTransportSE httpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                Object result2 = envelope.getResponse();
                // A server reply of "true" means the email is already registered, so the result is
                // inverted.
                if ((result2.toString()).equals("true"))
                    result = false;
                else
                    result = true;
            } catch (Exception aE) {
                aE.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Checks the email with the server in the background, then validates the other fields on the
     * main thread and, if all pass, starts the registration request.
     */
    public class checkUsernameTask extends AsyncTask<String, Void, Void> {
        /**
         * Shadows the activity's dialog field, so onDestroy does not dismiss this one.
         */
        private MyProgressDialog dialog;
        /**
         * Starts false, so a failed call or a missing reply is treated the same as an email that
         * is already in use.
         */
        Boolean result = false;

        protected void onPreExecute() {
            // Shown before the network call and dismissed in onPostExecute, whatever the result.
            dialog = MyProgressDialog.show(CreateAccountActivity.this, "", "");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Anh xa service
            String NAMESPACE = "http://tempuri.org/";
            String URL = Cache.URL;
            String SOAP_ACTION = "http://tempuri.org/KiemTraTenDangNhap";
            String METHOD_NAME = "KiemTraTenDangNhap";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // params[0] is the email copied at submit time.
            request.addProperty("Email", params[0]);
            request.addProperty("SystemID", SystemID);
            request.addProperty("SPassword", WebServices.sPassword);

            // tao 1 soap envelop
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            // Goi soap object
            envelope.setOutputSoapObject(request);
            // tao httptransport se
            HttpTransportSE httpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                Object result2 = envelope.getResponse();
                // As in checkUsername, a reply of "true" means the email is taken, so result
                // becomes false.
                if ((result2.toString()).equals("true"))
                    result = false;
                else
                    result = true;
            } catch (Exception aE) {
                aE.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            Log.e("result", "" + result);
            // Each submit is validated anew
            check = true;
            // The checks form an else-if chain, so at most one message is added per submit, in
            // this order: email taken, email equal to password, password length, then confirmation
            // mismatch.
            if (result == false) {
                message += "Email \u0111a\u0303 \u0111\u01b0\u01a1\u0323c s\u01b0\u0309 du\u0323ng.\nXin th\u01b0\u0309 email kha\u0301c!";
                txtEmail.setText("");
                txtEmail.requestFocus();
                check = false;
            } else if (email.equals(password)) {
                message += "T\u00ean \u0111\u0103ng nh\u00e2\u0323p kh\u00f4ng \u0111\u01b0\u01a1\u0323c tru\u0300ng m\u00e2\u0323t kh\u00e2\u0309u.\n";
                check = false;
            } else if (password.length() < 5 || password.length() > 20) {
                message += "M\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 5 - 20 ky\u0301 t\u01b0\u0323.\n";
                check = false;
            } else if (!password.equals(password2)) {
                message += "Nh\u00e2\u0323p l\u1ea1i m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng tru\u0300ng.\n";
                txtPassword2.setText("");
                txtPassword2.requestFocus();
                check = false;
            }

            // message is reset right after the toast, so the next submit starts with an empty
            // text.
            if (check == false) {
                Toast.makeText(CreateAccountActivity.this, message,
                        Toast.LENGTH_LONG).show();
                message = "";
            } else {
                // The name is checked only after the other rules pass, and trimmed, so a name of
                // only spaces is rejected. The phone is not checked.
                if (txtName.getText().toString().trim().equals("")) {
                    Toast.makeText(CreateAccountActivity.this,
                            "Vui lòng nhập họ tên!", Toast.LENGTH_LONG).show();
                    txtName.requestFocus();
                } else {
                    // Sends the registration with the field values copied at submit time.
                    new AsyncTask<Void, Void, Boolean>() {
                        private MyProgressDialog dialog;
                        boolean kq = false; // Kq dang ky

                        protected void onPreExecute() {
                            dialog = MyProgressDialog.show(
                                    CreateAccountActivity.this, null, null);
                        }

                        @Override
                        protected Boolean doInBackground(Void... arg0) {
                            SoapObject Request = new SoapObject(NAMESPACE,
                                    METHOD_NAME);
                            // dua tham so vao
                            Request.addProperty("Email", email);
                            Request.addProperty("Password", password);
                            Request.addProperty("FullName", name);
                            Request.addProperty("Phone", phone);
                            Request.addProperty("SystemID", SystemID);
                            Request.addProperty("SPassword",
                                    WebServices.sPassword);

                            Request.addProperty("RegisterOS", 3);
                            // The device's local IP address from Cache is sent with the
                            // registration.
                            Request.addProperty("RegisterIP",
                                    Cache.getLocalIpAddress());

                            // tao 1 soap envelop
                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                                    SoapEnvelope.VER11);
                            envelope.dotNet = true;
                            // Goi soap object
                            envelope.setOutputSoapObject(Request);
                            // tao httptransport se
                            HttpTransportSE httpTransport = new HttpTransportSE(
                                    URL, WebServices.TIMEOUT);

                            try {
                                httpTransport.call(SOAP_ACTION, envelope);
                                Object result = envelope.getResponse();
                                // Only an exact "true" counts as success; any other reply or any
                                // exception leaves kq false.
                                if ((result.toString()).equals("true")) {
                                    kq = true;
                                }
                            } catch (Exception aE) {
                                aE.printStackTrace();
                            }
                            return kq;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Success sets isRegisterSuccess before the dialog opens, so the back
                            // key or the submit button can also start the login from here on.
                            if (result == true) {
                                isRegisterSuccess = true;
                                showTBKichHoat();
                            } else {
                                Toast.makeText(
                                        getBaseContext(),
                                        "\u0110a\u0303 co\u0301 l\u00f4\u0303i trong qua\u0301 tri\u0300nh \u0111\u0103ng ky\u0301.\n Xin th\u01b0\u0309 la\u0323i !",
                                        Toast.LENGTH_LONG).show();
                            }

                            // The progress dialog is dismissed after the toast or the activation
                            // dialog has been shown.
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    // Function kiem tra cau truc email
    EmailValidator validator;

    private boolean checkInternetConnection() {
        // Uses the application context, so the check does not hold a reference to this activity.
        return MyUtils.checkInternetConnection(getApplicationContext());
    }

    // Function hien thi thong bao
    private void showThongBao() {
        // Shown whenever a network step is skipped for lack of a connection; OK only closes the
        // dialog.
        View messageView = getLayoutInflater().inflate(
                R.layout.layout_thongbao, null);

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Thông báo").setView(messageView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    // Function hien thi thong bao
    private void showTBKichHoat() {
        // Activation notice shown after a successful registration. Its OK button starts the login
        // with the saved credentials and then finishes the screen, so the login tasks finish while
        // the activity is closing.
        View messageView = getLayoutInflater().inflate(
                R.layout.layout_thongbao_kichhoat, null);

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Thông báo").setView(messageView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        Intent intent = new Intent("finish.login");
                        sendBroadcast(intent);

                        xuLySauKhiDangKy(email, password);
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the login task's dialog if the screen is destroyed while that task runs. The
        // check-username and registration dialogs are not covered.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After a successful registration, the back key starts the login with the saved
        // credentials before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRegisterSuccess == true) {
                Intent intent = new Intent("finish.login");
                sendBroadcast(intent);
                xuLySauKhiDangKy(email, password);
            }
        }
        // Always calls the default handling, so back still closes the screen whether or not the
        // login was started.
        return super.onKeyDown(keyCode, event);
    }
}
