package fensatec.android.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.LoadingActivity;
import fensatec.android.MainActivity;
import fensatec.android.MyListActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.objects.User;
import fensatec.android.shop.OrderActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.view.LayoutFragment;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import sapbao.android.forbes.R;

/**
 * Login screen. A known local account logs in from the users table; any other goes through
 * KiemTraDangNhap. A successful login stores the same prefs and users row as the login after a
 * registration, sends the device info, syncs the library and tells the main screen
 * (ACTION_REFRESH_UI_LOGIN). It leads to registration and to the forgot-password screen, and it
 * closes on "finish.login", which CreateAccountActivity sends.
 * Extras, all optional: "fromActivity" (the caller's simple name) and "ACTION_LOGIN"
 * (OrderActivity.ACTION_BUY when the user was buying). Callers also pass "MAANPHAM"; a logged-in
 * buyer goes back to the order screen below, as PreViewActivity does, so it is not needed here.
 */
public class LoginActivity extends ActionBarActivity {

	private final static String NAMESPACE = "http://tempuri.org/";
	private final static String URL = Cache.URL;
	private final static String SOAP_ACTION_KTDN = "http://tempuri.org/KiemTraDangNhap";
	private final static String METHOD_NAME_KTDN = "KiemTraDangNhap";

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	EditText txtEmail, txtPassword;
	Button btnLogin, btnRegister;
	TextView txtForgotPassword;
	Toolbar toolbar;
	TextView toolbar_title;

	String fromActivity;
	int actionLogin = 0;

	Database db;
	WebServices getWebServices;
	EmailValidator validator;
	private MyProgressDialog dialog;
	private LoginTask loginTask;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		toolbar = (Toolbar) findViewById(R.id.toolbar_login);
		setSupportActionBar(toolbar);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		getSupportActionBar().setTitle(null);
		toolbar_title.setText("Đăng nhập");
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		db = Database.getInstance(this);
		getWebServices = new WebServices(this);
		validator = new EmailValidator();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			fromActivity = b.getString("fromActivity");
			actionLogin = b.getInt(OrderActivity.ACTION_LOGIN, 0);
		}

		txtEmail = (EditText) findViewById(R.id.login_email);
		txtPassword = (EditText) findViewById(R.id.login_password);
		btnLogin = (Button) findViewById(R.id.login_submit);
		btnRegister = (Button) findViewById(R.id.login_register);
		txtForgotPassword = (TextView) findViewById(R.id.login_forgot_password);

		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/DroidSansFallback.ttf");
		txtEmail.setTypeface(face);
		txtPassword.setTypeface(face);

		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = txtEmail.getText().toString();
				String password = txtPassword.getText().toString();
				// The same email toast as the registration screen; the field is cleared.
				if (email.equals("") || !validator.isEmailAddress(email)) {
					Toast.makeText(LoginActivity.this,
							"Vui lòng nhập địa chỉ email!", Toast.LENGTH_LONG).show();
					txtEmail.setText("");
					txtEmail.requestFocus();
				} else if (password.equals("")) {
					Toast.makeText(LoginActivity.this,
							"Vui lòng nhập mật khẩu!", Toast.LENGTH_LONG).show();
					txtPassword.requestFocus();
				} else if (loginTask == null
						|| loginTask.getStatus() == AsyncTask.Status.FINISHED) {
					loginTask = new LoginTask(email, password);
					loginTask.execute();
				}
			}
		});

		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
			}
		});

		txtForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RequestPasswordActivity.class);
				intent.putExtra("email", txtEmail.getText().toString());
				startActivity(intent);
			}
		});

		// CreateAccountActivity sends this before it logs the new account in.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(receiver, new IntentFilter("finish.login"));
	}

	/**
	 * Logs in on a background thread. The local users table is tried first, as after a
	 * registration; otherwise the server answers KiemTraDangNhap with the userID, or 0 or less
	 * for wrong credentials.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		private final String email, password;
		private boolean offline = false;

		LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(LoginActivity.this, "", "Đang xử lý...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			boolean userExists = db.userIsExists(email, password);
			int localId = userExists ? db.getUserId(email, password) : 0;
			int userID = localId;
			if (userID <= 0) {
				if (!checkInternetConnection()) {
					offline = true;
					return 0;
				}
				userID = kiemTraDangNhap(email, password);
			}
			if (userID > 0)
				luuDangNhap(userID, email, password, userExists, localId);
			return userID;
		}

		@Override
		protected void onPostExecute(Integer userID) {
			super.onPostExecute(userID);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (userID > 0) {
				Toast.makeText(getBaseContext(), "Đăng nhập thành công!",
						Toast.LENGTH_LONG).show();
				sauKhiDangNhap();
			} else if (offline) {
				MyUtils.showThongBao(LoginActivity.this);
			} else {
				Toast.makeText(getBaseContext(),
						"Tên đăng nhập hoặc mật khẩu không đúng!",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * SOAP KiemTraDangNhap. Returns the server's userID; a failed call or a reply that is not a
	 * number gives 0.
	 */
	private int kiemTraDangNhap(String email, String password) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_KTDN);
		request.addProperty("Email", email);
		request.addProperty("Password", password);
		request.addProperty("SystemID", WebServices.systemID);
		request.addProperty("SPassword", WebServices.sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE transport = new HttpTransportSE(URL, WebServices.TIMEOUT);
		try {
			transport.call(SOAP_ACTION_KTDN, envelope);
			return Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The steps of a login, as CreateAccountActivity does them: device info, prefs isLogin /
	 * userID / userKey, the users row (inserted, or the row with userID 0 updated, or marked
	 * logged in), the end-login flag on this user alone, then the library sync.
	 */
	private void luuDangNhap(int userID, String email, String password, boolean userExists, int localId) {
		if (checkInternetConnection()) {
			ThongTinThietBi thongTinThietBi = new ThongTinThietBi();
			thongTinThietBi.setUserId(userID);
			thongTinThietBi.setModel(Build.MODEL);
			thongTinThietBi.setFirmwareVersion(Build.VERSION.RELEASE);
			thongTinThietBi.setManufacture(Build.MANUFACTURER);
			getWebServices.sendInformationDevice(thongTinThietBi);
		}

		editor = sp.edit();
		editor.putBoolean("isLogin", true);
		editor.putInt("userID", userID);
		editor.putString("userKey", Cache.setUserKey(email));
		editor.commit();

		User user = new User();
		user.setUserID(userID);
		user.setEmail(email);
		user.setPassword(password);
		user.setIsLogin(1);
		user.setIsEndLogin(1);
		if (!userExists)
			db.insertUser(user);
		else if (localId == 0)
			db.updateUserIdEqualZero(user);
		else
			db.setUserIsLogin(userID, 1);
		db.setAllUserIsEndLogin(0);
		db.setUserIsEndLogin(userID, 1);

		if (sp.getBoolean("isLibraryExist", false) == false)
			getWebServices.dongBo_myLibrary(-1, userID);
	}

	/**
	 * Tells the open screens and goes back to where the login was asked for: the main screen's
	 * drawer switches to the logged-in menu; after a buy request the order, library, archive and
	 * home screens redraw with the user's library; MyListActivity, which closed itself to ask for
	 * the login, is opened again.
	 */
	private void sauKhiDangNhap() {
		sendBroadcast(new Intent(MainActivity.ACTION_REFRESH_UI_LOGIN));
		if (actionLogin == OrderActivity.ACTION_BUY) {
			sendBroadcast(new Intent(OrderActivity.ACTION_REFRESH_UI));
			sendBroadcast(new Intent(LayoutFragment.ACTION_REFRESH_LAYOUT_FRAGMENT));
		}
		if (LoadingActivity.class.getSimpleName().equals(fromActivity))
			startActivity(new Intent(this, MyListActivity.class));
		finish();
	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (receiver != null)
			unregisterReceiver(receiver);
	}
}
