/*
 * Shows the current user's removed publications in a grid and keeps that grid in step with
 * restores. onCreate wires the navigation buttons, picks a column count from the saved
 * "typeScreen" setting and the rotation, then starts KhoiTaoTask, which loads the removed items
 * from Database off the main thread and binds a RecycleBinAdapter. While resumed, two receivers
 * listen: "update.recyclebin", which the adapter sends after a restore, reloads the list and
 * closes the screen once nothing is left, and "finish.recyclebin" closes it. When "typeScreen" is
 * 0, the right-hand panel is hidden and the footer menu is toggled by the menu key, then hidden
 * again by a timer.
 */
package fensatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.widgets.MyProgressDialog;

import java.util.ArrayList;

import sapbao.android.forbes.R;

public class RecycleBinActivity extends Activity {
	/**
	 * Replaced as a whole by KhoiTaoTask and by the update receiver; each new list is wrapped in a
	 * new adapter rather than changed in place.
	 */
	ArrayList<AnPhamSapBao> arrAnPham = new ArrayList<AnPhamSapBao>();
	private RecycleBinAdapter adapter;
	private GridView grid;
	private ImageView btnBack;
	private ImageView library, tienIch, sapbao;
	private LinearLayout linearRight;
	private Button btnSapBao, btnThuVien, btnTienIch;
	Database db;
	private int widthScreen, heightScreen, orientation;
	private LinearLayout linearMenu;
	private SharedPreferences sp;
	MyProgressDialog dialog;
	/**
	 * Kept so onDestroy can cancel the initial load if it is still running.
	 */
	KhoiTaoTask task;
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	/**
	 * Notice dialog shown when the order screen is requested without a connection; its OK button
	 * only closes the dialog.
	 */
	private void showThongBao() {
		final View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this)
				.setTitle("Thông báo")
				.setView(view)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recyclebin);
		grid = (GridView) findViewById(R.id.gridRecycleBin);
		btnBack = (ImageView) findViewById(R.id.btnBaoCuBack);
		library = (ImageView) findViewById(R.id.libraryButton);
		tienIch = (ImageView) findViewById(R.id.tienIchButton);
		sapbao = (ImageView) findViewById(R.id.sapBaoButton);
		linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
		btnSapBao = (Button) findViewById(R.id.btnSapBao);
		btnThuVien = (Button) findViewById(R.id.btnThuVien);
		btnTienIch = (Button) findViewById(R.id.btnTienIch);
		linearRight = (LinearLayout) findViewById(R.id.linearRight);
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The rotation reported by the display is replaced by the value Cache.changeOrientation
		// derives from the width and height, and the column choice below compares against this
		// value.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		// With typeScreen 0 the right-hand panel is hidden and its icons get no listeners; any
		// other value wires them.
		if (sp.getInt("typeScreen", 0) == 0) {
			if(linearRight!=null)
				linearRight.setVisibility(View.GONE);
		}
		else {
			

			// Opens the order screen and finishes this one so it is not left on the back stack.
			sapbao.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(RecycleBinActivity.this,
							OrderActivity.class);
					startActivity(intent);
					finish();
				}
			});
			// The library is reached by finishing this activity rather than by starting a new one.
			library.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// The utilities screen is started on top, and this activity stays on the back stack
			// beneath it.
			tienIch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(RecycleBinActivity.this,
							TienIchActivity.class);
					startActivity(intent);
				}
			});
			
		}

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (btnSapBao != null) {
			btnSapBao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The order screen opens, and this one finishes, only when a connection is
					// present; otherwise the notice dialog is shown and the user stays here.
					if (checkInternetConnection()) {
						Intent intent = new Intent(RecycleBinActivity.this,
								OrderActivity.class);
						startActivity(intent);
						finish();
					} else {
						showThongBao();
					}
				}
			});
		}
		if (btnThuVien != null) {
			btnThuVien.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		if (btnTienIch != null) {
			btnTienIch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(RecycleBinActivity.this,
							TienIchActivity.class);
					startActivity(intent);
				}
			});
		}
		// typeScreen 2 gives 6 columns when the rotation is 90 or 270 and 4 otherwise; any other
		// value gives 5 or 3. RecycleBinAdapter sizes its thumbnails from the same setting, using
		// a quarter or a third of a screen side.
		if(sp.getInt("typeScreen", 0)==2){
			if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)
				grid.setNumColumns(6);
			else
				grid.setNumColumns(4);
		}else{
			if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)
				grid.setNumColumns(5);
			else
				grid.setNumColumns(3);
		}
		db = Database.getInstance(RecycleBinActivity.this);
		task = new KhoiTaoTask();
		task.execute();
	}
	BroadcastReceiver receiver = null;
	BroadcastReceiver finishReceiver = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers from an earlier onResume are unregistered before new ones are built, so
		// repeated resumes do not leave duplicates registered.
		if (receiver != null)
			unregisterReceiver(receiver);
		if (finishReceiver != null)
			unregisterReceiver(finishReceiver);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("update.recyclebin")) {
					// Reloads on the main thread, using the same user id lookup as KhoiTaoTask,
					// with 0 when none is stored.
					arrAnPham = db
							.getAllAnPhamSapbao_Removed(sp.getInt("userID", 0));
					// An empty result closes the screen, so restoring the last item returns the
					// user to the previous screen.
					if (arrAnPham.size() > 0) {

						adapter = new RecycleBinAdapter(RecycleBinActivity.this,
								R.layout.layout_recyclebin_row, arrAnPham);
						grid.setAdapter(adapter);
					} else
						finish();
				}
			}
		};
		
		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish.recyclebin")) {
					finish();
				}
			}
		};
		
		registerReceiver(receiver, new IntentFilter("update.recyclebin"));
		registerReceiver(finishReceiver, new IntentFilter("finish.recyclebin"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
		if (finishReceiver != null)
			unregisterReceiver(finishReceiver);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Only a running load is cancelled; task is always set in onCreate, and a finished task is
		// left alone.
		if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
		System.gc();
	}

	// menu tu dong an
	private Handler handler = new Handler();
	/**
	 * Hides the footer menu when the delay posted by setTimeOutMenu elapses.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {// Khi ban runnable chay thi tuc la man hinh chay 1
							// luc lau qua
			hideMenu();
		}
	};
	
	// hen gio dong menu
		private void setTimeOutMenu() {
			// Cache.timeout is used as the delay in milliseconds, as postDelayed expects.
			handler.postDelayed(runnable, Cache.timeout);
		}

		private void showMenu() {
			if (linearMenu != null) {
				linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.show_toolbar));
				linearMenu.setVisibility(View.VISIBLE);
				// Each show starts a hide countdown, so the menu disappears on its own after
				// Cache.timeout.
				setTimeOutMenu();
			}
		}

		private void hideMenu() {
			// The pending runnable is removed first, so a manual hide is not followed later by a
			// second timed hide.
			handler.removeCallbacks(runnable);// Xoa bo dem timeout
			if (linearMenu != null) {
				linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.hide_toolbar));
				linearMenu.setVisibility(View.GONE);
			}

		}

		private void dieuKhienMenu() {
			if (linearMenu != null) {
				if (linearMenu.getVisibility() == View.GONE) {
					showMenu();
				} else
					hideMenu();
			}
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The menu is toggled only for typeScreen 0; the key is still passed on to super
			// either way.
			if(keyCode==KeyEvent.KEYCODE_MENU&&sp.getInt("typeScreen", 0)==0)
				dieuKhienMenu();
			return super.onKeyDown(keyCode, event);
		}
	/**
	 * onPreExecute shows the progress dialog and onPostExecute binds the adapter on the UI thread,
	 * while doInBackground only reads the database.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(
					RecycleBinActivity.this, "", "");
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			arrAnPham = db.getAllAnPhamSapbao_Removed(sp.getInt("userID", 0));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter = new RecycleBinAdapter(RecycleBinActivity.this,
					R.layout.layout_recyclebin_row, arrAnPham);
			grid.setAdapter(adapter);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// For typeScreen 0 the footer menu starts its auto-hide countdown once the grid is
			// shown.
			if(sp.getInt("typeScreen", 0)==0)
				setTimeOutMenu();
		}
		
	}

}
