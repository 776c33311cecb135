/*
 * Lets a signed-in user pay for a publication, passed in as the serializable extra "ANPHAM", by
 * SMS, PayPal, NganLuong or the in-app wallet (ViSapBao). onCreate reads the price, issue count
 * and discount from that extra, works out the online total, and wires every button to one shared
 * listener. Each network payment runs in an AsyncTask, and a new task starts only when no earlier
 * one is still pending. SMS and NganLuong hand off to outside activities whose results come back
 * in onActivityResult. Every successful path ends in xuLySauKhiThanhToanThanhCong, which saves the
 * publication locally, broadcasts refreshes and opens TaiThongTinActivity.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peacesoft.nganluong.NganLuong;
import com.peacesoft.nganluong.NganLuongItem;
import com.peacesoft.nganluong.NganLuongPayment;

import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import sapbao.android.forbes.R;

public class ThanhToanVNDActivity extends ActionBarActivity {
    /**
     * Actions heard by the receiver set up in registerReceiver. Another screen can broadcast the
     * first to close this one, or the second to start a wallet payment just as tapping btnViSapBao
     * would.
     */
    public static final String ACTION_FINISH_ACTIVITY = "ACTION_FINISH_ACTIVITY_THANH_TOAN";
    public static final String ACTION_THANH_TOAN_BANG_VI_SAP_BAO = "ACTION_THANH_TOAN_BANG_VI_SAP_BAO";
    private static final String TAG = ThanhToanVNDActivity.class.getSimpleName();
    private Button btnSMS, btnPaypal, btnNganluong, btnViSapBao, btnThoat;
    private SharedPreferences sp;
    /**
     * priceOnlineRoot holds the computed online total, either the single-issue price or the
     * discounted multi-issue sum. priceOnline is reset from it before each wallet or NganLuong
     * payment and is the amount compared with the balance and charged. maAnPham stays 0 when no
     * publication extra was given.
     */
    private int priceOnline, priceOnlineRoot, priceSMS, maAnPham = 0, soKy, maLoaiAnPham, giamGia;
    private String tenLoaiAnPham;
    private WebServices services;
    private Context context = this;
    private Activity activity = this;
    private Database db;
    private Intent intent;
    /**
     * isOne chooses single-issue ordering over multi-issue (soKy issues) ordering. saleSMS is true
     * only when the publication's getSaleSMS() equals 1.
     */
    private boolean isOne, saleSMS;
    private AnPhamSapBao ap = null;
    private SMSTask smsTask;
    /**
     * Request codes that let onActivityResult tell the SMS composer result apart from the
     * NganLuong checkout result.
     */
    private static final int REQUEST_CODE_SMS = 111;
    private static final int REQUEST_CODE_NGAN_LUONG = 222;
    /**
     * Stays -1 until ViSapBaoTask or NganLuongTask stores the order ID returned by the server. The
     * NganLuong result handler later marks this same order as paid.
     */
    private int orderID = -1;
    /**
     * One listener serves all five buttons and dispatches on the clicked view's ID.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnThoat:
                    ThanhToanVNDActivity.this.finish();
                    break;

                case R.id.btnSMS:
                    // SMS payment needs a network connection and a stored userID greater than 0.
                    // Without a user the screen shows a toast and closes.
                    if (MyUtils.checkInternetConnection(context)) {
                        int userID = sp.getInt("userID", 0);
                        if (userID > 0) {
                            // AsyncTask instances cannot be executed twice, so a fresh SMSTask is
                            // made when the old one has FINISHED. Taps while a task is pending or
                            // running are ignored.
                            if (smsTask == null) {
                                smsTask = new SMSTask();
                                smsTask.execute();
                            } else {
                                if (smsTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    smsTask = new SMSTask();
                                    smsTask.execute();
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Ch\u01b0a \u0111\u0103ng nh\u1eadp!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        MyUtils.showThongBao(activity);
                    }
                    break;

                case R.id.btnPayPal:
                    if (MyUtils.checkInternetConnection(context)) {
                        // Without an "ANPHAM" extra the PayPal button does nothing.
                        if (ap != null) {
                            ThanhToanPayPal paypal = new ThanhToanPayPal(ThanhToanVNDActivity.this, ap);
                            paypal.payPalCash(isOne);
                        }
                    } else {
                        MyUtils.showThongBao(activity);
                    }
                    break;

                case R.id.btnNganLuong:
                    if (MyUtils.checkInternetConnection(context)) {
                        // priceOnline is restored from priceOnlineRoot and checked against a 2000
                        // minimum. For example, a price of 1500 shows a toast and closes the
                        // screen, while 25500 goes on to checkout.
                        priceOnline = priceOnlineRoot;
                        if (priceOnline < 2000) {
                            Toast.makeText(ThanhToanVNDActivity.this, "\u00c2\u0301n ph\u00e2\u0309m pha\u0309i ba\u0301n v\u01a1\u0301i gia\u0301 t\u00f4\u0301i thi\u00ea\u0309u la\u0300 2000\u0111.", Toast.LENGTH_SHORT).show();
                            ThanhToanVNDActivity.this.finish();
                        } else {
                            // Same one-task-at-a-time guard as the SMS branch.
                            if (nganLuongTask == null) {
                                nganLuongTask = new NganLuongTask();
                                nganLuongTask.execute();
                            } else if (nganLuongTask.getStatus() == AsyncTask.Status.FINISHED) {
                                nganLuongTask = new NganLuongTask();
                                nganLuongTask.execute();
                            }
                        }
                    } else {
                        MyUtils.showThongBao(activity);
                    }
                    break;

                case R.id.btnViSapBao:
                    thanhToanBangViSapBao();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The current wallet payment task; null until the first wallet payment is requested.
     */
    private ViSapBaoTask sapBaoTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_thanhtoan_vnd);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_thanhtoan);
        TextView txtTile = (TextView) findViewById(R.id.toolbar_title);
        txtTile.setText("Chọn hình thức thanh toán");
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        ImageView imgViewChuyenTrang = (ImageView) findViewById(R.id.toolbar_view);
        imgViewChuyenTrang.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imgViewTuyChon = (ImageView) findViewById(R.id.toolbar_tuy_chon);
        imgViewTuyChon.setVisibility(View.GONE);

        ImageView imgViewDelChecked = (ImageView) findViewById(R.id.toolbar_tuy_chon_xoa);
        imgViewDelChecked.setVisibility(View.GONE);

        ImageView imgViewDelAp = (ImageView) findViewById(R.id.toolbar_del_ap);
        imgViewDelAp.setVisibility(View.GONE);

        ImageView imgViewRestoreAp = (ImageView) findViewById(R.id.toolbar_restore);
        imgViewRestoreAp.setVisibility(View.GONE);

        db = Database.getInstance(this);
        services = new WebServices(this);
        sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);

        btnSMS = (Button) findViewById(R.id.btnSMS);
        btnPaypal = (Button) findViewById(R.id.btnPayPal);
        btnNganluong = (Button) findViewById(R.id.btnNganLuong);
            btnViSapBao = (Button) findViewById(R.id.btnViSapBao);

        btnThoat = (Button) findViewById(R.id.btnThoat);

        btnSMS.setOnClickListener(clickListener);
        btnPaypal.setOnClickListener(clickListener);
        btnNganluong.setOnClickListener(clickListener);
            btnViSapBao.setOnClickListener(clickListener);
        btnThoat.setOnClickListener(clickListener);

        // If the extra is missing, the prices stay 0 and saleSMS stays false, so the SMS button is
        // hidden below.
        ap = (AnPhamSapBao) getIntent().getSerializableExtra("ANPHAM");
        if (ap != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                isOne = extras.getBoolean("isOne");
                maAnPham = ap.getMaAnPham();
                priceOnlineRoot = ap.getPriceOnline();
                Log.e("priceOnlineRoot", "" + ap.getPriceOnline());
                priceOnline = ap.getPriceOnline();
                priceSMS = ap.getPriceSMS();

                // The price is formatted with grouping separators for the default locale, so 15000
                // shows as something like "SMS (15,000 Đ)".
                if (priceSMS > 0) {
                    String priceSMSString = String.format("%,d", priceSMS) + " Đ";
                    btnSMS.setText("SMS (" + priceSMSString + ")");
                }

                saleSMS = (ap.getSaleSMS() == 1) ? true : false;

                maLoaiAnPham = ap.getMaLoaiAnPham();
                soKy = ap.getSoKy();
                giamGia = ap.getGiamGia();
                tenLoaiAnPham = ap.getTenLoaiAnPham();

                // For a multi-issue purchase the total is soKy × price minus giamGia percent,
                // using integer division. For example, 3 issues at 10000 with 15% off gives 30000
                // − 4500 = 25500. A zero price or a single issue keeps the per-issue price.
                if (!isOne) {
                    if ((priceOnlineRoot > 0) && (soKy > 1)) {
                        int tongTien = (soKy * priceOnlineRoot);
                        tongTien = tongTien - (tongTien * giamGia / 100);
                        priceOnlineRoot = tongTien;
                        priceOnline = tongTien;
                    }
                }
            }
        }

        // SMS is offered only for single-issue purchases whose publication allows SMS sale.
        if ((!saleSMS) || (!isOne)) {
            btnSMS.setVisibility(View.GONE);
        }

        // Paired with the unregister in onDestroy.
        registerReceiver();
    }

    /**
     * Called from the wallet button and from the ACTION_THANH_TOAN_BANG_VI_SAP_BAO broadcast. It
     * applies the same connectivity check, 2000 minimum and one-task guard as the NganLuong
     * branch.
     */
    private void thanhToanBangViSapBao() {
        if (MyUtils.checkInternetConnection(context)) {
            priceOnline = priceOnlineRoot;

            Log.e("priceOnline thanhToanBangViSapBao", "" + priceOnline);
            if (priceOnline < 2000) {
                Toast.makeText(this, "\u00c2\u0301n ph\u00e2\u0309m pha\u0309i ba\u0301n v\u01a1\u0301i gia\u0301 t\u00f4\u0301i thi\u00ea\u0309u la\u0300 2000\u0111.", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                if (sapBaoTask == null) {
                    sapBaoTask = new ViSapBaoTask();
                    sapBaoTask.execute();
                } else if (sapBaoTask.getStatus() == AsyncTask.Status.FINISHED) {
                    sapBaoTask = new ViSapBaoTask();
                    sapBaoTask.execute();
                }
            }
        } else {
            MyUtils.showThongBao(activity);
        }
    }

    /**
     * Asks the server to create an SMS order for the stored userID and maAnPham. It then opens the
     * messaging app prefilled with the returned code, and the composer's result returns under
     * REQUEST_CODE_SMS.
     */
    private class SMSTask extends AsyncTask<Void, Void, String[]> {
        private MyProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = MyProgressDialog.show(ThanhToanVNDActivity.this, "", "");
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            return services.createSMSOrder(sp.getInt("userID", 0), maAnPham);
        }

        @Override
        protected void onPostExecute(String[] result) {
            dialog.dismiss();
            dialog = null;

            super.onPostExecute(result);
            // A null result closes the dialog without any message. Any array whose length is not 2
            // is taken to mean this publication cannot be paid by SMS.
            if (result != null) {
                if (result.length == 2) {
                    // The message body is "sapbao " followed by the first element, sent to the
                    // phone number in the second element.
                    String cuPhap = "sapbao " + result[0];
                    String soDT = result[1];
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("address", soDT);
                    sendIntent.putExtra("sms_body", cuPhap);
                    // The "address" and "sms_body" extras, together with this MIME type, make the
                    // intent open the SMS composer already filled in.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivityForResult(sendIntent, REQUEST_CODE_SMS);
                } else {
                    Toast.makeText(getApplicationContext(), "Ấn phẩm này không thanh toán qua SMS", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the wallet balance and, if it covers priceOnline, creates a single- or multi-issue
     * wallet order on the server. A positive orderID is treated as a completed payment.
     */
    private class ViSapBaoTask extends AsyncTask<Void, Void, Void> {
        MyProgressDialog dialog;
        int money = -1;
        private boolean isCanPay = false;

        @Override
        protected void onPreExecute() {
            dialog = MyProgressDialog.show(ThanhToanVNDActivity.this, "", "");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (MyUtils.checkInternetConnection(context)) {
                int userID = sp.getInt("userID", 0);
                if (userID > 0) {
                    String maPhieuGiamGia = "noValue";
                    // The balance is fetched at most twice, and a negative value counts as a
                    // failed read. If both reads fail, money stays negative, so the check below
                    // treats it as not enough funds.
                    for (int i = 0; i < 2; i++) {
                        money = services.getAccountBalance(sp.getInt("userID", 0));
                        if (money >= 0) {
                            break;
                        }
                    }
                    // For example, a balance of 30000 against a price of 25500 sets isCanPay and
                    // creates the order, while a balance of 20000 leaves isCanPay false.
                    if (money >= priceOnline) {
                        isCanPay = true;
                        if (isOne) {
                            orderID = services.getOrderSingleIssueVSB(maAnPham, sp.getInt("userID", 0), maPhieuGiamGia);
                        } else {
                            orderID = services.getOrderMultiIssueVSB(maLoaiAnPham, soKy, giamGia, sp.getInt("userID", 0), maPhieuGiamGia);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // isCanPay is also false when there is no connection or no stored user, and those
            // cases go to the top-up screen as well.
            if (isCanPay) {
                if (orderID > 0) {
                    Toast.makeText(getApplicationContext(), "Thanh toán thành công!", Toast.LENGTH_SHORT).show();
                    xuLySauKhiThanhToanThanhCong();
                } else {
                    Toast.makeText(getApplicationContext(), "Chưa thanh toán được. Vui lòng thử lại!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Cần nạp thêm để thanh toán.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ThanhToanVNDActivity.this, NapTheCaoActivity.class);
                // Opens NapTheCaoActivity with ONLY_ADD_MONEY_TO_CARD set to false so the user can
                // top up the account.
                intent.putExtra("ONLY_ADD_MONEY_TO_CARD", false);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows a dialog that opens NapTheCaoActivity when the user taps OK.
     */
    private void showThongBaoNapTien() {
        TextView txt = new TextView(this);
        txt.setText("Tài khoản không đủ. Bạn có muốn nạp tiền vào tài khoản không?");
        new AlertDialog.Builder(this).setTitle("Thông báo").setView(txt).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(ThanhToanVNDActivity.this, NapTheCaoActivity.class);
                startActivity(intent);
            }
        }).show();
    }

    private NganLuongTask nganLuongTask = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The messaging app returning RESULT_OK is taken as a completed payment. Any other result
        // only shows a toast.
        if (requestCode == REQUEST_CODE_SMS) {
            switch (resultCode) {
                case RESULT_OK:
                    Toast.makeText(this, "Gởi thành công!", Toast.LENGTH_SHORT).show();
                    xuLySauKhiThanhToanThanhCong();
                    break;

                default:
                    Toast.makeText(this, "Tin nhắn chưa được gởi!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        if (requestCode == REQUEST_CODE_NGAN_LUONG) {
            if (resultCode == RESULT_OK) {
                // So Ma Van Don khi nguoi mua hang thanh toan thanh cong
                String transactionToken = data.getExtras().getString("token");

                // Ma loi giao dich
                String error_code = data.getExtras().getString("error_code");

                // Mo ta loi giao dich
                String error_msg = data.getExtras().getString("error_msg");

                // error_code "00" means NganLuong accepted the payment.
                // updateOrderPaySuccess(orderID) is then retried up to 10 times until it returns
                // true. The success handling runs after the loop whether or not any attempt
                // succeeded.
                if (error_code.equals("00")) {
                    Toast.makeText(this, "Thanh toán thành công!", Toast.LENGTH_LONG).show();
                    for (int i = 0; i < 10; i++) {
                        boolean isSuccess = services.updateOrderPaySuccess(orderID);
                        Log.i(TAG, "isSuccess=" + isSuccess);
                        if (isSuccess) {
                            break;
                        }
                    }

                    xuLySauKhiThanhToanThanhCong();
                } else {
                    // Loi thanh toan
                    Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == RESULT_CANCELED) {
                // Nguoi mua hang huy thanh toan
                Toast.makeText(this, "\u0110a\u0303 hu\u0309y giao di\u0323ch!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a NganLuong payment with order code "sapbao_<maAnPham>" and one item priced at
     * priceOnline, and gets a checkout intent from the SDK. It then creates the matching server
     * order so orderID is ready when the checkout result arrives.
     */
    private class NganLuongTask extends AsyncTask<Void, Void, Integer> {
        MyProgressDialog dialog;
        Intent intent;

        @Override
        protected void onPreExecute() {
            dialog = MyProgressDialog.show(ThanhToanVNDActivity.this, "", "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String maPhieuGiamGia = "noValue";

            // With no stored user, intent stays null and onPostExecute launches nothing.
            if (sp.getInt("userID", 0) > 0) {
                // Lấy đối tượng singleton
                NganLuong nganLuong = NganLuong.getInstance();

                // Khởi tạo SDK
                nganLuong.initWithAppID(ThanhToanVNDActivity.this, "YOUR_APP_ID", "YOUR_APP_PASSWORD", 1);

                // Khởi tạo đối tượng Payment Info
                NganLuongPayment payment = new NganLuongPayment();

                // Thông tin người nhận tiền
                payment.setRecipient("payments@merchant.example");

                // Mã CheckoutHandle
                payment.setMethodName("SetMobileAppCheckoutPayment");

                payment.setOrderCode("sapbao_" + maAnPham);

                // Item
                NganLuongItem item = new NganLuongItem();
                item.setName("AnPham_" + maAnPham);
                item.setQuantity(1);
                // Charges the amount checked against the 2000 minimum in the click handler, which
                // for a multi-issue purchase is the discounted total from onCreate.
                item.setAmount(priceOnline);


                // Thêm item
                payment.addItem(item);

                // Gọi phương thức checkout
                intent = NganLuong.getInstance().checkout(ThanhToanVNDActivity.this, payment);

                if (isOne) {
                    orderID = services.getOrderSingleIssue(maAnPham, 4, sp.getInt("userID", 0), maPhieuGiamGia);
                } else {
                    orderID = services.getOrderMultiIssue(maLoaiAnPham, soKy, giamGia, 4, sp.getInt("userID", 0), maPhieuGiamGia);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            super.onPostExecute(result);

            // Checkout starts only when an order ID has been set and the SDK returned an intent.
            // Its result comes back under REQUEST_CODE_NGAN_LUONG.
            if (orderID != 0 && intent != null) {
                startActivityForResult(intent, REQUEST_CODE_NGAN_LUONG);
            }
        }

    }

    /**
     * Runs after every successful payment path. It dereferences ap, so it assumes the "ANPHAM"
     * extra was present. The publication is tagged with the current userID and stored in the local
     * database before the refresh broadcasts go out. It then opens TaiThongTinActivity with the
     * same publication and closes this screen.
     */
    private void xuLySauKhiThanhToanThanhCong() {
        ap.setUserID(sp.getInt("userID", 0));
        db.insertAnPhamSapBao_Save(ap);
        Log.i(TAG, "insert anpham");

        Intent mIntent2 = new Intent("update.list");
        ThanhToanVNDActivity.this.sendBroadcast(mIntent2);
        Intent it = new Intent("finish.preview");
        ThanhToanVNDActivity.this.sendBroadcast(it);
        Intent it2 = new Intent("ACTION_REFRESH_UI");
        ThanhToanVNDActivity.this.sendBroadcast(it2);

        Intent taiThongTinIntent = new Intent(ThanhToanVNDActivity.this, TaiThongTinActivity.class);
        taiThongTinIntent.putExtra("ANPHAM", ap);
        startActivity(taiThongTinIntent);
        ThanhToanVNDActivity.this.finish();
    }

    private BroadcastReceiver receiver = null;

    /**
     * One receiver is registered under two filters, and onReceive compares the action to choose
     * between closing the screen and starting a wallet payment.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_FINISH_ACTIVITY)) {
                    ThanhToanVNDActivity.this.finish();
                }
                if (intent.getAction().equals(ACTION_THANH_TOAN_BANG_VI_SAP_BAO)) {
                    thanhToanBangViSapBao();
                }
            }
        };

        registerReceiver(receiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
        registerReceiver(receiver, new IntentFilter(ACTION_THANH_TOAN_BANG_VI_SAP_BAO));
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after unregistering, so a second onDestroy pass would not unregister
        // it again.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
