/*
 * Shows a menu screen whose list rows lead to password change, account, guide, an about dialog or
 * sharing, and lets the user leave for other screens. onCreate fills the list from arrStr and
 * picks each tap's action by comparing the tapped label with arrStr entries. The typeScreen value
 * in the "MyFileRef" preferences decides which navigation views get listeners and whether
 * setTimeOutMenu runs. sapbao and thuvien broadcast a series of "finish.*" actions so screens
 * listening for them close, then finish this one. A receiver registered in onResume and removed in
 * onDestroy closes this screen when "finish.tienich" is broadcast.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fensatec.android.database.Database;
import fensatec.android.login.ChangePasswordActivity;
import fensatec.android.login.TaiKhoanActivity;
import fensatec.android.objects.User;
import fensatec.android.optimize_list.OptionListAdapter;
import fensatec.android.utils.MyUtils;

import java.util.ArrayList;

import sapbao.android.forbes.R;

public class TienIchActivity extends Activity{
	private ImageView icon;
	private Button btnSapBao, btnThuVien;
	private TextView email;
	private LinearLayout linearMenu;
	private ListView lvOption;
	private Database db;
	private ImageView library,sapBao;
	private ArrayList<String> arrayOption = new ArrayList<String>();
	/**
	 * Order and text matter: onItemClick matches a row to arrStr[0] to arrStr[3] by string
	 * equality, and any other label falls through to the share branch, so editing an entry here
	 * changes what its row does.
	 */
	private String[] arrStr = {"Đổi mật khẩu","Tài khoản","Hướng dẫn","Gi\u01a1\u0301i thi\u00ea\u0323u","Chia sẻ"};
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private BroadcastReceiver receiverFinish;
	private boolean isFirst = true;
	private Context context = this;
	private Handler handler = new Handler();
	/**
	 * When run, hides the footer menu; hideMenu also removes any pending post of this same
	 * runnable from handler.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			hideMenu();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tienich);
		// ListTextActivity reads the same file and key, so one typeScreen setting drives both
		// screens; a missing key reads as 0.
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		db = Database.getInstance(this);
		lvOption = (ListView) findViewById(R.id.lvOption);
		email = (TextView) findViewById(R.id.emailText);
		icon = (ImageView) findViewById(R.id.imageView1);
		linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
		btnSapBao = (Button) findViewById(R.id.btnSapBao);
		btnThuVien = (Button) findViewById(R.id.btnThuVien);
		if(btnThuVien != null)
			btnThuVien.setVisibility(View.GONE);
		// If no user comes back, the email view keeps whatever text the layout gives it.
		User user = db.getUserLogined(1);
		if(user != null){
			email.setText(user.getEmail());
		}
		
		for(String s: arrStr)
			arrayOption.add(s);
		lvOption.setAdapter(new OptionListAdapter(getApplicationContext(), R.layout.layout_tienich, arrayOption));
		lvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The action is chosen by label, not position; tapping the row whose text equals
				// arrStr[1] opens TaiKhoanActivity wherever that row sits.
				if(arrayOption.get(position).equals(arrStr[0])){
					// Password change needs a connection; without one the notice dialog is shown
					// instead.
					if(checkInternetConnection()){
						Intent intent = new Intent(TienIchActivity.this, ChangePasswordActivity.class);
						startActivity(intent);
					}
					else
						showThongBao();
				}
				else if(arrayOption.get(position).equals(arrStr[1])){
					Intent intent = new Intent(TienIchActivity.this, TaiKhoanActivity.class);
					startActivity(intent);
				}else if(arrayOption.get(position).equals(arrStr[2])){
					Intent intent = new Intent(TienIchActivity.this, HuongDanActivity.class);
					startActivity(intent);
				}else if(arrayOption.get(position).equals(arrStr[3])){
					showGioiThieu();
				}else{
					MyUtils.share(context);
				}
			}
		});
		// Only for typeScreen 1 or 2 are the image buttons looked up and wired, and both are set
		// GONE as soon as they are wired.
		if(sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1){
			sapBao = (ImageView) findViewById(R.id.sapBaoButton);
			library = (ImageView) findViewById(R.id.libraryButton);
			
			if(sapBao != null){
				sapBao.setVisibility(View.GONE);
				sapBao.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			if(library!= null){
				library.setVisibility(View.GONE);
				library.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						thuvien();
					}
				});
			}
			
		}
		if(btnSapBao != null){
			btnSapBao.setVisibility(View.GONE);
			btnSapBao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sapbao();
				}
			});
			
		}if(btnThuVien != null){
			btnThuVien.setVisibility(View.GONE);
			btnThuVien.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					thuvien();
				}
			});
			
		}
		
		// Tapping the header image behaves like the library button and closes the listening
		// screens.
		if(icon != null){
			icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					thuvien();
				}
			});
		}
		
		// Runs only for typeScreen 0, which is also the value when the key is absent.
		if( sp.getInt("typeScreen", 0) == 0){
	    	setTimeOutMenu();
	    }
	}
	/**
	 * The broadcasts go out before ShopActivity starts, so listening screens close first; without
	 * a connection nothing is sent and only the notice dialog appears.
	 */
	protected void sapbao() {
		if(checkInternetConnection()){
			Intent intentNotDownloaded = new Intent("finish.notdownloaded");
			sendBroadcast(intentNotDownloaded);
			Intent intentViewPager = new Intent("finish.viewpager");
			sendBroadcast(intentViewPager);
			Intent intentDanhSach = new Intent("finish.danhsachanpham");
			sendBroadcast(intentDanhSach);
			Intent intentShop = new Intent("finish.shop");
			sendBroadcast(intentShop);
			Intent intentOrder = new Intent("finish.order");
			sendBroadcast(intentOrder);
			Intent intentSearch = new Intent("finish.search");
			sendBroadcast(intentSearch);
			Intent intentExplore = new Intent("finish.explore");
			sendBroadcast(intentExplore);
			
			Intent intentShopActivity = new Intent(this, ShopActivity.class);
			startActivity(intentShopActivity);
			finish();
		}else{
			showThongBao();
		}
	}
	
	/**
	 * Unlike sapbao it needs no connection, sends "finish.recyclebin" instead of "finish.order",
	 * and starts no new activity, so whatever screen lies beneath becomes visible.
	 */
	private void thuvien() {
		Intent intentNotDownloaded = new Intent("finish.notdownloaded");
		sendBroadcast(intentNotDownloaded);
		Intent intentViewPager = new Intent("finish.viewpager");
		sendBroadcast(intentViewPager);
		Intent intentDanhSach = new Intent("finish.danhsachanpham");
		sendBroadcast(intentDanhSach);
		Intent intentShop = new Intent("finish.shop");
		sendBroadcast(intentShop);
		Intent intentRecycleBin = new Intent("finish.recyclebin");
		sendBroadcast(intentRecycleBin);
		Intent intentSearch = new Intent("finish.search");
		sendBroadcast(intentSearch);
		Intent intentExplore = new Intent("finish.explore");
		sendBroadcast(intentExplore);
		finish();
	}
	private void showGioiThieu() {
	    
		View view = getLayoutInflater().inflate(R.layout.layout_about, null);
		// The positive button's listener does nothing, so pressing OK only dismisses the dialog.
		new AlertDialog.Builder(this)
	            .setTitle("Gi\u01a1\u0301i Thi\u00ea\u0323u")
	            .setView(view)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	              }
	            })
	            .show();
		
	}
	
	private boolean checkInternetConnection(){		
		return MyUtils.checkInternetConnection(context);
	}
	
	/**
	 * Shown whenever an action that needs a connection finds none.
	 */
	private void showThongBao(){	    
		View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this)
	            .setTitle("Thông báo")
	            .setView(view)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	              }
	            })
	            .show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Unregistering the old receiver first keeps repeated onResume calls from stacking several
		// registrations of the same action.
		if (receiverFinish != null) {
			unregisterReceiver(receiverFinish);
		}
		receiverFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish.tienich"))
					finish();
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.tienich"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver stays registered through onPause, so it must be removed here or the
		// activity leaks it.
		if(receiverFinish != null){
			unregisterReceiver(receiverFinish);
		}
	}
	
	private void setTimeOutMenu(){
		
	}
	
	/**
	 * Sets the show animation before making the footer visible, then calls setTimeOutMenu.
	 */
	private void showMenu(){
		if(linearMenu!= null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
	
	private void hideMenu(){
		handler.removeCallbacks(runnable);
		if(linearMenu != null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the footer: GONE becomes shown, and any other state (VISIBLE or INVISIBLE) is
	 * hidden.
	 */
	private void dieuKhienMenu(){
		if(linearMenu != null){
			if(linearMenu.getVisibility() == View.GONE){
				showMenu();
			}else{
				hideMenu();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
