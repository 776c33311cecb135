/*
 * Shows the signed-in account: the email and a count from laySoLuongSach, both taken from the
 * local Database, and a money balance kept in the MyFileRef preferences under MONEY_USER. A userID
 * above zero in those preferences marks a signed-in user; it enables the top-up button and a
 * background balance refresh through WebServices. Logout and password change start either from the
 * buttons or from broadcasts to the receiver registered in onCreate and removed in onDestroy.
 * Logout clears the login state in both the database and the preferences, then broadcasts finish
 * and refresh actions to other screens, while password change opens RequestPasswordActivity with
 * the shown email.
 */
package fensatec.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.database.Database;
import fensatec.android.objects.User;
import fensatec.android.shop.NapTheCaoActivity;
import fensatec.android.userAdmob.VersionIsUseAdmob;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;

import sapbao.android.forbes.R;

public class TaiKhoanActivity extends ActionBarActivity{
	private TextView txtEmail,txtMoney, txtThongBao;
	private Button btnDangXuat, btnThoat, btnNap, btnDoiMatKhau;
	private ImageView back;
	
	private WebServices services;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Both point to this instance and are assigned at construction; inner listeners use them in
	 * place of TaiKhoanActivity.this.
	 */
	private Context context = TaiKhoanActivity.this;
	private Activity activity = TaiKhoanActivity.this;
	private Database db;
	/**
	 * Non-null from onCreate until onDestroy unregisters it; the null check there keeps it from
	 * being unregistered twice.
	 */
	private BroadcastReceiver receiver = null;
	
	/**
	 * Broadcast actions this screen reacts to for as long as its receiver is registered.
	 */
	public static final String ACTION_REFRESH_TAI_KHOAN = "ACTION_REFRESH_TAI_KHOAN";
	public static final String ACTION_DANG_XUAT = "ACTION_DANG_XUAT";
	public static final String ACTION_DOI_MAT_KHAU = "ACTION_DOI_MAT_KHAU";
	/**
	 * Preferences key for the last known balance; only non-negative values from the service are
	 * ever written under it.
	 */
	public static final String MONEY_USER       = "MONEY_USER";
	
	LinearLayout linMoney;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tai_khoan);
		
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtMoney = (TextView) findViewById(R.id.txtMoney);
		txtThongBao = (TextView) findViewById(R.id.txtThongBao);
		
		btnDangXuat = (Button) findViewById(R.id.btnDangXuat);
		btnThoat = (Button) findViewById(R.id.btnThoat);
		btnNap = (Button) findViewById(R.id.btnNap);
		btnDoiMatKhau = (Button) findViewById(R.id.btnDoiMatKhau);
		
		linMoney = (LinearLayout) findViewById(R.id.linMoney);
		
		 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tai_khoan);
	     TextView title = (TextView) findViewById(R.id.toolbar_title);
		 title.setText("Tài khoản");
	     setSupportActionBar(toolbar);
	     getSupportActionBar().setTitle(null);
	     
	     ImageView toolbar_thumble = (ImageView) findViewById(R.id.toolbar_view);
	     toolbar_thumble.setVisibility(View.GONE);
	     
	  	 toolbar.setNavigationIcon(R.drawable.ic_back);
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		 
				
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// When VersionIsUseAdmob.IS_VERSION_USE_ADMOD is true, the balance row is hidden, though
		// the balance is still fetched and stored below.
		if(VersionIsUseAdmob.IS_VERSION_USE_ADMOD){
			linMoney.setVisibility(View.GONE);
		}else{
			linMoney.setVisibility(View.VISIBLE);
		}
		
		// The userID, isLogin and MONEY_USER keys in this file are read here and rewritten by
		// dangXuat and by the receiver.
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		services = new WebServices(TaiKhoanActivity.this);
		db = Database.getInstance(TaiKhoanActivity.this);
		
		// Registered in onCreate and undone in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver();
		
		// userID 0 is the default when nobody is signed in, and dangXuat writes 0 back on logout.
		if(sp.getInt("userID", 0)>0){
			btnNap.setVisibility(View.VISIBLE);
			btnNap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(MyUtils.checkInternetConnection(context)){
						Intent intent = new Intent(TaiKhoanActivity.this, NapTheCaoActivity.class);
						intent.putExtra("ONLY_ADD_MONEY_TO_CARD", true);
						startActivity(intent);
					}else{
						MyUtils.showThongBao(activity);
					}
				}
			});
			
			// The stored balance shows until the service's answer replaces it.
			if(MyUtils.checkInternetConnection(context)){
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						return services.getAccountBalance(sp.getInt("userID", 0));
					}

					@Override
					protected void onPostExecute(Integer money) {
						// A negative value is not stored; the previously saved balance is shown
						// again instead, or 0 if none was ever saved.
						if(money >= 0){
							editor = sp.edit();
							editor.putInt(MONEY_USER, money);
							editor.commit();
						}
						String s = MyUtils.formatMoney(sp.getInt(MONEY_USER, 0));
						txtMoney.setText("Bạn đang có " + s + " VNĐ");
					}
				}.execute();
			}
			String s = MyUtils.formatMoney(sp.getInt(MONEY_USER, 0));
			txtMoney.setText("Bạn đang có " + s + " VNĐ");
		}else{
			btnNap.setVisibility(View.GONE);
			txtMoney.setText("Chưa đăng nhập");
		}
		// Looked up even when userID is 0; if getUser returns null, both the email and count
		// labels keep their layout text.
		User user = db.getUser(sp.getInt("userID", 0));
		if(user != null){
			txtEmail.setText(user.getEmail());
			int soluong = db.laySoLuongSach(user.getUserID());
			txtThongBao.setText("Bạn đang có " + soluong + " quyển tạp chí");
		}
		
		
		
		btnDangXuat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dangXuat();
			}
		});
		
		btnDoiMatKhau.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoiMatKhau();
			}
		});
	}
	
	/**
	 * RequestPasswordActivity reads the email extra to prefill its form, and gets whatever
	 * txtEmail currently shows. Without a connection, the layout_thongbao dialog is shown instead.
	 */
	private void DoiMatKhau(){
		if (checkInternetConnection()) {
			Intent intent = new Intent(
					TaiKhoanActivity.this,RequestPasswordActivity.class);
			intent.putExtra("email", txtEmail.getText().toString());
			startActivity(intent);
		}else{
			showThongBao();
		}
	}
	/**
	 * The OK listener is empty because the AlertDialog button dismisses the dialog by itself.
	 */
	private void showThongBao() {
		View v = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(TaiKhoanActivity.this)
				.setTitle("Thông báo").setView(v)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

	}
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	
	@SuppressWarnings("deprecation")
	private void dangXuat(){
		 TextView tv = new TextView(TaiKhoanActivity.this);
		 tv.setText(" Bạn muốn đăng xuất? ");
         
		new AlertDialog.Builder(TaiKhoanActivity.this)
		.setTitle("Thông báo")
		.setView(tv)
		.setPositiveButton("Đăng xuất",
				new DialogInterface.OnClickListener() {
					private NotificationManager nm;

					public void onClick(DialogInterface dialog,
							int whichButton) {
						// The database flag is cleared using the current userID, so this must run
						// before the preferences reset userID to 0.
						db.setUserIsLogin(sp.getInt("userID", 0),0);
						
						editor = sp.edit();
						editor.putBoolean(
								"isLogin", false);
						editor.putInt("userID", 0);
						editor.commit();
						
						// Each finish.* action goes to whatever screens registered for it; the
						// same Intent variable is reused for every new action.
						Intent finish =new Intent("finish.viewpager");
						sendBroadcast(finish);
						
						finish = new Intent("finish.danhsachanpham");
						sendBroadcast(finish);
						
						finish = new Intent("finish.shop");
						sendBroadcast(finish);
						
						finish = new Intent("finish.order");
						sendBroadcast(finish);
						
						finish = new Intent("finish.recyclebin");
						sendBroadcast(finish);
						
						finish = new Intent("finish.search");
						sendBroadcast(finish);
						
						finish = new Intent("finish.notdownloaded");
						sendBroadcast(finish);
						
						finish = new Intent("finish.explore");
						sendBroadcast(finish);
						
						finish = new Intent("finish.chuyenmuc_noibat");
						sendBroadcast(finish);
						
						finish = new Intent("finish.tienich");
						sendBroadcast(finish);
						
						sendBroadcast(new Intent("ACTION_SING_OUT_GOOGLE_PLUS"));
						
						// The refresh broadcasts are sent after commit has written the
						// preferences, so any receiver that reads them sees the logged-out state.
						sendBroadcast(new Intent("ACTION_REFRESH_UI"));
						sendBroadcast(new Intent("ACTION_REFRESH_UI_MAIN"));			
						finish();
					}
				}).setNegativeButton("Không", null).show();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action is compared against each constant in turn, and since the constants
				// differ, a given broadcast runs at most one block.
				if (intent.getAction().equals(ACTION_REFRESH_TAI_KHOAN)) {
					// Offline the stored balance is kept.
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) {
							// The connection is checked inside the task; -1 is returned when there
							// is none, so onPostExecute skips storing and redisplays the saved
							// balance.
							if(MyUtils.checkInternetConnection(TaiKhoanActivity.this))
								return services.getAccountBalance(sp.getInt("userID", 0));
							return -1;
						}

						@Override
						protected void onPostExecute(Integer money) {
							if(money >= 0){
								editor = sp.edit();
								editor.putInt(MONEY_USER, money);
								editor.commit();
							}
							String s = MyUtils.formatMoney(sp.getInt(MONEY_USER, 0));
							txtMoney.setText("Bạn đang có " + s + " VNĐ");
							
							Toast.makeText(TaiKhoanActivity.this, "Cập nhật tài khoản thành công!",
									Toast.LENGTH_SHORT).show();
						}
					}.execute();
				}
				if (intent.getAction().equals(ACTION_DANG_XUAT)) {
					Log.e("dangXuat", "dangXuat");
					// Opens the same confirmation dialog as the logout button, so a broadcast
					// alone does not log the user out.
					dangXuat();
				}
				
				if (intent.getAction().equals(ACTION_DOI_MAT_KHAU)) {
					Log.e("DoiMatKhau", "DoiMatKhau");
					DoiMatKhau();
				}
			}
		};

		// One receiver holds three filters, and the single unregisterReceiver call in onDestroy
		// removes all three registrations.
		registerReceiver(receiver, new IntentFilter(
				ACTION_REFRESH_TAI_KHOAN));
		registerReceiver(receiver, new IntentFilter(
				ACTION_DANG_XUAT));
		registerReceiver(receiver, new IntentFilter(
				ACTION_DOI_MAT_KHAU));
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
