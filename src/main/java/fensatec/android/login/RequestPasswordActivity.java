/*
 * Lets a user set a new password for an account email. The form is prefilled from an "email" extra
 * when one is passed, and the request button starts a background task. That task first calls
 * existsUsername to ask the SOAP service whether the email is known, and only then sends a second
 * SOAP call with the email, the typed new password and the WebServices system credentials. Both
 * calls run in doInBackground, while onPreExecute and onPostExecute show and dismiss the shared
 * progress dialog, which onDestroy also clears if the screen closes mid-request.
 */
package fensatec.android.login;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import sapbao.android.forbes.R;

public class RequestPasswordActivity extends ActionBarActivity {
	Button btnRequest;
	EditText txtEmail;

	/**
	 * Endpoint taken from Cache for the reset call; existsUsername does not use it, since it
	 * declares its own locals with these same names.
	 */
	private static final String URL = Cache.URL;
	private static final String METHOD_NAME = "QuenMatKhau";
	private static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
	private static final String NAMESPACE = "http://tempuri.org/";

	private EditText txtPassword;

	/**
	 * Set in onPreExecute and read by onPostExecute and onDestroy; each clears it after
	 * dismissing, so the dialog is dismissed at most once.
	 */
	MyProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_forgotpassword);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_quen_pass);
		     TextView title = (TextView) findViewById(R.id.toolbar_title);
			 title.setText("Quên mật khẩu");
		     setSupportActionBar(toolbar);
		     
		     // A null title stops the action bar from drawing its own label, leaving toolbar_title
		     // as the only heading; the toolbar icons hidden below have no use on this screen.
		     getSupportActionBar().setTitle(null);
		     ImageView toolbar_thumble = (ImageView) findViewById(R.id.toolbar_view);
		     toolbar_thumble.setVisibility(View.GONE);
		     
		     ImageView toolbar_tuy_chon = (ImageView) findViewById(R.id.toolbar_tuy_chon);
		     toolbar_tuy_chon.setVisibility(View.GONE);
		     
		     ImageView toolbar_tuy_chon_xoa = (ImageView) findViewById(R.id.toolbar_tuy_chon_xoa);
		     toolbar_tuy_chon_xoa.setVisibility(View.GONE);
		     
		     ImageView toolbar_del_ap = (ImageView) findViewById(R.id.toolbar_del_ap);
		     toolbar_del_ap.setVisibility(View.GONE);
		     
		     ImageView toolbar_restore = (ImageView) findViewById(R.id.toolbar_restore);
		     toolbar_restore.setVisibility(View.GONE);
			 
		     
			 
			 toolbar.setNavigationIcon(R.drawable.ic_back);
			 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
	
		txtEmail = (EditText) findViewById(R.id.request_email);
		txtPassword = (EditText) findViewById(R.id.request_password);
		Typeface myTypefaceTransparant = Typeface.createFromAsset(getAssets(), "fonts/DroidSansFallback.ttf");
		txtEmail.setTypeface(myTypefaceTransparant);
		txtPassword.setTypeface(myTypefaceTransparant);
		btnRequest = (Button) findViewById(R.id.btnYeuCau);

		// TaiKhoanActivity passes the shown account email here, and with it prefilled, focus moves
		// straight to the new-password field.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String email = extras.getString("email");
			txtEmail.setText(email);
			txtPassword.requestFocus();
		}

		btnRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				final String email = txtEmail.getText().toString();
				final String password = txtPassword.getText().toString();
				// Both fields must be non-empty, otherwise no request is made and only the short
				// toast in the else branch appears; whitespace-only input still passes this check.
				if (!email.equals("") && !password.equals("")) {
					new AsyncTask<Void, Void, Void>() {

						// Written in doInBackground and read in onPostExecute; AsyncTask makes
						// background writes visible to onPostExecute, so the flags are set before
						// they are read.
						boolean success = false;
						boolean isExist = false;

						@Override
						protected void onPreExecute() {
							dialog = MyProgressDialog.show(
									RequestPasswordActivity.this, "",
									"\u0110ang g\u01a1\u0309i th\u00f4ng tin v\u00ea\u0300 server...");
						}

						@Override
						protected Void doInBackground(Void... arg0) {
							// The reset call is made only when existsUsername reports the email as
							// known; otherwise isExist stays false and onPostExecute shows the
							// not-found message.
							isExist = existsUsername(email);
							if (isExist) {
								SoapObject request = new SoapObject(NAMESPACE,
										METHOD_NAME);
								request.addProperty("Email", email);
								request.addProperty("NewPassword", password);
								request.addProperty("SystemID", WebServices.systemID);
								request.addProperty("SPassword", WebServices.sPassword);
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
								// The dotNet flag makes ksoap2 encode the request the way an
								// ASP.NET service expects.
								envelope.dotNet = true;
								envelope.setOutputSoapObject(request);
								HttpTransportSE transport = new HttpTransportSE(
										URL, WebServices.TIMEOUT);
								try {
									transport.call(SOAP_ACTION,
											envelope);
									Object response = envelope.getResponse();
									// Only the exact text true counts as success; any other
									// answer, or an exception from the call (a null response
									// included, via toString), leaves success false.
									if (response.toString().equals("true")) {
										success = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return null;
						}

						protected void onPostExecute(Void result) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							// Three outcomes: unknown email; reset done, which closes the screen;
							// or reset failed, where the form stays open for another try.
							if (!isExist) {
								Toast.makeText(
										RequestPasswordActivity.this,
										"Tên đăng nhập không tồn tại\n"
												+ "Vui lòng thử lại", Toast.LENGTH_LONG).show();
							} else {
								if (success) {
									Toast.makeText(
											getBaseContext(),
											"M\u00e2\u0323t kh\u00e2\u0309u m\u01a1\u0301i "
													+ "\u0111a\u0303 \u0111\u01b0\u01a1\u0323c reset va\u0300 g\u01a1\u0309i v\u00ea\u0300 email cu\u0309a ba\u0323n!",
											Toast.LENGTH_LONG).show();
									finish();
								} else {
									Toast.makeText(
											getBaseContext(),
											"\u0110a\u0303 co\u0301 l\u00f4\u0303i "
													+ "trong qua\u0301 tri\u0300nh reset password.\n Xin th\u01b0\u0309 la\u0323i !",
											Toast.LENGTH_LONG).show();
								}
							}
						}

					}.execute();

				} else {
					Toast.makeText(
							RequestPasswordActivity.this,
							"Vui lo\u0300ng nh\u00e2\u0323p \u0111\u00e2\u0300y \u0111u\u0309 th\u00f4ng tin",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		

	}
	
	

	/**
	 * Asks the service whether Email belongs to an account. The result starts as true and becomes
	 * false only when the response text is exactly false, so a timeout or other exception still
	 * reports the email as existing and lets the caller go on to the reset call.
	 */
	public Boolean existsUsername(String Email) {
		// These locals shadow the class constants of the same names, so this call goes to its own
		// endpoint and method.
		String NAMESPACE = "http://tempuri.org/";
		String URL = "http://ws.epaper.example/MobileWS/MobileService.asmx";
		String SOAP_ACTION = "http://tempuri.org/KiemTraTenDangNhap";
		String METHOD_NAME = "KiemTraTenDangNhap";
		Boolean result = true;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("Email", Email);
		request.addProperty("SystemID", WebServices.systemID);
		request.addProperty("SPassword", WebServices.sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE httpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);

		try {
			httpTransport.call(SOAP_ACTION, envelope);
			Object response = envelope.getResponse();
			if (response.toString().equals("false")) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Closes a dialog that is still showing when the activity is torn down during a request, since
	 * otherwise only onPostExecute would close it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	

}
