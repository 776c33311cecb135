/*
 * Charges a prepaid mobile card through a SOAP call to a card-charging web service, then credits
 * the amount to the user's in-app wallet through WebServices.userDeposit. The user picks a carrier
 * with radio buttons, which set the static TYPE_CARD and the display name loaiThe, types the PIN
 * and serial, and taps the charge button. That tap starts a NapTheTask unless one is still
 * running. The task runs napThe on a background thread, then in onPostExecute splits the
 * pipe-separated reply and maps its first field to a message through the parallel arrays maLoi and
 * moTa. On code "00" it tries the wallet deposit up to five times. The screen closes only when a
 * deposit succeeds.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import fensatec.android.cryptography.AESCryptString;
import fensatec.android.database.Database;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import sapbao.android.forbes.R;

public class NapTheCaoActivity extends Activity {
    private RadioGroup group;
    private RadioButton rdViettel, rdMobifone, rdVinaphone;
    private EditText txtMaTheCao, txtSerialTheCao;
    private Button btnNap, btnThoat;
    private String loaiThe = "Viettel";
    private Context context = this;
    private Activity activity = this;
    /**
     * The true default applies only when the intent has no extras. An extras bundle without this
     * key gives false, because getBoolean defaults to false.
     */
    private boolean isOnlyAddMoneyToCard = true;
    private Database db;
    private WebServices services;
    private SharedPreferences sp;


    private static final String NAMESPACE = "NS";
    private static final String URL = "https://nganluong.vn/mobile_card_api.php?wsdl";
    private static final String METHOD_NAME = "CardCharge";
    private static final String SOAP_ACTION = "https://nganluong.vn/mobile_card_api.php/CardCharge";

    /**
     * Static, so the last chosen carrier code is shared by every instance for as long as the
     * process lives. Until a radio button is clicked it holds the first carrier code, which
     * matches the default loaiThe.
     */
    public static String TYPE_CARD = "VIETTEL"; // loại thẻ cào
    // VIETTEL, VMS, VNP
    public static final String VIETTEL = "VIETTEL";
    public static final String MOBIFONE = "VMS";
    public static final String VINAPHONE = "VNP";

    public static final String ONLY_ADD_MONEY_TO_CARD = "ONLY_ADD_MONEY_TO_CARD";

    /**
     * Holds the last task started, so a tap while that task is pending or running does nothing.
     */
    private NapTheTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nap_the_cao);
        db = Database.getInstance(this);
        services = new WebServices(this);
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

        group = (RadioGroup) findViewById(R.id.group);
        txtMaTheCao = (EditText) findViewById(R.id.txtMaTheCao);
        txtSerialTheCao = (EditText) findViewById(R.id.txtSerialTheCao);
        btnNap = (Button) findViewById(R.id.btnNap);
        btnThoat = (Button) findViewById(R.id.btnThoat);

        rdViettel = (RadioButton) findViewById(R.id.rdViettel);
        rdMobifone = (RadioButton) findViewById(R.id.rdMobiFone);
        rdVinaphone = (RadioButton) findViewById(R.id.rdVinaPhone);

        rdViettel.setOnClickListener(check);
        rdMobifone.setOnClickListener(check);
        rdVinaphone.setOnClickListener(check);

        Bundle b = getIntent().getExtras();
        // Decides later whether a successful deposit also sends the
        // ACTION_THANH_TOAN_BANG_VI_SAP_BAO broadcast.
        if (b != null)
            isOnlyAddMoneyToCard = b.getBoolean(ONLY_ADD_MONEY_TO_CARD);

        btnNap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tests the raw text without trimming; napThe trims both fields before sending
                // them.
                if (txtMaTheCao.getText().toString().equals("") || txtSerialTheCao.getText().toString().equals("")) {
                    Toast.makeText(NapTheCaoActivity.this, "Vui lòng nhập đầy đủ thông tin", Toast.LENGTH_SHORT).show();
                } else {
                    // A new task starts when none exists or the previous one has FINISHED. An
                    // AsyncTask can run only once, so a fresh instance is needed each time.
                    if (task == null) {
                        task = new NapTheTask();
                        task.execute();
                    } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                        task = new NapTheTask();
                        task.execute();
                    }
                }
            }
        });
        btnThoat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each case sets two things: the code sent to the charging service (TYPE_CARD) and the name
     * written into the deposit's paytype (loaiThe). It also sets the checked state of all three
     * buttons by hand.
     */
    private View.OnClickListener check = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rdViettel:
                    TYPE_CARD = VIETTEL;
                    loaiThe = "Viettel";
                    rdMobifone.setChecked(false);
                    rdVinaphone.setChecked(false);
                    rdViettel.setChecked(true);

                    break;
                case R.id.rdMobiFone:

                    TYPE_CARD = MOBIFONE;
                    loaiThe = "Mobifone";
                    rdMobifone.setChecked(true);
                    rdVinaphone.setChecked(false);
                    rdViettel.setChecked(false);

                    break;
                case R.id.rdVinaPhone:
                    TYPE_CARD = VINAPHONE;
                    loaiThe = "VinaPhone";

                    rdMobifone.setChecked(false);
                    rdVinaphone.setChecked(true);
                    rdViettel.setChecked(false);
                    break;
            }
        }
    };

    /**
     * Builds a tagged string holding an order code, the user id, the amount, the charge's
     * transaction id as token and a pay-type text. It encrypts the string with AESCryptString and
     * sends the bytes through userDeposit. It returns false if encryption or the call throws.
     */
    private boolean napTienVaoViSapBao(final String amount, final String transaction_id) {
        boolean kq = false;
        AESCryptString aes;
        // dat ordercode theo time
        String currentDateTimeString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // For example, userID 42 gives an order code of "DEP-42-" followed by the 14-digit
        // timestamp. A missing userID gives 0 in both the order code and the userid tag.
        String s = "<result>" + "<ordercode>" + "DEP-" + sp.getInt("userID", 0) + "-" + currentDateTimeString
                + "</ordercode>" + "<userid>" + sp.getInt("userID", 0) + "</userid>" + "<amount>" + amount + "</amount>" + "<token>" + transaction_id
                + "</token>" + "<paytype>" + "Nạp bằng thẻ cào " + loaiThe + "</paytype>" + "</result>";
        try {
            aes = new AESCryptString();
            byte[] value = aes.encryptToByte(s);

            kq = services.userDeposit(value);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return kq;
    }

    /**
     * Called from NapTheTask.doInBackground, so it runs off the UI thread and the network call
     * does not block the screen. It returns the service's raw reply text, or "" when there is no
     * connection or no usable response.
     */
    public String napThe() {
        String merchant_id = "YOUR_MERCHANT_ID";
        String password = "YOUR_MERCHANT_PASSWORD";
        String pin_card = txtMaTheCao.getText().toString().trim(); // mã pin của thẻ
        // The serial is trimmed and upper-cased; the PIN is only trimmed.
        String card_serial = txtSerialTheCao.getText().toString().trim().toUpperCase(); // Số serial của thẻ
        String type_card = TYPE_CARD; // loại thẻ cào
        String ref_code = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());// mã giao dịch đưa lên ngân lượng (nếu có)
        String merchant_account = "billing@merchant.example";          // tài khoản người nhận tiền qua thẻ
        String client_fullname = "";                 // optional
        String client_email = "";                    // optional
        String client_mobile = "";                   // optional

        // Tạo params
        String params = pin_card + '|' + type_card + '|' + ref_code + '|'
                + merchant_account + '|' + client_fullname + '|'
                + client_email + '|' + client_mobile + '|' + card_serial;
        // Response trả về
        String s = "";
        // With no connection s stays "", and onPostExecute shows the retry toast.
        if (MyUtils.checkInternetConnection(this)) {
            // Create request
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Property which holds input parameters
            request.addProperty("merchant_id", merchant_id);
            // The checksum is the MD5 of the params, one more '|', and the password. Only
            // merchant_id, the checksum and the params go in the request, not the password itself.
            request.addProperty("checksum", MyUtils.md5(params + '|' + password));
            request.addProperty("params", params);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Tells ksoap2 to encode the request in the style expected by .NET-style SOAP
            // services.
            envelope.dotNet = true;
            // Set output SOAP object
            envelope.setOutputSoapObject(request);

            // Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 40 * 1000);
            androidHttpTransport.debug = true;

            // Errors from the call are only logged. getResponse below then throws or returns null,
            // leaving s as "".
            try {
                // Invoke web service
                androidHttpTransport.call(SOAP_ACTION, envelope);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Get the response
            try {
                Object respone = envelope.getResponse();
                if (respone != null) {
                    s = respone.toString();
                    Log.d("tag", s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return s; // trả về chuỗi kết quả
    }

    /**
     * Parallel arrays: maLoi[i] is the code and moTa[i] is its message, 11 entries each. Index 0,
     * "00", is success. A code not in the list, such as "02", matches nothing and shows no toast.
     */
    private String[] maLoi = new String[]{"00", "01", "05", "06", "07", "08", "09", "10", "11", "12", "13"};
    private String[] moTa = new String[]{"Giao dịch thành công", "Lỗi chưa xác minh", "Mã thẻ nạp không đúng hoặc đã được sử dụng",
            "Lỗi kết nối với hệ thống xác thực thẻ", "Tài khoản nhận tiền nạp không tồn tại", "Tài khoản truy cập hệ thống nạp thẻ tạm thời bị khóa",
            "Khách hàng đang nạp thẻ bị khóa (do nhập sai mã thẻ liên tiếp)", "Không nạp được tiền vào tài khoản NgânLượng.vn",
            "Hệ thống NgânLượng.vn không sinh được phiếu thu", "Phiếu thu tại NgânLượng.vn không cập nhật được trạng thái Đã thu tiền",
            "Không chuyển tiền được vào tài khoản NgânLượng.vn của người nhận"};

    private class NapTheTask extends AsyncTask<Void, Void, String> {
        MyProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog opens here on the UI thread and is dismissed first thing in
            // onPostExecute.
            dialog = MyProgressDialog.show(NapTheCaoActivity.this, "", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String arr = napThe();
            return arr;
        }

        @Override
        protected void onPostExecute(String arr) {
            dialog.dismiss();
            super.onPostExecute(arr);
            // An empty reply means there was no connection or the call failed.
            if (!arr.equals("")) {

                // The pipe is escaped because split takes a regex.
                String[] values = arr.split("\\|");
                if (values.length > 0) {
                    String error_code = values[0];
                    int viTri = -1;
                    for (int i = 0; i < maLoi.length; i++) {
                        if (maLoi[i].equals(error_code)) {
                            viTri = i;
                            break;
                        }
                    }
                    if (viTri != -1) {
                        String mota;
                        if (viTri == 0) {
                            mota = moTa[0];
                            Toast.makeText(NapTheCaoActivity.this, mota, Toast.LENGTH_SHORT).show();
                            // Field 3 is the default amount. Field 5 takes over when it is neither
                            // empty nor "0", and only its digits are kept, so "50.000 đ" becomes
                            // "50000".
                            String transaction_amount = values[3];
                            if (!values[5].equals("") && !values[5].equals("0")) {
                                transaction_amount = values[5];
                                StringBuffer number = new StringBuffer();
                                for (int i = 0; i < transaction_amount.length(); i++) {
                                    char c = transaction_amount.charAt(i);

                                    if (Character.isDigit(c)) {
                                        number.append(c);
                                    }
                                }
                                transaction_amount = number.toString();
                            }
                            // Field 2 of the reply is passed as the deposit token.
                            String transaction_id = values[2];
                            boolean kq = false;
                            // gửi lại tối đa 5 lần nếu nạp vào ví thất bại
                            for (int i = 0; i < 5; i++) {
                                // onPostExecute runs on the UI thread, so each deposit call made
                                // here runs on that thread.
                                kq = napTienVaoViSapBao(transaction_amount, transaction_id);
                                if (kq) {
                                    break;
                                }
                            }

                            if (kq) { // add card thanh cong
                                try {
                                    // parseInt fails on an empty string or a value beyond int
                                    // range, and then the toast without an amount is shown.
                                    String str = MyUtils.formatMoney(Integer.parseInt(transaction_amount));
                                    Toast.makeText(context, "Đã nạp " + str + " thành công!", Toast.LENGTH_SHORT).show();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Đã nạp thành công!", Toast.LENGTH_SHORT).show();
                                }
                                // The broadcast goes out only when the intent's extras did not set
                                // ONLY_ADD_MONEY_TO_CARD to true.
                                if (isOnlyAddMoneyToCard == false) {
                                    Intent intent = new Intent("ACTION_THANH_TOAN_BANG_VI_SAP_BAO");
                                    sendBroadcast(intent);
                                }
                                // The screen closes only after a successful deposit. If the
                                // deposit fails, the screen stays open even though the card was
                                // already charged.
                                finish();
                            } else {
                                Toast.makeText(context, "Đã nạp Ngân Lượng, nhưng chưa nạp vào Ví Sạp Truyện.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Any listed code other than "00" just shows its description; nothing
                            // is retried.
                            mota = moTa[viTri];
                            Toast.makeText(NapTheCaoActivity.this, mota, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                Toast.makeText(context, "Vui lòng thử lại!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
