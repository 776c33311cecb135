/*
 * Starts a PayPal payment for one publication. payPalCash checks connectivity and login, then runs
 * PayPalTask, which creates an order through WebServices and asks for a PayPal value for it. The
 * UI step opens that value in LauchWebPayPalActivity or shows a toast. orderID, url and dialog are
 * fields shared between the background and UI steps.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

public class ThanhToanPayPal {
    /**
     * Holds -1 until the first order; a returned 0 is treated as no order, and no PayPal value is
     * requested.
     */
    private int orderID = -1;
    private Activity activity;
    private PayPalTask task = null;
    private MyProgressDialog dialog = null;
    private Context context;
    /**
     * Reset to "" at the start of each run so a failed run cannot reuse the previous run's value.
     */
    private String url = "";
    private AnPhamSapBao ap;
    private SharedPreferences sp;
    private WebServices services;

    public ThanhToanPayPal(Activity at, AnPhamSapBao anpham) {
        activity = at;
        context = activity;
        ap = anpham;
        sp = activity.getSharedPreferences("MyFileRef", Activity.MODE_PRIVATE);
        services = new WebServices(activity);
    }

    /**
     * Does nothing offline; a stored userID of 0 or less sends the user to login, and a task
     * already running blocks a new one. The coupon argument is always the fixed string "noValue".
     */
    public void payPalCash(boolean isOne) {
        if (MyUtils.checkInternetConnection(context)) {
            String maPhieuGiamGia = "noValue";
            if (sp.getInt("userID", 0) > 0) {
                if (task == null) {
                    task = new PayPalTask(isOne);
                    task.execute(maPhieuGiamGia);
                } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                    task = new PayPalTask(isOne);
                    task.execute(maPhieuGiamGia);
                }
            } else {
                requestLogin();
            }
        }
    }

    private class PayPalTask extends AsyncTask<String, Void, Void> {
        private boolean isOne;

        public PayPalTask(boolean isOne) {
            this.isOne = isOne;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = MyProgressDialog.show(activity, "", "\u0110ang x\u01b0\u0309 ly\u0301...");
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String maPhieuGiamGia = params[0];
                url = "";
                if (ap != null) {
                    // isOne selects a single-issue order by publication id; otherwise a
                    // multi-issue order uses the type id, issue count and discount.
                    if (isOne) {
                        orderID = services.getOrderSingleIssue(ap.getMaAnPham(), 7,
                                sp.getInt("userID", 0), maPhieuGiamGia);
                    } else {
                        orderID = services.getOrderMultiIssue(ap.getMaLoaiAnPham(), ap.getSoKy(),
                                ap.getGiamGia(), 7, sp.getInt("userID", 0), maPhieuGiamGia);
                    }
                    if (orderID != 0) {
                        url = services.getPayPalUrl(orderID);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!url.equals("")) {
                launchMyWeb(url);
            } else {
                Toast.makeText(activity, "Vui lo\u0300ng th\u01b0\u0309 la\u0323i!", Toast.LENGTH_SHORT).show();
            }

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * The value returned by getPayPalUrl is appended as the token parameter of the
         * express-checkout address and passed as the "url" extra.
         */
        private void launchMyWeb(String token) {
            String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&" + "token=" + token;

            Intent intent = new Intent(activity, LauchWebPayPalActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Also finishes the calling activity, so the user returns to login rather than to the purchase
     * screen.
     */
    private void requestLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
