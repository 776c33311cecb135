/*
 * A startup screen that prepares the device and user state and then hands control to MainActivity.
 * onCreate builds guest credentials from the device ID or ANDROID_ID, restores the login flag from
 * the database or preferences, and creates a per-user image cache folder. It also stores a
 * screen-size class in the "MyFileRef" preferences, then starts LoadingQuangCaoTask, which fetches
 * ads and the edition flag, opens MainActivity and finishes. Tao_Login_Account_DeviceTask picks
 * dangKy or dangNhap. A remote login saves the user and runs DongBoTask, which syncs the library
 * and downloads cover images into cacheDir through insertBitmap. The tasks share the activity
 * fields sp, editor, userID and arrayAnPham.
 */
package fensatec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fensatec.android.ads.AdsProviderModel;
import fensatec.android.ads.ReturnResult;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.objects.User;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.webservice.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import sapbao.android.forbes.R;

public class LoadingActivity extends Activity {

	public static final String LOGIN_BY_FACEBOOK = "LOGIN_BY_FACEBOOK";
	public static final String LOGIN_BY_GOOGLE = "LOGIN_BY_GOOGLE";
	/**
	 * Set to the Database singleton in onCreate; every nested task reads it, so onCreate must run
	 * before any of them.
	 */
	public static Database db;
	private ImageView image, imageQuangCao;
	private boolean isLogin = false;
	TelephonyManager telephonyManager;
	/**
	 * Guest credentials built in onCreate; they are the Email and Password sent to every SOAP call
	 * and used for the local user lookup in dangNhap.
	 */
	String emailAccountDevice;
	String passwordAccountDevice;
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String URL = Cache.URL;
	private static final String METHOD_NAME = "KiemTraDangNhap";
	private static final String SOAP_ACTION = "http://tempuri.org/KiemTraDangNhap";
	/**
	 * Written by the login SOAP call on a background thread and read in its onPostExecute; it
	 * stays 0 when the call fails or the reply does not parse, which sends that flow to the
	 * failure toast.
	 */
	int userID;
	private SharedPreferences sp ;
	private SharedPreferences.Editor editor;
	private WebServices services, getWebServices;
	private ArrayList<AnPhamSapBao> arrayAnPham;
	ArrayList<AnPhamSapBao> arrayAnPhamKyKHac;
	/**
	 * Ends as <external Pictures dir>/<saved userID>/Images_AnPham after onCreate; insertBitmap
	 * writes covers only inside it.
	 */
	private File cacheDir;
	private static final String METHOD_NAME_DK = "DangKy_A";
	private static final String SOAP_ACTION_DK = "http://tempuri.org/DangKy_A";
	/**
	 * Sent by the registration and name-check calls; the login call sends WebServices.systemID
	 * instead.
	 */
	int SystemID = 1;
	private int widthImage, heightImage, orientation, widthScreen, heightScreen, densityDPI;
	private float density;

	private boolean bound;

	/**
	 * User id found in the local database by dangNhap; 0 means no matching local row, which
	 * selects the server login path.
	 */
	private int userId=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_startup_screen);

		image = (ImageView) findViewById(R.id.imageViewStartupScreen);
		imageQuangCao = (ImageView) findViewById(R.id.imageQuangCao);
		imageQuangCao.setVisibility(View.GONE);
		getWebServices = new WebServices(this);
		db = Database.getInstance(this);
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

		services = new WebServices(this);
		arrayAnPham = new ArrayList<AnPhamSapBao>();
		arrayAnPhamKyKHac = new ArrayList<AnPhamSapBao>();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/** telephony manager */
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, so ANDROID_ID is the fallback. Both paths use the same
		// pattern: an ID of 123 gives password "123" and email "Guest123" at a fixed mail domain.
		if (telephonyManager.getDeviceId() != null) {
			passwordAccountDevice = telephonyManager.getDeviceId();
			emailAccountDevice = "Guest" + telephonyManager.getDeviceId() + "@gmail.com";

		} else {
			passwordAccountDevice = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			emailAccountDevice = "Guest" + passwordAccountDevice + "@gmail.com";
		}
		// A stored user found with argument 1 wins: its id, the login flag and a key from
		// Cache.setUserKey of its email are written to preferences. Otherwise the last saved
		// isLogin flag is kept.
		User user = db.getUserLogined(1);
		if (user != null) {
			editor = sp.edit();
			editor.putInt("userID", user.getUserID());
			editor.putBoolean("isLogin", true);
			editor.putString("userKey", Cache.setUserKey(user.getEmail()));
			editor.commit();
			isLogin = true;
		} else {
			isLogin = sp.getBoolean("isLogin", false);
		}
		// Reads the userID that the branch above may have just saved, so each user gets a separate
		// folder; it is folder "0" when none is saved.
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// mkdirs also creates missing parents, so both levels exist before any download.
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The rotation reported by the display is replaced by the value Cache.changeOrientation
		// derives from width and height. Later checks compare that value with the Surface.ROTATION
		// constants.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		density = getResources().getDisplayMetrics().density;
		densityDPI = getResources().getDisplayMetrics().densityDpi;
		
		/**
		 * Kiem tra xem danh may tinh bang hay dien thoai
		 */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int dens = dm.densityDpi;
		// Diagonal estimate in inches, using the density bucket as dots per inch. Example:
		// 1080x1920 at 480 gives 2.25 and 4.0, sqrt(5.0625 + 16) ≈ 4.59, so typeScreen becomes 0.
		double wi = (double) width / (double) dens;
		double hi = (double) height / (double) dens;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y);
		
		Log.e("screenInches", "" + screenInches);
		editor = sp.edit();
		editor.putFloat("typeScreen1", (float)screenInches);
		editor.putInt("heightScreen", height);
		editor.commit();
		
		// Size classes: up to 5 inches gives 0, over 5 up to 7 gives 1, over 7 gives 2. The raw
		// diagonal and height are also saved as typeScreen1 and heightScreen.
		if (screenInches <= 5) {
			editor = sp.edit();
			editor.putInt("typeScreen", 0);
			editor.commit();
		} else if (screenInches > 5 && screenInches <= 7) {
			editor = sp.edit();
			editor.putInt("typeScreen", 1);
			editor.commit();
		} else if (screenInches > 7) {
			editor = sp.edit();
			editor.putInt("typeScreen", 2);
			editor.commit();
		}
		/**
		 * Kiem tra may tablet co phải hàng china hay không
		 */
		Cache.isChina = false;
		// isChina becomes true only on an exact match of width, height and a density of 0.75. The
		// expected width and height swap with the orientation.
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			if (widthScreen == 480 && heightScreen == 764 && density == 0.75)
				Cache.isChina = true;
		} else {
			if (widthScreen == 800 && heightScreen == 444 && density == 0.75)
				Cache.isChina = true;
		}

		// In either orientation, a match forces typeScreen to 1, overriding the class computed
		// from the diagonal.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			if (Cache.isChina) {
				editor = sp.edit();
				editor.putInt("typeScreen", 1);
				editor.commit();
			}
		} else {
			if (Cache.isChina) {
				editor = sp.edit();
				editor.putInt("typeScreen", 1);
				editor.commit();
			}
		}

		// check g quang cao
		new LoadingQuangCaoTask().execute();
	}

	/**
	 * The first decode reads only the bounds, so the natural size is known without allocating
	 * pixels. The target width is two thirds of the screen width in rotations 0 and 180, else of
	 * the screen height, and the height keeps the aspect ratio. Example: a 1200x600 image on a
	 * 720-wide screen gives 480x240. The full-size bitmap is applied, centred, only when the image
	 * is wider than that target; the layout params do the scaling.
	 */
	private void setupImageLoading() {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.x_startscreen_white,
				o);
		final int originalWidth = o.outWidth;
		final int originalHeight = o.outHeight;
		final float ratio = (float) originalWidth / originalHeight;
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			widthImage = 2 * widthScreen / 3;
			heightImage = (int) (widthImage / ratio);
		} else {
			widthImage = 2 * heightScreen / 3;
			heightImage = (int) (widthImage / ratio);
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;
		o2.inSampleSize = 1;
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.x_startscreen_white,
				o2);
		Log.e("TAG", b.getWidth() + "x" + b.getHeight());
		// set bitmap as imageview bitmap source

		if (originalWidth > widthImage) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthImage, heightImage);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			image.setLayoutParams(params);
			image.setImageBitmap(b);
		}

	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}

	/**
	 * Same sync as DongBoTask, but it runs on the calling thread. It syncs with -1 for the saved
	 * user, reloads that user's non-removed items of type 102 newest first, and downloads their
	 * covers when there are any.
	 */
	public void dongbo() {
		/**
		 * Kiem tra ket noi
		 */
		if (checkInternetConnection()) {
			getWebServices.dongBo_myLibrary(-1, sp.getInt("userID", 0));
			// The query is built by concatenation, but the only value inserted is an int from
			// preferences.
			String sql = "select distinct *  from anpham  where isremove=0  and userid=" + sp.getInt("userID", 0)
					+ " and maloaianpham=102 order by ngayphathanh desc";
			arrayAnPham = db.getAllAnPham_Follow(sql);

			if (arrayAnPham.size() > 0) {
				// chay thread load anh
				task = new DownloadImageTask();
				task.execute(arrayAnPham);

			}
		}
	}

	/**
	 * Holds the latest download task; each sync replaces it with a new one.
	 */
	DownloadImageTask task;

	/**
	 * Online, it fetches the ads list and writes the model to file, passing null when the result
	 * holds no data. Nothing is written when the result itself is null. It then stores the edition
	 * flag, opens MainActivity, finishes, and starts the two background services. Offline, it only
	 * opens MainActivity. An exception before startActivity is only printed, so no MainActivity is
	 * opened in that case.
	 */
	private class LoadingQuangCaoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (checkInternetConnection()) {
					WebServices services = new WebServices(getApplicationContext());
					ReturnResult rs = services.GetAdsList();
					if(rs != null){
						AdsProviderModel data = (AdsProviderModel)rs.getData();
						if(data != null){
							MyUtils.writeAdsProviderModelToFile(data, getApplicationContext());
						}else{
							MyUtils.writeAdsProviderModelToFile(null, getApplicationContext());
						}
					}				
					
					WebServices servicesCheck = new WebServices(getApplicationContext());
					boolean check = servicesCheck.getAppEdition();
					editor = sp.edit();
					if (check) {
						// Both branches store the same value, so isCheckAnPham always mirrors
						// getAppEdition.
						editor.putBoolean("isCheckAnPham", check);
						editor.commit();
					} else {
						editor.putBoolean("isCheckAnPham", check);
						editor.commit();
					}
					
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					
					// Kept in a field so onPostExecute can stop this service later. It stays null
					// on the offline path.
					intentService=new Intent(getApplicationContext(), CheckAnPhamMoiService.class);
					startService(intentService);
					startService(new Intent(getApplicationContext(), fensatec.android.notifications.services.NotifyService.class));
				} else {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					startActivity(intent);
					finish();	
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Connectivity is checked again here, so the service is stopped only if the device is
			// still online when the task ends and the online path above started it.
			if (checkInternetConnection() && intentService != null) {			
		    	stopService(intentService);
			}			
		}
		
	}
	Intent intentService;
	/**
	 * Cover files are named by getTenHinh inside cacheDir. An existing file counts as a cache hit,
	 * and nothing is fetched when offline. Backslashes in the URL become slashes, so a path such
	 * as a\b.jpg is requested as a/b.jpg.
	 */
	private void insertBitmap(AnPhamSapBao ap) {
		String urlStr = ap.getHinhDaiDien();
		File f = new File(cacheDir, ap.getTenHinh());
		try {
			// Rejects names that resolve outside cacheDir, for example ones made of ../ parts,
			// before any network or file work.
			if (!isInsideCacheDir(f)) {
				return;
			}
			if (!f.exists()) {
				if (checkInternetConnection()) {
					URL url = new URL(urlStr.replace("\\", "/"));
					HttpGet httpRequest = null;
					try {
						// On a bad URI the request stays null, and the execute call below throws
						// into the outer catch.
						httpRequest = new HttpGet(url.toURI());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					// An error answer is not a cover: nothing is written.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						return;
					HttpEntity entity = response.getEntity();
					// The entity is buffered fully in memory before it is copied to the file.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream is = bufHttpEntity.getContent();
					OutputStream os = new FileOutputStream(f);
					Utils.copyStream(is, os);
					os.close();
					is.close();
				}
			}
		} catch (Exception ex) {
			// Every failure for one item is only printed, so DownloadImageTask goes on with the
			// next item.
			ex.printStackTrace();
		}

	}

	/**
	 * The trailing separator stops a sibling with the same prefix from passing. A file in
	 * Images_AnPham2 does not match the base Images_AnPham/.
	 */
	private boolean isInsideCacheDir(File f) throws IOException {
		String base = cacheDir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	
	AnPhamSapBao apServices;
	/**
	 * Compares the newest type-102 issue from the server with the one cached in the file
	 * "CACHE_AN_PHAM". isLuu is true only when both exist and have equal names, and it is passed
	 * to MainActivity as an extra. Offline it is false. The activity finishes on the UI thread in
	 * onPostExecute.
	 */
	private class LoadingAnPhamTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			boolean isLuu = false;
			try {
				if (MyUtils.checkInternetConnection(LoadingActivity.this)) {
					AnPhamSapBao apServices = services.layKyMoiNhat(102, sp.getInt("userID", 0));
					// A file holding another type throws ClassCastException into the catch, and
					// then no MainActivity is opened.
					AnPhamSapBao apFile=(AnPhamSapBao) MyUtils.loadListFromFile(LoadingActivity.this, "CACHE_AN_PHAM");
					if(apServices!=null && apFile!=null){
						if(apServices.getTenAnPham().equals(apFile.getTenAnPham())){
							isLuu=true;
						}else{
							isLuu=false;
						}
					}
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("isLuu", isLuu);
					startActivity(intent);
				}else{
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					intent.putExtra("isLuu", isLuu);
					startActivity(intent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This only asks the runtime to collect; it does not force a collection.
		System.gc();
	}

	/**
	 * Local login runs first. userId is set only when the user exists and neither credential is
	 * empty. With a positive id, the preferences and database flags are set, device info is sent
	 * when online, and MainActivity opens. Otherwise it tries the server login when online;
	 * offline it does nothing.
	 */
	private void dangNhap() {
		boolean b = db.userIsExists(emailAccountDevice, passwordAccountDevice);
		if (b && !emailAccountDevice.equals("") && !passwordAccountDevice.equals("")) {
			userId = db.getUserId(emailAccountDevice,
					passwordAccountDevice);
		}
		if (userId > 0) {
			editor = sp.edit();
			editor.putBoolean("isLogin", true);
			editor.putInt("userID", userId);
			editor.putString("userKey",
					Cache.setUserKey(emailAccountDevice));
			editor.commit();
			db.setUserIsLogin(sp.getInt("userID", 0),
					1);
			// The all-users call runs before the per-user call, so the later write for the current
			// user is the one that stays.
			db.setAllUserIsEndLogin(0);
			db.setUserIsEndLogin(sp.getInt("userID", 0),
					1);
			
			if(checkInternetConnection()){
				ThongTinThietBi thongTinThietBi = new ThongTinThietBi();
				thongTinThietBi.setUserId(userId);
				thongTinThietBi.setModel(android.os.Build.MODEL);
				thongTinThietBi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
				thongTinThietBi.setManufacture(android.os.Build.MANUFACTURER);
				services.sendInformationDevice(thongTinThietBi);
			}

			finish();
			Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
			startActivity(intent);
		} else {
			if (checkInternetConnection()) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// The reply is parsed as an int. Any failure, or a non-numeric reply, is
						// printed and leaves userID unchanged.
						SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
						request.addProperty("Email", emailAccountDevice);
						request.addProperty("Password", passwordAccountDevice);
						request.addProperty("SystemID", WebServices.systemID);
						request.addProperty("SPassword", WebServices.sPassword);
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						HttpTransportSE se = new HttpTransportSE(URL, WebServices.TIMEOUT);
						try {
							se.call(SOAP_ACTION, envelope);
							Object response = envelope.getResponse();
							
							userID = Integer.parseInt(response.toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						try {
							// A positive id means the server accepted the credentials.
							if(userID > 0){
							Toast.makeText(getBaseContext(),"Đăng nhập thành công!", Toast.LENGTH_LONG).show();
							// Preference and database writes run in this nested task's background
							// step. The sync task and MainActivity start only in its
							// onPostExecute, after those writes are done.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {

									// dang nhap
									SendToServer sendToServer = new SendToServer();
									sendToServer.execute(userID);
									editor = sp.edit();
									editor.putBoolean("isLogin", true);
									editor.putInt("userID", userID);
									editor.putString("userKey", Cache.setUserKey(emailAccountDevice));
									editor.commit();

									User user = new User();
									user.setUserID(userID);
									user.setEmail(emailAccountDevice);
									user.setPassword(passwordAccountDevice);
									user.setIsLogin(1);
									user.setIsEndLogin(1);
									// b comes from the local lookup above. With no local row the
									// user is inserted. If a row exists but userId stayed 0, that
									// row is updated with the new id; otherwise only its login
									// flag is set.
									if (!b) {
										db.insertUser(user);
									} else {
										if (userId == 0) {
											db.updateUserIdEqualZero(user);
										} else {
											db.setUserIsLogin(sp.getInt("userID", 0), 1);
										}
									}
									db.setAllUserIsEndLogin(0);
									db.setUserIsEndLogin(sp.getInt("userID", 0), 1);
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);
									// The sync keeps running after finish, using the activity
									// fields and the saved userID.
									new DongBoTask().execute();
									Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
									startActivity(intent);
									finish();

								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
								}
							}.execute();

							}else {
								Toast.makeText(getBaseContext(),"Tên đăng nhập hoặc mật khẩu không đúng!", Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}.execute();
				
			}
			
		}
	}
	
		/**
		 * Registers the guest credentials with fixed FullName and Phone values, RegisterOS 3 and
		 * the local IP. kq becomes true only when the reply text is exactly "true"; any exception
		 * leaves it false.
		 */
		private void dangKy() {
			new AsyncTask<Void, Void, Boolean>() {
				boolean kq = false;

				@Override
				protected Boolean doInBackground(Void... params) {
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_DK);
					request.addProperty("Email", emailAccountDevice);
					request.addProperty("Password", passwordAccountDevice);
					request.addProperty("FullName", "Account");
					request.addProperty("Phone", "01200000000");
					request.addProperty("SystemID", SystemID);
					request.addProperty("SPassword", WebServices.sPassword);
					request.addProperty("RegisterOS", 3); // HDH Android
					request.addProperty("RegisterIP", Cache.getLocalIpAddress());
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE se = new HttpTransportSE(URL, WebServices.TIMEOUT);
					try {
						se.call(SOAP_ACTION_DK, envelope);
						Object response = envelope.getResponse();
						if (response.toString().equals("true"))
							kq = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return kq;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (kq) {
						// After registration, login goes through dangNhap, which uses the server
						// login when no local row matches.
						dangNhap();
					} else {
						Toast.makeText(getBaseContext(),"\u0110a\u0303 co\u0301 l\u00f4\u0303i trong qua\u0301 tri\u0300nh \u0111\u0103ng ky\u0301.\n Xin th\u01b0\u0309 la\u0323i !", Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}


		/**
		 * Sends model, OS release and manufacturer for the id in params[0], which must be
		 * supplied. Offline it sends nothing.
		 */
		private class SendToServer extends AsyncTask<Integer, Void, Void> {

			@Override
			protected Void doInBackground(Integer... params) {
				int userID = params[0];
				if (MyUtils.checkInternetConnection(LoadingActivity.this)) {
					ThongTinThietBi thongTinThietBi = new ThongTinThietBi();
					thongTinThietBi.setUserId(userID);
					thongTinThietBi.setModel(android.os.Build.MODEL);
					thongTinThietBi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
					thongTinThietBi.setManufacture(android.os.Build.MANUFACTURER);
					services.sendInformationDevice(thongTinThietBi);
				}
				return null;
			}

		}

	/**
	 * Sync and the database query run in the background, and the cover downloads start from
	 * onPostExecute. Offline, arrayAnPham keeps its previous contents, which are empty after
	 * onCreate, so no download starts.
	 */
	private class DongBoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (checkInternetConnection()) {
				services.dongBo_myLibrary(-1, sp.getInt("userID", 0));
				String sql = "select distinct *  from anpham  where isremove=0  and userid="
						+ sp.getInt("userID", 0)
						+ " and maloaianpham=102 order by ngayphathanh desc";
				arrayAnPham = db.getAllAnPham_Follow(sql);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (arrayAnPham.size() > 0) {
				// chay thread load anh
				task = new DownloadImageTask();
				task.execute(arrayAnPham);
			}
		}

	}

	/**
	 * Items are handled one after another on a single task; each insertBitmap call catches its own
	 * errors.
	 */
	private class DownloadImageTask extends AsyncTask<ArrayList<AnPhamSapBao>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<AnPhamSapBao>... params) {
			for (AnPhamSapBao ap : params[0]) {
				insertBitmap(ap);
			}
			return null;
		}

	}

	/**
	 * Asks the server whether the guest email is known. A reply of "true" returns false and leads
	 * to dangNhap; any other reply returns true and leads to dangKy. An exception leaves false, so
	 * a failed check also goes to dangNhap.
	 */
	public class Tao_Login_Account_DeviceTask extends
	AsyncTask<Void, Void, Boolean> {
		Boolean checkEmailDevice = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			// These locals shadow the class constants; only the method and action differ from the
			// login call.
			String NAMESPACE = "http://tempuri.org/";
			String URL = Cache.URL;
			String SOAP_ACTION = "http://tempuri.org/KiemTraTenDangNhap";
			String METHOD_NAME = "KiemTraTenDangNhap";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("Email", emailAccountDevice);
			request.addProperty("SystemID", SystemID);
			request.addProperty("SPassword", WebServices.sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE httpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);
			try {
				httpTransport.call(SOAP_ACTION, envelope);
				Object response = envelope.getResponse();
				if (response.toString().equals("true")) {
					checkEmailDevice = false;
				} else {
					checkEmailDevice = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return checkEmailDevice;
		}

		@Override
		protected void onPostExecute(Boolean needRegister) {
			super.onPostExecute(needRegister);
			if (needRegister) {
				Log.e("đăng ký", "đăng ký");
				dangKy();
			} else {
				Log.e("đăng nhập", "đăng nhập");
				dangNhap();
			}
		}

	}

}
