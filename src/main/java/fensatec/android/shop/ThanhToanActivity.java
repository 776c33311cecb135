/*
 * Takes the price and issue details from the start intent, lets the user check a coupon, and takes
 * payment by one of three routes. The NganLuong route applies the coupon to priceOnline, creates
 * an order on a background thread and opens the checkout, whose answer arrives in
 * onActivityResult. The PayPal route runs PayPalTask to create an order and fetch a token for a
 * web page; a later "finish.thanhtoan" broadcast makes proccessResultPayPalWebView ask the server
 * whether it was paid. The SMS route gets a code and number from createSMSOrder and sends the
 * text, with sendreceiver handling the outcome. All routes share orderID and read the stored
 * userID, and on success send the same broadcasts and open NotDownloadedActivity.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peacesoft.nganluong.NganLuong;
import com.peacesoft.nganluong.NganLuongItem;
import com.peacesoft.nganluong.NganLuongPayment;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Coupon;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import sapbao.android.forbes.R;

/**
 * The only state carried between the steps of a payment is held in the fields below, so a route
 * started by one button can be finished by a receiver or onActivityResult later.
 */
public class ThanhToanActivity extends Activity {
	private String tenLoaiAnPham;
	private Database db;
	private WebServices services;
	private WebView _webView;
	private RelativeLayout relativePayPal,relativeSMS;
	private ImageView btnBack;
	private LinearLayout linearSMS;
	private Button btnNganLuong,btnTheCao,btnSMS,btnPayPal,btnXacNhan;
	private EditText textPhieuGiamGia;
	private SharedPreferences sp;
	public static final int METHOD_PICKUP = 0;
	public static final int METHOD_DELIVERY = 1;
    private int currentCount = 1;
    private int currentMethod = METHOD_PICKUP;
    private AnPhamSapBao anpham = null;
    /**
     * Base online price: the intent value, reduced in onCreate for multi-issue purchases; coupon
     * discounts are always worked out from it, never from priceOnline.
     */
    private int priceOnlineRoot = 0;
    /**
     * Amount sent to NganLuong; rewritten from priceOnlineRoot each time the NganLuong button goes
     * on with a valid or empty coupon.
     */
    private int priceOnline = 0;
    private int priceSMS = 0;
    private boolean saleSMS = true;
    private boolean isOne = true;
    /**
     * Stays -1 until a background order call sets it; proccessResultPayPalWebView does nothing
     * while it is -1.
     */
    private int orderID = -1;
    private int maAnPham,maLoaiAnPham;
    private int giamGia,soKy;
    /**
     * Holds the last PayPalTask so a tap during a running task does not start a second one.
     */
    private PayPalTask task = null;
    public static String _deviceReferenceToken;
    public static String resultExtra;
    public static String resultInfo;
    public static String resultTitle;

	private static final String appID = "YOUR_PAYPAL_APP_ID";
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	private static final int request = 2;

	private static final String SOAP_ACTION = "http://tempuri.org/CreateSMSOrder";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_NAME = "CreateSMSOrder";
	private PropertyInfo para;
	private static final String URL = Cache.URL;
	private static final String SOAP_ACTION2 = "http://tempuri.org/convertVND2USD";
	private static final String METHOD_NAME2 = "convertVND2USD";
	private static final String SMS_SENT = "SMS_SENT";  
	private static final String SMS_DELIVERED = "SMS_DELIVERED";

	private BroadcastReceiver sendreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent sentIntent) {
			// Runs when the SMS_SENT pending intent from sendSms fires; getResultCode carries the
			// send outcome.
			String s = "";
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				s += "G\u01a1\u0309i tin nh\u0103\u0301n tha\u0300nh c\u00f4ng!";


				// Same success sequence as onActivityResult and proccessResultPayPalWebView: four
				// broadcasts, the first carrying orderID, then the downloads screen and finish.
				Intent intent = new Intent("update.list");
				intent.putExtra("orderID", orderID);
				sendBroadcast(intent);
				
				Intent intent2 = new Intent("finish.order");
				sendBroadcast(intent2);
				
				Intent intent3 = new Intent("finish.preview");
				sendBroadcast(intent3);

				Intent intent4 = new Intent("finish.chuyenmuc_noibat");
				sendBroadcast(intent4);

				Intent myIntent = new Intent(ThanhToanActivity.this,NotDownloadedActivity.class);
				myIntent.putExtra("MAANPHAM", maAnPham);
				myIntent.putExtra("maLoaiAnPham", maLoaiAnPham);
				myIntent.putExtra("tenLoaiAnPham", tenLoaiAnPham);
				startActivity(myIntent);
				finish();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				s += "send failed, generic failure";
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				s += "send failed, no service";
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				s += "send failed, null pdu";
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				s += "send failed, radio is off";
				break;
			}
			// Shown for every result code; for a code not listed, s stays empty and the toast is
			// blank.
			Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT)
			.show();
		}
	};

	private BroadcastReceiver deliveredreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires from the SMS_DELIVERED pending intent, only reporting delivery; it starts no
			// further step.
			String s = "Delivery information: ";
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				s += "delivered";
				break;
			case Activity.RESULT_CANCELED:
				s += "not delivered";
				break;
			}
			Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT)
			.show();
		}
	};

	/**
	 * Written by PayPalTask on its background thread and read in its onPostExecute.
	 */
	private String url = "";
	/**
	 * Set by PayPalTask.onPreExecute and cleared either when the task ends or in onDestroy,
	 * whichever comes first.
	 */
	private MyProgressDialog dialog = null;

	// Hàm kiểm tra kết nối mạng
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}

	/**
	 * Shown by each button handler whenever checkInternetConnection fails; the OK button only
	 * closes it.
	 */
	private void showThongBao() {
		View layout = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this).setTitle("Thông báo")
		.setView(layout).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
		}).show();
	}

	//Sự kiện onCreate
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registration order matters: views are found and listeners set after the extras are read,
		// because the SMS visibility below depends on saleSMS and isOne.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_thanhtoan);

		db = Database.getInstance(this);
		services = new WebServices(this);
		sp = this.getSharedPreferences("MyFileRef", MODE_PRIVATE);

		// Both SMS receivers live for the whole activity and are removed in onDestroy, so sendSms
		// results reach them even while a dialog is open.
		registerReceiver(sendreceiver, new IntentFilter(SMS_SENT));
		registerReceiver(deliveredreceiver, new IntentFilter(SMS_DELIVERED));

		// Without extras the field defaults hold: a single issue, SMS shown, all prices 0.
		Bundle b = getIntent().getExtras();
		if(b!=null){

			isOne = b.getBoolean("isOne");

			maAnPham = b.getInt("MAANPHAM");

			priceOnlineRoot = b.getInt("priceOnline");
			priceOnline = b.getInt("priceOnline");

			priceSMS = b.getInt("priceSMS");
			saleSMS = b.getBoolean("saleSMS");

			maLoaiAnPham = b.getInt("maLoaiAnPham");
			soKy = b.getInt("soKy");
			giamGia = b.getInt("giamGia");

			tenLoaiAnPham = b.getString("tenLoaiAnPham");


			// Multi-issue total with a percent discount, in integer maths: soKy 3, price 10000,
			// giamGia 10 gives 30000 - 3000 = 27000. Skipped when the price is 0 or less.
			if(!isOne){//mua nhiều kỳ
				if(priceOnlineRoot>0){
					int tongTien = soKy * priceOnlineRoot;
					int chietKhau =  tongTien * giamGia/100;
					int thanhTien = tongTien - chietKhau;
					
					priceOnlineRoot = thanhTien;
					priceOnline = thanhTien;
				}
			}
		}

		btnBack = (ImageView)findViewById(R.id.thanhToan_btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnNganLuong = (Button)findViewById(R.id.btnNganLuong);
		btnTheCao = (Button)findViewById(R.id.btnTheCao);
		btnSMS = (Button)findViewById(R.id.btnSMS);

		btnNganLuong.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(checkInternetConnection())
				{
					// Read once on the UI thread and kept final, so the lookup and the follow-up
					// both use the same code even if the field is edited meanwhile.
					final String maPhieuGiamGiaDaNhap = textPhieuGiamGia.getText().toString().trim();
					// The coupon is looked up off the UI thread, then the tap goes on with its answer.
					new AsyncTask<Void, Void, Coupon>() {
						@Override
						protected Coupon doInBackground(Void... params) {
							// An empty code skips the network call and passes null on.
							return maPhieuGiamGiaDaNhap.equals("") ? null : services.getCoupon(maPhieuGiamGiaDaNhap);
						}

						@Override
						protected void onPostExecute(Coupon coupon) {
							// canContinue is set only for a coupon with status 1 or an empty
							// field; a non-empty code whose lookup returned null leaves it false
							// and shows nothing.
							boolean canContinue = false;
							String maPhieuGiamGia = maPhieuGiamGiaDaNhap;
							if(!maPhieuGiamGia.equals("")){
								if (coupon!=null)
								{
									if(coupon.getStatus() == 1){
										canContinue = true;
										if(coupon.getIsPercent()==1){
											// Percent coupons cut the base price, e.g. 27000 with
											// discount 10 gives 27000 - 2700 = 24300; otherwise
											// the discount is subtracted as a flat amount.
											priceOnline = priceOnlineRoot - priceOnlineRoot*coupon.getDiscount()/100;
										}
										else{
											priceOnline = priceOnlineRoot - coupon.getDiscount();
										}
									}else{
										String s = "Mã không hợp lệ!";
										// Status -1 and -2 get their own messages; any other
										// status keeps the general one.
										switch (coupon.getStatus()) {
										case -1:
											s = "Mã đã quá hạn sử dụng!";
											break;
										case -2:
											s = "Mã đã chưa tới hạn sử dụng!";
											break;
										}
										Toast.makeText(ThanhToanActivity.this, s, Toast.LENGTH_SHORT).show();
										textPhieuGiamGia.setText("");
										textPhieuGiamGia.setFocusable(true);
									}
								}
							}else{
								// Resets the price so a discount from an earlier tap does not
								// carry over, and "noValue" is sent as the coupon code to the
								// order call.
								priceOnline = priceOnlineRoot;
								textPhieuGiamGia.setText("");
								textPhieuGiamGia.setFocusable(true);
								maPhieuGiamGia = "noValue";
								canContinue = true;
							}
							if(canContinue){
								// Prices under 2000 after the discount close the screen instead of
								// paying.
								if(priceOnline<2000){
									Toast.makeText(ThanhToanActivity.this, "\u00c2\u0301n ph\u00e2\u0309m pha\u0309i ba\u0301n v\u01a1\u0301i gia\u0301 t\u00f4\u0301i thi\u00ea\u0309u la\u0300 2000\u0111.", Toast.LENGTH_SHORT).show();
									finish();
								}else{
									if(checkInternetConnection()){
										// A userID of 0 means none is stored; the screen closes
										// without a payment.
										if(sp.getInt("userID", 0)>0){

											NganLuong nganLuong = NganLuong.getInstance();
											// The SDK is set up on every tap just before the
											// checkout intent is built from it.
											nganLuong.initWithAppID(ThanhToanActivity.this, "YOUR_MERCHANT_ID","YOUR_MERCHANT_PASSWORD", 1);

											NganLuongPayment nlPayment = new NganLuongPayment();
											nlPayment.setRecipient("billing@merchant.example");
											nlPayment.setMethodName("SetMobileAppCheckoutPayment");
											nlPayment.setOrderCode("shopapp_" + maAnPham);

											NganLuongItem nlItem = new NganLuongItem();
											nlItem.setName("AnPham_"+maAnPham);
											nlItem.setQuantity(1);
											nlItem.setAmount(priceOnline);

											nlPayment.addItem(nlItem);

											// The checkout intent is built here on the UI thread
											// but only started after the order call returns a
											// non-zero id.
											final Intent i = NganLuong.getInstance().checkout(ThanhToanActivity.this, nlPayment);
											final String maPhieu = maPhieuGiamGia;

											// The order is made off the UI thread, and the checkout opens once it exists.
											new AsyncTask<Void, Void, Void>() {

												@Override
												protected Void doInBackground(Void... params) {
													if(isOne){
														// This route passes 4 as the payment type where
														// PayPalTask passes 7; the returned id is kept in
														// orderID for onActivityResult.
														orderID = services.getOrderSingleIssue(maAnPham, 4, sp.getInt("userID", 0),maPhieu);
													}
													else{
														orderID = services.getOrderMultiIssue(maLoaiAnPham, soKy, giamGia, 4, sp.getInt("userID", 0),maPhieu);
													}

													if(orderID!=0){
														// Request code 1 is the one onActivityResult
														// handles.
														startActivityForResult(i, 1);
													}
													return null;
												}
											}.execute();

										}else{
											finish();
										}
									}else{
										showThongBao();
									}
								}
							}
						}
					}.execute();
				}
				else
				{
					showThongBao();
				}
			}
		});

		relativeSMS = (RelativeLayout)findViewById(R.id.relativeSMS);
		linearSMS = (LinearLayout)findViewById(R.id.linearSMS);

		// SMS is shown or hidden by saleSMS, but multi-issue purchases remove it with GONE
		// whatever saleSMS says.
		if(!saleSMS){
			relativeSMS.setVisibility(View.INVISIBLE);
			linearSMS.setVisibility(View.INVISIBLE);
		}else{
			relativeSMS.setVisibility(View.VISIBLE);
			linearSMS.setVisibility(View.VISIBLE);
		}

		if(!isOne){
			linearSMS.setVisibility(View.GONE);
			relativeSMS.setVisibility(View.GONE);
		}

		btnSMS.setOnClickListener(new OnClickListener()		{
			@Override
			public void onClick(View v) {
				if(sp.getInt("userID", 0)>0){

					final TextView tv = new TextView(ThanhToanActivity.this);
					final String giaSms = priceSMS + "";
					// priceSMS is printed with grouping separators, e.g. 15000 as 15,000 in a
					// locale that groups with commas.
					tv.setText("Soạn tin nhắn: shopapp SMSxxx gửi 8x77\nTrong đó:\n   - SMSxxx là mã giao dịch sẽ được tạo ra khi bạn đồng ý thanh toán qua SMS.\n   - 8x77 là đầu số.\nChi phí cho 1 tin nhắn SMS: " + String.format("%,d", priceSMS) + " vnd");
					new AlertDialog.Builder(ThanhToanActivity.this).setTitle("Hình thức thanh toán nhanh qua SMS:").setView(tv).setPositiveButton("Thanh Toán",new DialogInterface.OnClickListener()		{

						@Override
						public void onClick(DialogInterface dialog,	int which) {


							final TextView tv = new TextView(ThanhToanActivity.this);
							// The SMS order is made off the UI thread.
							new AsyncTask<Void, Void, String[]>() {
								@Override
								protected String[] doInBackground(Void... params) {
									// Calls the SOAP method directly; createSMSOrder returns null
									// when offline or on failure, and then nothing is shown.
									return createSMSOrder(sp.getInt("userID", 0),maAnPham);
								}

								@Override
								protected void onPostExecute(final String[] arrString) {
									if(arrString!=null){
										// The reply must split into exactly two parts: index 0 is
										// the code that follows "shopapp " in the text, index 1
										// the number to send it to; any other count shows the
										// not-by-SMS toast.
										if(arrString.length==2){
											tv.setText("Soạn tin nhắn: \"shopapp " + arrString[0] + "\" gửi " + arrString[1]);

											new AlertDialog.Builder(ThanhToanActivity.this).setTitle("Hình thức thanh toán nhanh qua SMS:").setView(tv).setPositiveButton("Đồng Ý",new DialogInterface.OnClickListener()		{


												@Override
												public void onClick(DialogInterface dialog,int which) {

													String number = arrString[1];
													String message = "shopapp " + arrString[0];
													// Guards against an empty number from the reply; the
													// outcome comes back to sendreceiver and
													// deliveredreceiver.
													if (number.length() > 0 && message.length() > 0) {
														sendSms(number, message);
													}

												}
											}).setNegativeButton("Không",null).show();
										}else{
											Toast.makeText(getApplicationContext(), "Ấn phẩm này không thanh toán qua SMS", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}.execute();
						}
					}).setNegativeButton("Không",null).show();
				}
				else
				{
					// Without a stored user the SMS route closes the screen after logging.
					Log.e(ThanhToanActivity.class.getSimpleName(), "userID=0");
					finish();
				}
			}
		});

		btnPayPal = (Button)findViewById(R.id.btnPayPal);
		textPhieuGiamGia = (EditText)findViewById(R.id.editTextCoupon);
		btnXacNhan = (Button)findViewById(R.id.btnXacNhan);

		btnPayPal.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(checkInternetConnection())
				{
					final String maPhieuGiamGiaDaNhap = textPhieuGiamGia.getText().toString().trim();
					// The coupon is looked up off the UI thread, then the tap goes on with its answer.
					new AsyncTask<Void, Void, Coupon>() {
						@Override
						protected Coupon doInBackground(Void... params) {
							return maPhieuGiamGiaDaNhap.equals("") ? null : services.getCoupon(maPhieuGiamGiaDaNhap);
						}

						@Override
						protected void onPostExecute(Coupon coupon) {
							boolean canContinue = false;
							String maPhieuGiamGia = maPhieuGiamGiaDaNhap;
							if(!maPhieuGiamGia.equals("")){
								if (coupon!=null)
								{
									if(coupon.getStatus() == 1){
										canContinue = true;
										// Unlike the NganLuong route, this path does not change
										// priceOnline; the coupon code itself goes to the order
										// call.
										Toast.makeText(ThanhToanActivity.this, "Mã hợp lệ!", Toast.LENGTH_SHORT).show();

									}else{
										String s = "Mã không hợp lệ!";
										switch (coupon.getStatus()) {
										case -1:
											s = "Mã đã quá hạn sử dụng!";
											break;
										case -2:
											s = "Mã đã chưa tới hạn sử dụng!";
											break;
										}
										Toast.makeText(ThanhToanActivity.this, s, Toast.LENGTH_SHORT).show();
										textPhieuGiamGia.setText("");
										textPhieuGiamGia.setFocusable(true);
									}
								}
							}else{
								textPhieuGiamGia.setText("");
								textPhieuGiamGia.setFocusable(true);
								maPhieuGiamGia = "noValue";
								canContinue = true;
							}
							if(canContinue){
								//--- payPal
								if(sp.getInt("userID", 0)>0){

									// A new task starts only if none exists or the last one has
									// FINISHED; a tap while one is pending or running is dropped.
									if (task == null) {
										task = new PayPalTask();
										task.execute(maPhieuGiamGia);
									}
									else if (task.getStatus() == AsyncTask.Status.FINISHED) {
										task = new PayPalTask();
										task.execute(maPhieuGiamGia);
									}

								}else{
									finish();
								}
							}
						}
					}.execute();
				}
				else
				{
					showThongBao();
				}
			}
		});

		// Only checks the code and reports the result; it changes no price and starts no payment.
		btnXacNhan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(checkInternetConnection())
				{
					final String maPhieuGiamGia = textPhieuGiamGia.getText().toString().trim();
					// The coupon is looked up off the UI thread, then the tap goes on with its answer.
					new AsyncTask<Void, Void, Coupon>() {
						@Override
						protected Coupon doInBackground(Void... params) {
							// Same lookup as the payment buttons; an empty code skips the call and
							// shows the please-enter message below.
							return maPhieuGiamGia.equals("") ? null : services.getCoupon(maPhieuGiamGia);
						}

						@Override
						protected void onPostExecute(Coupon coupon) {
							if(!maPhieuGiamGia.equals("")){
								if (coupon!=null)
								{
									if(coupon.getStatus() == 1){
										Toast.makeText(ThanhToanActivity.this, "Mã hợp lệ!", Toast.LENGTH_SHORT).show();

									}else{
										String s = "Mã không hợp lệ!";
										switch (coupon.getStatus()) {
										case -1:
											s = "Mã đã quá hạn sử dụng!";
											break;
										case -2:
											s = "Mã đã chưa tới hạn sử dụng!";
											break;
										}
										Toast.makeText(ThanhToanActivity.this, s, Toast.LENGTH_SHORT).show();
										textPhieuGiamGia.setText("");
										textPhieuGiamGia.setFocusable(true);
									}
								}
							}else{
								textPhieuGiamGia.setText("");
								textPhieuGiamGia.setFocusable(true);
								Toast.makeText(ThanhToanActivity.this, "Vui lòng nhập mã giảm giá!", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}
				else
				{
					showThongBao();
				}
			}
		});
	}

	/**
	 * The parameter holds the token fetched by getPayPalUrl, which is appended to the checkout
	 * address and opened in LauchWebPayPalActivity.
	 */
	private void launchMyWeb(String url){
		String checkoutURL = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token="
				+ url; 

		Intent intent = new Intent(this,LauchWebPayPalActivity.class);
		intent.putExtra("url", checkoutURL);
		startActivity(intent);
	}

	/**
	 * Creates the order and fetches its token in the background, then opens the web checkout; the
	 * payment result comes back later through the "finish.thanhtoan" receiver.
	 */
	private class PayPalTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is kept in the activity field so onDestroy can dismiss it if the
			// task outlives the screen.
			dialog =  MyProgressDialog.show(ThanhToanActivity.this,"","\u0110ang x\u01b0\u0309 ly\u0301...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String maPhieuGiamGia = params[0];

				// Cleared first so a failed order or token call does not reuse the token from an
				// earlier tap.
				url = "";

				if(isOne){
					orderID = services.getOrderSingleIssue(maAnPham, 7, sp.getInt("userID", 0),maPhieuGiamGia);
				}else{//mua nhiều kỳ
					orderID = services.getOrderMultiIssue(maLoaiAnPham, soKy, giamGia, 7, sp.getInt("userID", 0),maPhieuGiamGia);
				}

				// An id of 0 is treated as no order, and no token is fetched.
				if(orderID!=0){
					url = services.getPayPalUrl(orderID);
				}
			} catch (Exception e) {
				// Any failure in the two calls is only printed, leaving url as it stood when the
				// error happened.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(url!=""){
				launchMyWeb(url);
			}
			else{
				Toast.makeText(ThanhToanActivity.this, "Vui lo\u0300ng th\u01b0\u0309 la\u0323i!", Toast.LENGTH_SHORT).show();
			}
			// Nulled after dismissing so onDestroy does not dismiss it a second time.
			if(dialog!=null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Called from the "finish.thanhtoan" receiver; it asks the server whether orderID is paid and
	 * runs the success sequence only when it is, otherwise the screen stays open.
	 */
	private void proccessResultPayPalWebView(){
		if(orderID!=-1){
			boolean status = services.getOrderPayStatus(orderID);

			if(status){

				Intent intent = new Intent("update.list");
				intent.putExtra("orderID", orderID);
				sendBroadcast(intent);

				Intent intent2 = new Intent("finish.order");
				sendBroadcast(intent2);
				
				Intent intent3 = new Intent("finish.preview");
				sendBroadcast(intent3);
				
				Intent intent4 = new Intent("finish.chuyenmuc_noibat");
				sendBroadcast(intent4);

				Intent myIntent = new Intent(ThanhToanActivity.this, NotDownloadedActivity.class);
				myIntent.putExtra("MAANPHAM", maAnPham);
				myIntent.putExtra("maLoaiAnPham", maLoaiAnPham);
				myIntent.putExtra("tenLoaiAnPham", tenLoaiAnPham);
				startActivity(myIntent);
				finish();
			}
		}


	}

	BroadcastReceiver receiver;
	@Override
	protected void onResume() {	
		// The receiver is rebuilt on each resume and the old one removed first, so only one is
		// registered; it is not removed on pause, so a broadcast sent while the web page is in
		// front still reaches this screen.
		super.onResume();
		if(receiver!=null){
			unregisterReceiver(receiver);
		}

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("finish.thanhtoan")){
					proccessResultPayPalWebView();
				}
			}
		};
		registerReceiver(receiver, new IntentFilter("finish.thanhtoan"));
	}

	//Hàm gửi SMS
	private void sendSms(String phonenumber,String message) {
		// Both pending intents use request code 0 but distinct actions, so they stay separate;
		// sendreceiver and deliveredreceiver registered in onCreate receive them.
		SmsManager manager = SmsManager.getDefault();
		PendingIntent piSend = PendingIntent.getBroadcast(this, 0, new Intent(SMS_SENT), 0);
		PendingIntent piDelivered = PendingIntent.getBroadcast(this, 0, new Intent(SMS_DELIVERED), 0);
		manager.sendTextMessage(phonenumber, null, message, piSend, piDelivered);
	}

	@Override
	protected void onDestroy() {
		// Removes all three receivers and the progress dialog; dropping task does not cancel a
		// running PayPalTask.
		super.onDestroy();
		if(sendreceiver != null) {
			unregisterReceiver(sendreceiver);
		}
		if(deliveredreceiver != null) {
			unregisterReceiver(deliveredreceiver);
		}
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}
		task = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the NganLuong checkout started with request code 1; other request codes are
		// ignored.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				data.getExtras().getString("token");
				String errorCode = data.getExtras().getString("error_code");
				String errorMsg = data.getExtras().getString("error_msg");
				
				// Only error_code "00" counts as paid; any other code shows error_msg and leaves
				// the screen open.
				if (errorCode.equals("00")) {
					Toast.makeText(this, "Thanh toán thành công!", Toast.LENGTH_LONG).show();

					// The server is told the order is paid, and one more attempt is made if the
					// first returns false; the success sequence runs either way.
					boolean isSuccess = services.updateOrderPaySuccess(orderID);
					if (!isSuccess) {
						Toast.makeText(this, "Kh\u00f4ng th\u00ea\u0309 update th\u00f4ng tin v\u00ea\u0300 server!", Toast.LENGTH_LONG).show();
						services.updateOrderPaySuccess(orderID);
					}

					Intent intent = new Intent("update.list");
					intent.putExtra("orderID", orderID);
					sendBroadcast(intent);
					
					Intent intent2 = new Intent("finish.order");
					sendBroadcast(intent2);
					
					Intent intent3 = new Intent("finish.preview");
					sendBroadcast(intent3);
					
					Intent intent4 = new Intent("finish.chuyenmuc_noibat");
					sendBroadcast(intent4);

					Intent myIntent = new Intent(ThanhToanActivity.this,NotDownloadedActivity.class);
					myIntent.putExtra("MAANPHAM", maAnPham);
					myIntent.putExtra("maLoaiAnPham", maLoaiAnPham);
					myIntent.putExtra("tenLoaiAnPham", tenLoaiAnPham);
					startActivity(myIntent);
					finish();
				} else {
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}

			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled checkout only shows a toast; the created order is left as it is.
				Toast.makeText(this, "\u0110a\u0303 hu\u0309y giao di\u0323ch!", Toast.LENGTH_LONG).show();
			}

			break;
		}
	}

	// WebService

	public String[] createSMSOrder(int UserID, int MaAnPham){

		// Sends UserID and NewsID with the system credentials from WebServices to the SMS order
		// method and returns the reply split on '|'; returns null when offline, when the reply is
		// null, or when reading it throws.
		if(checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(UserID);
			para.setType(int.class);	
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("NewsID");
			para.setValue(MaAnPham);
			para.setType(int.class);
			request.addProperty(para);

			request.addProperty("SystemID",WebServices.systemID);
			request.addProperty("SPassword",WebServices.sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With dotNet set, ksoap2 writes the request the way .NET SOAP services expect,
			// matching the tempuri namespace used here.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,WebServices.TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				// Transport errors are only printed; getResponse below then has no reply to read
				// and its failure is caught too.
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			try	{
				Object respone = envelope.getResponse();
				if (respone != null) {
					String result = respone.toString();

					// The bar is escaped because split takes a regular expression, e.g.
					// "SMS123|8077" gives two parts.
					String[] arrStrings = result.split("\\|");
					return arrStrings;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}	
		}

		return null;
	}

	// WebService

	public double convertToUSD(int vnd){

		// Sends the VND amount to the conversion method and parses the reply as a double; 0 is
		// returned when offline, on a failed call, or on a reply that does not parse.
		double value = 0;

		if(checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME2);
			request.addProperty("val",vnd);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,WebServices.TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION2, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					String result = respone.toString();

					try {
						value = Double.parseDouble(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		return value;
	}

}
