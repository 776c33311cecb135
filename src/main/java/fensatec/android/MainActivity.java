/*
 * Runs the app's main screen: a toolbar with action icons, a navigation drawer whose items depend
 * on login state, a fragment container and an ad strip. onCreate checks the store version in the
 * background and restores login state from the database into the "MyFileRef" preferences. It then
 * shows the home or store fragment, builds the drawer through UIMenu and, when AppConfig marks the
 * build as unpaid, sets up ads from a provider file. Other screens steer the toolbar icons and the
 * drawer by broadcasting the actions handled in registerReceiver, and this screen broadcasts icon
 * clicks and logout in turn. The email field is shared state: UIMenu reads it to pick the drawer,
 * and login, logout and the receiver rewrite it before each rebuild.
 */
package fensatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.image.SmartImageView;

import fensatec.android.ads.AdmobAdUnitModel;
import fensatec.android.ads.AdsModel;
import fensatec.android.ads.AdsProviderModel;
import fensatec.android.ads.AppConfig;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.login.LoginActivity;
import fensatec.android.login.RequestPasswordActivity;
import fensatec.android.objects.User;
import fensatec.android.search.SearchInShopActivity;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.JustifiedTextView;
import fensatec.android.utils.MyUtils;
import fensatec.android.view.LayoutFragment;
import fensatec.android.webservice.WebServices;
import fensatec.android.xmlpaser.RecycleBinFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import sapbao.android.forbes.R;

import vsoft.library3.Drawer;
import vsoft.library3.accountswitcher.AccountHeader;
import vsoft.library3.model.PrimaryDrawerItem;
import vsoft.library3.model.ProfileDrawerItem;
import vsoft.library3.model.ProfileSettingDrawerItem;
import vsoft.library3.model.interfaces.IDrawerItem;
import vsoft.library3.model.interfaces.IProfile;

/**
 * Extends the support ActionBarActivity so that setSupportActionBar can install the layout's
 * Toolbar as the action bar.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Broadcast action names that other screens can send to drive the receiver built in
	 * registerReceiver; the filters there use the same literal strings, so a name changed here
	 * must be changed there too.
	 */
	public static final String ACTION_ICON_CHECK = "ACTION_ICON_CHECK";
	public static final String ACTION_ICON_CHECK_RECY = "ACTION_ICON_CHECK_RECY";
	public static final String ACTION_ICON_RESTORE = "ACTION_ICON_RESTORE";
	public static final String ACTION_ICON_XOA_AN_PHAM = "ACTION_ICON_XOA_AN_PHAM";
	public static final String ACTION_IS_CHECK_REC = "ACTION_IS_CHECK_REC";
	public static final String ACTION_MY_LIBRARY = "ACTION_MY_LIBRARY";
	public static final String ACTION_REFRESH_UI_LOGIN = "ACTION_REFRESH_UI_LOGIN";
	public static final String ACTION_REFRESH_UI_MAIN = "ACTION_REFRESH_UI_MAIN";

	/**
	 * Activity reference kept for builders and dialogs that need a Context; it is the same object
	 * as this.
	 */
	public Activity context = this;
	
	Toolbar toolbar;
	private Drawer.Result result = null;
	private AccountHeader.Result headerResult = null;
	private static final int PROFILE_SETTING = 1;
	/**
	 * Tracks which of the two toggle fragments is showing: false for the home LayoutFragment
	 * (position 0), true for the store fragment (position 1). Drawer navigation resets it to
	 * false.
	 */
	boolean isClick = false;
	ImageView imageView;

	ImageView imageTuyChon, imageDelAP, imageRestore, imageXoaCheckBox;

	/**
	 * Holds the "MyFileRef" preferences, which carry userID, isLogin, userKey, isCheckAnPham and
	 * typeScreen across launches and are read by several methods below.
	 */
	private SharedPreferences sp;
	private boolean isLogin = false;
	private SharedPreferences.Editor editor;
	private Database db;
	private File cacheDir;
	private WebServices services;

	public static boolean isLuu; 
	
	/**
	 * Static because the static requestNewInterstitial needs it to build the test-device id;
	 * onCreate fills it before any ad is requested.
	 */
	public static String android_id="";
	
	/**
	 * Picks which delete broadcast the delete icon sends: true after opening the library from the
	 * drawer, false after opening storage (the recycle-bin fragment).
	 */
	private boolean isViTriImageXoaAP = false;
	
	// Update, Rate
	private String version;
	private String rateUrl,updateUrl;
	/**
	 * Key under which setSkipVersion stores a version string in the default shared preferences,
	 * which are a different file from "MyFileRef".
	 */
	private static final String SKIP_VERSION = "aqs.skip";
	
	Bundle saveIn;
	
	/**
	 * The text "Đăng nhập" here doubles as the logged-out marker: UIMenu compares email with it to
	 * choose the drawer, so every logout path must write exactly this string.
	 */
	String email = null, username = null;
	
	TextView toolbar_title;
	
	public static AdView adView;
	private AdView mAdView;
	/**
	 * Static so the static requestNewInterstitial can reload it; it stays null when the provider
	 * file lists no fullscreen AdMob unit, and requestNewInterstitial then does nothing.
	 */
	public static InterstitialAd mInterstitialAd;
	
	private boolean isAdmod = true;
	
	private RelativeLayout linear;
	
	private BroadcastReceiver receiver = null;

	/**
	 * Index in Ads of the ad currently shown. setupFensatec sets it to -1 so that the first timer
	 * tick lands on index 0.
	 */
	private int itemNumber;
	private SmartImageView image;
	/**
	 * Drives the rotation of own-provider ads; it is created only in setupFensatec and cancelled
	 * by the close icon or onDestroy.
	 */
	private Timer timer;
	ArrayList<AdsModel> Ads = new ArrayList<>();
	
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper. Messages posted from the Timer's background thread are therefore handled where
	 * touching views is allowed.
	 */
	final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(MyUtils.checkInternetConnection(MainActivity.this)){
        		linear.setVisibility(View.VISIBLE);
        		
            	// Advances cyclically through the ads: with 3 ads the index goes -1→0→1→2, and
            	// from 2 the test 3 < 3 fails, so it wraps to 0. With a single ad it stays at 0.
            	if (itemNumber + 1 < Ads.size()) {
            		itemNumber++;
            	}else{
            		itemNumber = 0;
            	}
            	final AdsModel model = Ads.get(itemNumber);
        		if(model != null){
        			// Only ad type 1 is drawn as an image from its content URL; for other types
        			// the image and its click target keep whatever the previous tick set.
        			if(model.getAdTypeId() == 1){
        				image.setImageUrl(model.getContent());
        				image.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Opens the ad's link in whatever app handles ACTION_VIEW for that
								// URI, usually a browser.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getLinkUrl()));
		        	            startActivity(browserIntent);
		        	            
							}
						});
        			}
        		}
        		
        	}else{
        		// While offline the whole ad strip is hidden; the next tick with a connection
        		// shows it again.
        		linear.setVisibility(View.GONE);
        	}
        	
        }
    };
    private SmartImageView imageXoa;
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample);
		
		// Hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Stored in the static field so that the static interstitial request can use it later.
		android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		// Registered before the views are looked up; this is harmless because broadcasts reach the
		// receiver on the main thread only after onCreate has returned and the icons are assigned.
		registerReceiver();
		
		// The rate and update links are the same Play Store URL for this package.
		rateUrl = getMarketUrl();
		updateUrl = rateUrl;

		services = new WebServices(this);
		
		// Checks for a newer version only when a connection exists; otherwise MyUtils shows its
		// notice.
		if(MyUtils.checkInternetConnection(this)){
			checkVersion();
		}else{
			MyUtils.showThongBao(this);
		}
		
		saveIn = savedInstanceState;
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			isLuu = b.getBoolean("isLuu");
		}

		// Handle Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		toolbar_title  = (TextView) findViewById(R.id.toolbar_title);
		
		// Clears the built-in title so that only the custom toolbar_title text shows.
		getSupportActionBar().setTitle(null);
		toolbar_title.setText(getString(R.string.title_name_app));
		
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		
		// Xử lý tùy chọn
		imageTuyChon = (ImageView) findViewById(R.id.toolbar_tuy_chon);
		// All four action icons start hidden; the receiver and the click handlers below reveal
		// them according to the fragment and mode that are showing.
		imageTuyChon.setVisibility(View.GONE);
		
		// Xử lý xóa ấn phẩm hoặc recycle
		imageDelAP = (ImageView) findViewById(R.id.toolbar_del_ap);
		imageDelAP.setVisibility(View.GONE);
		// Xử lý phục hổi ấn phẩm trong thùng rác
		imageRestore = (ImageView) findViewById(R.id.toolbar_restore);
		imageRestore.setVisibility(View.GONE);
		
		// Xử lý checkbox xóa
		imageXoaCheckBox = (ImageView) findViewById(R.id.toolbar_tuy_chon_xoa);
		imageXoaCheckBox.setVisibility(View.GONE);
				
		imageView = (ImageView) findViewById(R.id.toolbar_view);

		// Toggles between the home and store fragments and swaps the icon to match the state that
		// a tap will switch to next.
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isClick == false) {
					imageView.setImageResource(R.drawable.ic_view_slip);
					isClick = true;
					displayView(1);
				} else {
					imageView.setImageResource(R.drawable.ic_view_medium);
					isClick = false;
					displayView(0);
				}
			}
		});
		
		// Khi click tùy chọn
		imageTuyChon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks the current list fragment to enter selection mode, then swaps the options
				// icon for the delete-selection icon.
				Intent intent = new Intent("ACTION_CLICK_TUY_CHON");
				sendBroadcast(intent);
				
				imageTuyChon.setVisibility(View.GONE);
				imageXoaCheckBox.setVisibility(View.VISIBLE);
			}
		});
		
		// Xử lý khi click xóa checkbox trong listview thư viện
		imageXoaCheckBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends selection mode: the options icon comes back, and the delete-selection,
				// delete and restore icons are hidden.
				Intent intent = new Intent("ACTION_CLICK_XOA_CHECK");
				sendBroadcast(intent);
		
				imageTuyChon.setVisibility(View.VISIBLE);
				imageXoaCheckBox.setVisibility(View.GONE);
				imageDelAP.setVisibility(View.GONE);
				imageRestore.setVisibility(View.GONE);
			}
		});
		
		// Xử lý khi click xóa outsitde click fragemnt, recylebin
		imageDelAP.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends a different action depending on whether the library or the recycle bin is
				// showing, so that only the matching fragment reacts.
				if(isViTriImageXoaAP){
					Intent intent = new Intent("ACTION_CLICK_XOA_AN_PHAM");
					sendBroadcast(intent);
				}else{
					Intent intent = new Intent("ACTION_CLICK_XOA_AN_PHAM_REC");
					sendBroadcast(intent);
				}
				imageDelAP.setVisibility(View.GONE);
			}
		});
		
		// Xử lý khi phục hổi ấn phẩm
		imageRestore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("ACTION_CLICK_RESTORE");
				sendBroadcast(intent);
				imageRestore.setVisibility(View.GONE);
			}
		});
				
		// Started through the OrderActivity alias (an Intent for the store): show the store, without
		// starting the home fragment first.
		if (OrderActivity.class.getName().equals(getIntent().getComponent().getClassName()))
			imageView.performClick();
		else
			displayView(0);

		// When the database has a logged-in user, its id, login flag and key are written into the
		// preferences. This has to happen before the cache directory and email below, which both
		// read userID.
		db = Database.getInstance(this);
		User user = db.getUserLogined(1);
		
		if (user != null) {
			editor = sp.edit();
			editor.putInt("userID", user.getUserID());
			editor.putBoolean("isLogin", true);
			editor.putString("userKey", Cache.setUserKey(user.getEmail()));
			editor.commit();
			
			isLogin = true;
		} else {
			// Without a logged-in user in the database, the login flag is taken from the
			// preferences.
			isLogin = sp.getBoolean("isLogin", false);
		}
		
		// Builds a per-user image folder, for example userID 42 gives Pictures/42/Images_AnPham
		// under the app's external files directory. With no user logged in, the id is 0.
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		if(sp.getInt("userID", 0) > 0){
			// Loads the stored user's email for the drawer header; with no userID the logged-out
			// marker is used instead.
			User u = db.getUser(sp.getInt("userID", 0));
			email = u.getEmail();
			Log.e("email database", email);
		}else{
			email = "Đăng nhập";
		}
		
		//  Kiểm tra sản phẩm có bản quyền hay không
		if(sp.getBoolean("isCheckAnPham", false)){
			// The isCheckAnPham preference decides the global unpaid flag that gates the ad setup
			// below.
			AppConfig.IS_VERSION_NOT_PAID = true;
		}else{
			AppConfig.IS_VERSION_NOT_PAID = false;
		}
		

		// UI menu
		UIMenu();
		
		
		if(AppConfig.IS_VERSION_NOT_PAID){
			// Quảng Cáo
			new AsyncTask<Void, Void, Void>(){
	
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					setUpQuangCao();
				}
	
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				
				
				
			}.execute();
		}
		
		
	}
	
	private void setUpQuangCao() {
		// Reads the ad provider settings from a file through MyUtils. Provider 1 rotates own image
		// ads, provider 2 sets up AdMob, and a missing file hides the ad strip. Any other provider
		// id leaves the strip as the layout defines it.
		AdsProviderModel model = MyUtils.getAdsProviderModelFromFile(context);
		if(model != null){
			int type = model.getProviderId();
			if(type == 1){
				
				//EpapeSmart
				isAdmod = false;
				
				// This local list shadows the Ads field. It reaches the field only through
				// setupFensatec, and only when at least one ad has placement 1.
				ArrayList<AdsModel> Ads = new ArrayList<>();
			
				// Keeps only ads with placement 1. If none match, setupFensatec is not called and
				// the Ads field stays empty.
				for (int i = 0; i < model.getAds().size(); i++) {
					if(model.getAds().get(i).getPlacementId() == 1){
						Ads.add(model.getAds().get(i));
					}
				}
				
				if(Ads != null && Ads.size() > 0){
					setupFensatec(Ads);
				}
				
				
				
			}else if(type == 2){
				//Admod
				isAdmod = true;
				
				ArrayList<AdmobAdUnitModel> AdmobAdUnits = model.getAdmobAdUnits();
				
				if (AdmobAdUnits.size() > 0) {
	
					String banner_ad_unit_id = "";
					String fullscreen_ad_unit_id = "";
					
					// When several units share a kind, the last banner and the last non-banner
					// unit in the list win.
					for (int i = 0; i < AdmobAdUnits.size(); i++) {
						AdmobAdUnitModel m = AdmobAdUnits.get(i);
						if(m != null){
							if(m.isIsBannerAd()){
								banner_ad_unit_id = m.getAdUnitId();
							}else{
								fullscreen_ad_unit_id = m.getAdUnitId();
							}
						}
					}
					
					// Each kind of ad is set up only when a unit id for it was found, so a list
					// with only a banner creates no interstitial.
					if(!TextUtils.isEmpty(banner_ad_unit_id)){
						setupAdmod(banner_ad_unit_id);
					}
				
					if(!TextUtils.isEmpty(fullscreen_ad_unit_id)){
						setupAdmodFullBanner(fullscreen_ad_unit_id);
					}
				}
			}
		}else{
			hideLinearQuangCao();
		}
		
	}
	
	private void checkVersion() {
		new checkVersionTask().execute();
		
	}

	/**
	 * Fetches the latest version number from WebServices off the main thread, then compares it on
	 * the main thread with the installed versionCode.
	 */
	private class checkVersionTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return services.getAppVersion();
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			try {
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// For example, a server value of 12 against an installed versionCode of 10 shows
				// the update dialog, while an equal or lower value shows nothing.
				if (integer > versionCode) {
					Log.e("Update", "integer: " + integer + " versionCode: " + versionCode);
					showUpdateDialog();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(this)
			.setTitle("Thông báo cập nhật")
			.setMessage("Đã có phiên bản mới. Bạn có thể vào Google play để cập nhật phiên bản mới.")
			.setPositiveButton("Có", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openUrl(MainActivity.this, updateUrl);
			}
		})
		.setNegativeButton("Không", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setIcon(R.drawable.ic_update).show();
	}

	/**
	 * Restricts the view intent to the Play Store app package. If that app cannot handle it, for
	 * example when it is not installed, the exception is swallowed and false is returned, and no
	 * error reaches the user.
	 */
	private static boolean openUrl(Activity act, String url) {
		boolean ok = false;
		if (url != null) {
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.android.vending");
				act.startActivity(intent);
				ok = true;
			} catch (Exception e) { }
		}
		return ok;
	}
	
	
	private String getMarketUrl() {
		String id = getAppId();
		return "market://details?id=" + id;
	}
	
	private String getAppId() {
		return getApplicationInfo().packageName;
	}

	private static void setSkipVersion(Context context, String version) {
		// Uses commit, so the write is finished before the method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(SKIP_VERSION, version).commit();
	}

	private void showGioiThieu() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow();
		// The feature must be requested before setContentView; Android rejects feature requests
		// once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_about);
		JustifiedTextView mJTv = (JustifiedTextView) dialog.findViewById(R.id.about);
		mJTv.setText(getResources().getString(R.string.stringGioiThieu));
		mJTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Both about texts get the same size, spacing and left alignment through
		// JustifiedTextView.
		mJTv.setLineSpacing(15);
		mJTv.setAlignment(Paint.Align.LEFT);

		JustifiedTextView mJTv1 = (JustifiedTextView) dialog.findViewById(R.id.about3);
		mJTv1.setText(getResources().getString(R.string.about3));
		mJTv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mJTv1.setLineSpacing(15);
		mJTv1.setAlignment(Paint.Align.LEFT);

		ImageView imageClose = (ImageView) dialog.findViewById(R.id.imageClose);
		imageClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//add the values which need to be saved from the drawer to the bundle
		Bundle bundle = result.saveInstanceState(outState);
		//add the values which need to be saved from the accountHeader to the bundle
		super.onSaveInstanceState(headerResult.saveInstanceState(bundle));
	}

	@Override
	public void onBackPressed() {
		//handle the back press :D close the drawer first and if the drawer is closed close the activity
		if (result != null && result.isDrawerOpen()) {
			result.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * Displaying fragment view for selected nav drawer list item
	 */
	private void displayView(int position) {
		// Maps positions to fragments: 0 home, 1 store (OrderActivity used here as a Fragment), 2
		// library, 3 recycle bin. Any other position changes nothing.
		Fragment fragment = null;

		switch (position) {
		case 0:
			fragment = new LayoutFragment();
			break;
		case 1:
			fragment = new OrderActivity();

			break;
		case 2:
			fragment = new MyLibraryFragment();

			break;
		case 3:

			fragment = new RecycleBinFragment();

			break;

		default:
			break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Replaces the container content without adding to the back stack, so back does not
			// return to the previous fragment.
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back key event (repeat count 0) asks for confirmation before finishing the
		// activity. Returning true consumes the key, so the default back handling does not run for
		// that press.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// do something on back.
						
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set title
			alertDialogBuilder.setTitle("Thông báo");
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.custom_dialog, null);

			TextView txt_custom_dialog = (TextView) view.findViewById(R.id.txt_custom_dialog);

			txt_custom_dialog.setText("Thông báo");

			alertDialogBuilder.setCustomTitle(view);

			// set dialog message
			alertDialogBuilder.setMessage("Bạn có muốn thoát chương trình?").setCancelable(false)
					.setPositiveButton("có", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.this.finish();
							dialog.cancel();

						}
					}).setNegativeButton("không", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
	
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void registerReceiver(){
		// A single receiver serves all the actions. It compares the action against each name in
		// turn and adjusts the drawer or the toolbar icons.
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Xử lý cập nhật menu sau khi đăng nhập
				if (intent.getAction().equals("ACTION_REFRESH_UI_LOGIN")) {
					// After a login elsewhere, the email is reloaded for the userID now in the
					// preferences and the drawer is rebuilt with the logged-in items.
					User u = db.getUser(sp.getInt("userID", 0));
					email = u.getEmail();
					UIMenu();
				}
				// Logged out from the account screen: back to the logged-out drawer, as dangXuat does.
				if (intent.getAction().equals("ACTION_REFRESH_UI_MAIN")) {
					email = "Đăng nhập";
					UIMenu();
				}
				
				// Xử lý hiển thị xóa & tùy chọn
				if (intent.getAction().equals("ACTION_ICON_XOA_AN_PHAM")) {
					// Delete alone is shown for the library; the next action shows both delete and
					// restore for the recycle bin.
					imageDelAP.setVisibility(View.VISIBLE);
					imageRestore.setVisibility(View.GONE);
				}
				if (intent.getAction().equals("ACTION_ICON_RESTORE")) {
					imageDelAP.setVisibility(View.VISIBLE);
					imageRestore.setVisibility(View.VISIBLE);
				}
				if (intent.getAction().equals("ACTION_ICON_CHECK")) {
					// Hides all four action icons, clearing any selection-mode toolbar state.
					imageTuyChon.setVisibility(View.GONE);
					imageXoaCheckBox.setVisibility(View.GONE);
					imageDelAP.setVisibility(View.GONE);
					imageRestore.setVisibility(View.GONE);
				}
				if (intent.getAction().equals("ACTION_MY_LIBRARY")) {
					imageTuyChon.setVisibility(View.VISIBLE);

				}
				if (intent.getAction().equals("ACTION_IS_CHECK_REC")) {
					imageTuyChon.setVisibility(View.GONE);
				}
				if (intent.getAction().equals("ACTION_ICON_CHECK_RECY")) {
					// Shows only the delete-selection icon, the same state that tapping the
					// options icon produces.
					imageTuyChon.setVisibility(View.GONE);
					imageXoaCheckBox.setVisibility(View.VISIBLE);
					imageDelAP.setVisibility(View.GONE);
					imageRestore.setVisibility(View.GONE);
				}
			}
		};
		// One receiver registered for several actions
		registerReceiver(receiver, new IntentFilter("ACTION_REFRESH_UI_MAIN"));
		// Each action gets its own IntentFilter registration on the same receiver, and a single
		// unregisterReceiver in onDestroy removes all of them.
		registerReceiver(receiver, new IntentFilter("ACTION_REFRESH_UI_LOGIN"));
		registerReceiver(receiver, new IntentFilter("ACTION_ICON_XOA_AN_PHAM"));
		registerReceiver(receiver, new IntentFilter("ACTION_ICON_RESTORE"));
		registerReceiver(receiver, new IntentFilter("ACTION_ICON_CHECK"));
		registerReceiver(receiver, new IntentFilter("ACTION_ICON_CHECK_RECY"));
		registerReceiver(receiver, new IntentFilter("ACTION_MY_LIBRARY"));
		registerReceiver(receiver, new IntentFilter("ACTION_IS_CHECK_REC"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver is unregistered to match its registration in onCreate, and the timer is
		// cancelled so that its thread stops posting to the handler.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// the own-provider ads rotate no longer once the screen is gone
		if (timer != null)
			timer.cancel();
	}
	
	private void showThongBao(){
		// Shows the layout_thongbao view in a dialog whose OK button only closes it; it is used
		// when the forgot-password action is tapped while offline.
		View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		
		new AlertDialog.Builder(this)
			.setTitle("Thông báo")
        	.setView(view)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                }})
            .show();
	}
	
	private boolean checkInternetConnection() {
		// Uses the application context so the check does not depend on this activity's window.
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	
	/*
	 * Hàm đăng xuất khỏi chương trình @AlertDialog hỏi YES NO
	 */
	public void dangXuat() {
		
		// After confirmation, this logs out locally in the database and the preferences, tells
		// other screens to close or refresh, and rebuilds the drawer in its logged-out form.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Thông báo");
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_dialog, null);

		TextView txt_custom_dialog = (TextView) view.findViewById(R.id.txt_custom_dialog);

		// set custom title
		txt_custom_dialog.setText("Thông báo");

		alertDialogBuilder.setCustomTitle(view);

		// set dialog message
		alertDialogBuilder.setMessage("Bạn có muốn đăng xuất tài khoản?").setCancelable(false)
				.setPositiveButton("có", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// commit writes synchronously, so anything reading these preferences after
						// the broadcasts sees isLogin false and userID 0.
						db.setUserIsLogin(sp.getInt("userID", 0), 0);
						editor = sp.edit();
						editor.putBoolean("isLogin", false);
						editor.putInt("userID", 0);
						editor.commit();

						// One broadcast per screen name; screens that registered for these actions
						// can close themselves, and the last three ask for a Google sign-out and
						// UI refreshes.
						Intent intent = new Intent("finish.viewpager");
						sendBroadcast(intent);

						Intent intent1 = new Intent("finish.danhsachanpham");
						sendBroadcast(intent1);

						Intent intent2 = new Intent("finish.shop");
						sendBroadcast(intent2);

						Intent intent3 = new Intent("finish.order");
						sendBroadcast(intent3);

						Intent intent4 = new Intent("finish.recyclebin");
						sendBroadcast(intent4);
						
						Intent intent5 = new Intent("finish.search");
						sendBroadcast(intent5);
						
						Intent intent6 = new Intent("finish.notdownloaded");
						sendBroadcast(intent6);
						
						Intent intent7 = new Intent("finish.explore");
						sendBroadcast(intent7);
						
						Intent intent8 = new Intent("finish.chuyenmuc_noibat");
						sendBroadcast(intent8);
						
						Intent intent9 = new Intent("finish.tienich");
						sendBroadcast(intent9);
						
						//logout google plus
						Intent intent10 = new Intent("ACTION_SING_OUT_GOOGLE_PLUS");
						sendBroadcast(intent10);

						Intent intent11 = new Intent("ACTION_REFRESH_UI");
						sendBroadcast(intent11);

						Intent intent12 = new Intent("ACTION_REFRESH_LAYOUT_FRAGMENT");
						sendBroadcast(intent12);

						// Uses the same marker string as onCreate so that UIMenu picks the
						// logged-out branch.
						email = "Đăng nhập";
						UIMenu();

						dialog.cancel();
					}
					

				}).setNegativeButton("không", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		// show alert
		alertDialog.show();

	}

	/*
	 * Hàm thiết lập Drawer trái
	 */
	public void UIMenu() {
		// Builds a new header and drawer on every call, replacing result and headerResult. The
		// logged-out form offers home (5), about (0) and share (2); the logged-in form adds the
		// library, storage, explore, search, utilities and rate items.
		if (email.equals("Đăng nhập")) {

			// The only profile shows the marker text, and selecting it opens the login screen.
			IProfile profile = new ProfileDrawerItem().withName("").withEmail(email);
			// Create the AccountHeader
			headerResult = new AccountHeader().withActivity(this)
					.withHeaderBackground(R.drawable.ic_header)
					.addProfiles(profile)
					.withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {

						@Override
						public void onProfileChanged(View view, IProfile profile) {

							Intent intent = new Intent(MainActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}).build();

			// Create the drawer items and get the Result to have an instance of
			// the drawer
			result = new Drawer().withActivity(this).withToolbar(toolbar)
					.withAccountHeader(headerResult)
					.addDrawerItems(
							new PrimaryDrawerItem().withName("Trang chủ").withIcon(R.drawable.ic_home).withIdentifier(5).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_gioi_thieu).withIcon(R.drawable.ic_gioi_thieu).withIdentifier(0).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_chia_se).withIcon(R.drawable.ic_chia_se).withIdentifier(2).withCheckable(false))
					.withOnDrawerItemClickListener( new Drawer.OnDrawerItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id, IDrawerItem drawerItem) {
									if (drawerItem != null) {

										if (drawerItem.getIdentifier() == 0) {

											showGioiThieu();
										} else if (drawerItem.getIdentifier() == 5) {
											// Going home resets the view toggle to the home state
											// and hides the selection icons before showing
											// fragment 0.
											imageView.setImageResource(R.drawable.ic_view_medium);
											imageView.setVisibility(View.VISIBLE);

											imageTuyChon.setVisibility(View.GONE);
											imageDelAP.setVisibility(View.GONE);
											imageRestore.setVisibility(View.GONE);
											imageXoaCheckBox.setVisibility(View.GONE);
											
											isClick = false;
											displayView(0);
											toolbar_title.setText("Trang chủ");
											result.setSelectionByIdentifier(5, false);

										} else if (drawerItem.getIdentifier() == 2) {
											MyUtils.share(MainActivity.this);
										}

									}
								}
							}).build();
		} else {

			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
			String tempEmailDevice;
			if(telephonyManager.getDeviceId() != null){
				tempEmailDevice = "Guest"+telephonyManager.getDeviceId()+"@gmail.com";
			}else{
				String temp = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				tempEmailDevice = "Guest"+temp+"@gmail.com";
			}
			
			// A matching guest address is shown simply as "Guest", and headerResult then leaves
			// out the forgot-password entry.
			if(email.equals(tempEmailDevice)){
				email="Guest";
			}
			Log.e("email UI", email);
				
			headerResult = headerResult(email);
			
			// Create the drawer items and get the Result to have an instance of
			// the drawer
			result = new Drawer().withActivity(this).withToolbar(toolbar)
					.withAccountHeader(headerResult)
					.addDrawerItems(
							new PrimaryDrawerItem().withName("Trang chủ").withIcon(R.drawable.ic_home).withIdentifier(5).withCheckable(false),
							new PrimaryDrawerItem().setEnabledLine(true),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_thu_vien).withIcon(R.drawable.ic_thu_vien).withIdentifier(1).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_luu_tru).withIcon(R.drawable.ic_luu_tru).withIdentifier(4).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_kham_pha).withIcon(R.drawable.btn_kham_pha).withIdentifier(3).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_tim_kiem).withIcon(R.drawable.btn_tim).withIdentifier(7).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_tien_ich).withIcon(R.drawable.btn_tien_ich).withIdentifier(8).withCheckable(false),
							new PrimaryDrawerItem().setEnabledLine(true),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_gioi_thieu).withIcon(R.drawable.ic_gioi_thieu).withIdentifier(0).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_chia_se).withIcon(R.drawable.ic_chia_se).withIdentifier(2).withCheckable(false),
							new PrimaryDrawerItem().withName(R.string.drawer_item_compact_header_danh_gia).withIcon(R.drawable.ic_danh_gia).withIdentifier(6).withCheckable(false)
							)
					.withOnDrawerItemClickListener(
							new Drawer.OnDrawerItemClickListener() {
								@Override
								public void onItemClick( AdapterView<?> parent, View view,int position, long id, IDrawerItem drawerItem) {
									if (drawerItem != null) {
										if (drawerItem.getIdentifier() == 0) {

											showGioiThieu();

										} else if (drawerItem.getIdentifier() == 1) {
											// The library and storage views hide the home/store
											// toggle and set isViTriImageXoaAP so that the delete
											// icon sends the matching broadcast.
											imageView.setVisibility(View.GONE);

											imageTuyChon.setVisibility(View.GONE);
											imageXoaCheckBox.setVisibility(View.GONE);
											imageDelAP.setVisibility(View.GONE);
											imageRestore.setVisibility(View.GONE);
											
											isClick = false;
											isViTriImageXoaAP = true;
											displayView(2);
											toolbar_title.setText("Thư viện");
											result.setSelectionByIdentifier(1, false);

										} else if (drawerItem.getIdentifier() == 4) {
											imageView.setVisibility(View.GONE);

											imageTuyChon.setVisibility(View.GONE);
											imageXoaCheckBox.setVisibility(View.GONE);
											imageDelAP.setVisibility(View.GONE);
											imageRestore.setVisibility(View.GONE);
											
											isClick = false;
											isViTriImageXoaAP = false;
											displayView(3);
											toolbar_title.setText("Lưu trữ");
											result.setSelectionByIdentifier(4, false);

										} else if (drawerItem.getIdentifier() == 5) {
											imageView.setImageResource(R.drawable.ic_view_medium);
											imageView.setVisibility(View.VISIBLE);

											imageTuyChon.setVisibility(View.GONE);
											imageDelAP.setVisibility(View.GONE);
											imageRestore.setVisibility(View.GONE);
											imageXoaCheckBox.setVisibility(View.GONE);
											
											isClick = false;
											displayView(0);
											toolbar_title.setText("Trang chủ");
											result.setSelectionByIdentifier(5, false);

										} else if (drawerItem.getIdentifier() == 2) {
											MyUtils.share(MainActivity.this);
										} else if (drawerItem.getIdentifier() == 3) {
											// Explore, search and utilities open as separate
											// activities; this screen's fragment and toolbar stay
											// as they are.
											startActivity(new Intent(MainActivity.this, ExploreActivity.class));
										} else if (drawerItem.getIdentifier() == 7) {
											startActivity(new Intent(MainActivity.this, SearchInShopActivity.class));
										} else if (drawerItem.getIdentifier() == 8) {
											startActivity(new Intent(MainActivity.this, TienIchActivity.class));
										}else if (drawerItem.getIdentifier() == 6) {
											
											// The rate item opens the same Play Store link used
											// for updates.
											openUrl(MainActivity.this, updateUrl);
										}

									}
								}
							}).build();
		}
	}
	
	private void hideLinearQuangCao() {
		// The container is looked up here because linear is only assigned by the ad setup paths.
		linear = (RelativeLayout)findViewById(R.id.linearAdmod);
		linear.setVisibility(View.GONE);
	}

	
	private void setupAdmod(String banner_ad_unit_id) {
		linear = (RelativeLayout)findViewById(R.id.linearAdmod);
		
		
		mAdView = new AdView(context);
		mAdView.setAdUnitId(banner_ad_unit_id);
		
		// The typeScreen preference picks the ad size: values above 2 use a fixed BANNER, all
		// others, including the default 0, use SMART_BANNER.
		if(sp.getInt("typeScreen", 0) > 2){
			mAdView.setAdSize(AdSize.BANNER);
		}else{
			mAdView.setAdSize(AdSize.SMART_BANNER);
		}
		
	    linear.addView(mAdView);
	    
	    // The ANDROID_ID passed through MyUtils.md5_Admod and upper-cased is registered as a test
	    // device, together with the emulator, for this request.
	    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId = MyUtils.md5_Admod(android_id).toUpperCase();
		
	    AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    .addTestDevice(deviceId)
		    .build();
	    
	    mAdView.loadAd(adRequest);
	    // The ad container is made visible only once a banner has actually loaded.
	    mAdView.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdLoaded() {
	    	    linear.setVisibility(View.VISIBLE);
	    	    super.onAdLoaded();
	    	}
	    });
	    
	}
	
	private void setupAdmodFullBanner(String banner_ad_unit_id) {
		
		 
		// Creates the interstitial and loads the first ad at once; showing it is left to other
		// code.
		mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId(banner_ad_unit_id);
	    
	    requestNewInterstitial();

	}
	
	/**
	 * Public and static so it can be called without this activity instance to load a fresh
	 * interstitial; it does nothing until setupAdmodFullBanner has created one.
	 */
	public static void requestNewInterstitial() {
		if(mInterstitialAd != null){
			String deviceId = MyUtils.md5_Admod(android_id).toUpperCase();
			
			AdRequest adRequest = new AdRequest.Builder()
			    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			    .addTestDevice(deviceId)
			    .build();
		    
		    mInterstitialAd.loadAd(adRequest);

		}
	    
	}
	
	
	private void setupFensatec(ArrayList<AdsModel> list) {
		// Replaces the Ads field with the filtered list and resets the index that the handler
		// advances on each tick.
		itemNumber = -1;
		Ads = list;

		linear = (RelativeLayout)findViewById(R.id.linearAdmod);
		// The strip stays hidden until the first timer tick finds a connection and shows it.
		linear.setVisibility(View.GONE);
		
		image = new SmartImageView(this);
		imageXoa = new SmartImageView(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        (int) getResources().getDimension(R.dimen.ad_height));
		    // The ad image is centred, with a fixed height from R.dimen.ad_height; getDimension
		    // returns pixels, which are truncated to int.
		    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		    
		RelativeLayout.LayoutParams params1;
		    
		// The close icon is pinned to the top: at its natural size when typeScreen is above 2,
		// otherwise with the ad_height1 dimension as its height.
		if(sp.getInt("typeScreen", 0) > 2){
			params1 = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}else{
			params1 = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.WRAP_CONTENT,
			        (int) getResources().getDimension(R.dimen.ad_height1));
			params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		
		// The close icon's left padding grows with typeScreen: 200 px for 3, 120 px for 2 and 60
		// px for anything else, including a missing value, which defaults to 1 here.
		if(sp.getInt("typeScreen", 1) == 3){
			imageXoa.setPadding(200, 0, 0, 0);
		}else if(sp.getInt("typeScreen", 1) == 2){
			imageXoa.setPadding(120, 0, 0, 0);
		}else{
			imageXoa.setPadding(60, 0, 0, 0);
		}

		image.setLayoutParams(params);
		imageXoa.setLayoutParams(params1);
		
		imageXoa.setImageResource(R.drawable.ic_close);
		
		linear.addView(image);
	    linear.addView(imageXoa);
	    
	    timer = new Timer();
        // The first rotation happens after 2000 ms and then every 7000 ms; each tick is handed to
        // the handler.
        timer.schedule(new ScheduledTaskWithHandeler(), 2000, 7000); 
        
        
        
        imageXoa.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing hides the strip and cancels the timer, so rotation stops until the
				// activity is created again.
				linear.setVisibility(View.GONE);
		    	timer.cancel();
			}
		});
        
        

	}

	/**
	 * Runs on the Timer's own thread, so it only posts an empty message; all view work happens in
	 * the handler on the main thread.
	 */
	class ScheduledTaskWithHandeler extends TimerTask
    {

        @Override
        public void run()
        {
            handler.sendEmptyMessage(0);
        }

    }
	
	private AccountHeader.Result headerResult(String email) {
		// Builds the account header and also stores it in the headerResult field, which its
		// listeners read. Guest accounts get a logout entry (id 0); named accounts also get
		// forgot-password (id 1).
		if (email.equals("Guest")) {
			headerResult = new AccountHeader().withActivity(this)
					.withHeaderBackground(R.drawable.ic_header)
					.addProfiles(
							new ProfileDrawerItem().withName("").withEmail(email),
							new ProfileSettingDrawerItem().withName("Đăng xuất").withIcon(getResources().getDrawable(R.drawable.ic_dang_xuat)).withIdentifier(0))
					.withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {

						@Override
						public void onProfileChanged(View view, IProfile profile) {
							// Selecting the logout entry runs the dangXuat confirmation flow.
							if (profile instanceof IDrawerItem	&& ((IDrawerItem) profile).getIdentifier() == 0) {

									Log.e("headerResult.getProfiles()", "" + headerResult.getProfiles().get(1).getName());

									if (headerResult.getProfiles() != null) {
										dangXuat();
									}
							}
						}
					}).build();
		} else {
			headerResult = new AccountHeader().withActivity(this)
					.withHeaderBackground(R.drawable.ic_header)
					.addProfiles(
							new ProfileDrawerItem().withName("").withEmail(email),
							new ProfileSettingDrawerItem().withName("Đăng xuất").withIcon(getResources().getDrawable(R.drawable.ic_dang_xuat)).withIdentifier(0),
							new ProfileSettingDrawerItem().withName("Quên mật khẩu").withIcon(getResources().getDrawable(R.drawable.ic_quen_mat_khau)).withIdentifier(1)
					)
					.withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {

						@Override
						public void onProfileChanged( View view, IProfile profile) {
							
							if (profile instanceof IDrawerItem&& ((IDrawerItem) profile).getIdentifier() == 0) {

								Log.e("headerResult.getProfiles()", "" + headerResult.getProfiles().get(1).getName());

								if (headerResult.getProfiles() != null) {
									dangXuat();
								}
							} else if (profile instanceof IDrawerItem && ((IDrawerItem) profile).getIdentifier() == 1) {

								Log.e("headerResult.getProfiles()", "" + headerResult.getProfiles().get(2).getName());

								if (headerResult.getProfiles() != null) {
									// Forgot-password needs a connection. With one, it opens
									// RequestPasswordActivity with the current email as the
									// "email" extra; without one, it shows the notice dialog.
									if (checkInternetConnection()) {
										Intent intent = new Intent(MainActivity.this, RequestPasswordActivity.class);
										intent.putExtra("email", email);
										startActivity(intent);
									} else {
										showThongBao();
									}

								}
							}
						}
					}).build();
		}
		
		return headerResult;
	}

}
