/*
 * Lets the logged-in user change their password through a SOAP call to the DoiMatKhau method of
 * the service at Cache.URL. onCreate wires the views and fills the email from the locally stored
 * user with id 1. It then sets three listeners: back closes the screen, submit validates the
 * fields and runs the call on an AsyncTask, and the checkbox toggles whether the password fields
 * are masked. When the service answers 1, the new password is also written to the local database
 * and the screen closes; any other answer only shows a toast.
 */
package fensatec.android.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.User;
import fensatec.android.webservice.WebServices;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import sapbao.android.forbes.R;

public class ChangePasswordActivity extends Activity {
    /**
     * Method name, namespace and action must match what the service declares; SOAP_ACTION is the
     * namespace followed by the method name.
     */
    private static final String METHOD_NAME = "DoiMatKhau";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/DoiMatKhau";
    private static final String URL = Cache.URL;
    private ImageView back;
    EditText txtEmail;
    EditText txtOldPassword;
    EditText txtNewPassword;
    EditText txtConfirmPassword;
    Button btnSubmit;
    CheckBox cbShowPassword;
    /**
     * Follows the show-password checkbox by flipping on each change, rather than by reading its
     * checked value.
     */
    boolean isShow = false;
    /**
     * Sent as the SystemID property of every request.
     */
    int SystemID = 1;
    Database db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_password);
        db = Database.getInstance(this);

        txtEmail = (EditText) findViewById(R.id.change_password_email);
        txtOldPassword = (EditText) findViewById(R.id.change_password_old_password);
        txtNewPassword = (EditText) findViewById(R.id.change_password_new_password);
        txtConfirmPassword = (EditText) findViewById(R.id.change_password_confirm_new_password);
        // The same asset font is applied to all four text fields.
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/DroidSansFallback.ttf");

        txtEmail.setTypeface(tf);
        txtOldPassword.setTypeface(tf);
        txtNewPassword.setTypeface(tf);
        txtConfirmPassword.setTypeface(tf);

        cbShowPassword = (CheckBox) findViewById(R.id.change_password_show_password);
        btnSubmit = (Button) findViewById(R.id.change_password_submit);
        back = (ImageView) findViewById(R.id.btnChangePassWordBack);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtOldPassword.requestFocus();
        // Only the email is filled in from the stored user; if none is stored, the field is left
        // as the layout defines it.
        User user = db.getUserLogined(1);
        if (user != null) {
            txtEmail.setText(user.getEmail());
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String error = "";
                Boolean check = true;
                String email = txtEmail.getText().toString();
                String oldPassword = txtOldPassword.getText().toString();
                final String newPassword = txtNewPassword.getText().toString();
                String confirmPassword = txtConfirmPassword.getText().toString();
                // The checks form an else-if chain, so only the first failing rule is reported.
                // The three password fields must be non-empty; the new password must differ from
                // the old, be 5 to 20 characters inclusive, and equal the confirmation. Example: a
                // new 4-character password that differs from the old one stops at the length rule.
                // The email field is not checked.
                if (oldPassword.equals("") || newPassword.equals("") || confirmPassword.equals("")) {
                    error += "Vui lo\u0300ng nh\u00e2\u0323p \u0111\u00e2\u0300y \u0111u\u0309 th\u00f4ng tin.\n";
                    check = false;
                }
                else if(oldPassword.equals(newPassword)){
                    error += "M\u00e2\u0323t kh\u00e2\u0309u m\u01a1\u0301i tru\u0300ng m\u00e2\u0323t kh\u00e2\u0309u cu\u0303.\n";
                    check = false;
                }
                else if(newPassword.length() < 5 || newPassword.length() >20){
                    error += "M\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 5 - 20 ky\u0301 t\u01b0\u0323.\n";
                    check = false;
                }
                else if (!newPassword.equals(confirmPassword)) {
                    error += "Nh\u00e2\u0323p la\u0323i m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng tru\u0300ng.\n";
                    check = false;
                }

                if(!check){
                    Toast.makeText(ChangePasswordActivity.this, error, Toast.LENGTH_LONG).show();
                }
                else{
                    // The request carries the email, both passwords, the system id and the shared
                    // password from WebServices as named properties.
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


                    request.addProperty("Email", email);
                    request.addProperty("OldPassword", oldPassword);
                    request.addProperty("NewPassword", newPassword);
                    request.addProperty("SystemID", SystemID);
                    request.addProperty("SPassword", WebServices.sPassword);

                    // A SOAP 1.1 envelope with dotNet set, which makes ksoap2 encode the request
                    // in the style a .NET web service expects.
                    final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    // The transport uses the WebServices timeout. The envelope and transport are
                    // final so the anonymous task below can use them.
                    final HttpTransportSE transport = new HttpTransportSE(URL, WebServices.TIMEOUT);

                    new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            try {
                                transport.call(SOAP_ACTION, envelope);
                                return envelope.getResponse();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Object response) {
                            // A failed call (null) or a non-numeric answer shows the error toast.
                            try {
                                // The response is parsed as an integer in each branch. 1 counts as
                                // success, 0 and -1 each get their own message, and any other
                                // value gets the generic one.
                                if (Integer.parseInt(response.toString()) == 1) {
                                    Toast.makeText(getBaseContext(),
                                            "Thay \u0111\u00f4\u0309i m\u00e2\u0323t kh\u00e2\u0309u tha\u0300nh c\u00f4ng",
                                            Toast.LENGTH_LONG).show();
                                    // The locally stored password of user 1 changes only after the
                                    // server returns 1, so a failed attempt leaves the local copy
                                    // as it was.
                                    User user = db.getUserLogined(1);
                                    if (user != null) {
                                        user.setPassword(newPassword);
                                        db.updatePasswordUser(user);
                                    }
                                    finish();
                                } else if (Integer.parseInt(response.toString()) == 0) {
                                    Toast.makeText(getBaseContext(),
                                            "Co\u0301 l\u00f4\u0303i trong qua\u0301 tri\u0300nh \u0111\u00f4\u0309i m\u00e2\u0323t kh\u00e2\u0309u.\nXin th\u01b0\u0309 la\u0323i",
                                            Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(response.toString()) == -1) {
                                    Toast.makeText(getBaseContext(),
                                            "M\u00e2\u0323t kh\u00e2\u0309u cu\u0303 kh\u00f4ng \u0111u\u0301ng.\nXin th\u01b0\u0309 la\u0323i",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getBaseContext(),
                                            "L\u00f4\u0303i",
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(),
                                        "L\u00f4\u0303i",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }
            }
        });

        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each change flips isShow and sets all three password fields to plain or masked
                // text together, so they always share one state.
                isShow = !isShow;
                if (isShow) {
                    txtOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    txtOldPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This only asks for a garbage collection; the VM may ignore it.
        System.gc();
    }


}
