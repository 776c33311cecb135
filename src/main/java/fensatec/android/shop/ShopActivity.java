/*
 * Acts as a router with no layout of its own. When online, it asks the web service for the latest
 * issue for the fixed value 102 and the stored user. It then opens NotDownloadedActivity if that
 * issue is already in the local library, or OrderActivity if it is not, and finishes itself so the
 * back button skips it. When offline it shows a notice dialog and stays open.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;

import sapbao.android.forbes.R;

public class ShopActivity extends Activity {
    private WebServices services;
    private SharedPreferences sp;
    private Database db;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        services = new WebServices(this);
        db = Database.getInstance(this);
        if (checkInternetConnection()) {
            // A missing userID is sent as 0. The result is used without a null check, so the
            // service is relied on to return an object.
            AnPhamSapBao ap = services.layKyMoiNhat(102, sp.getInt("userID", 0));
            int maAnPhamDangChon = ap.getMaAnPham();
            if (isInMyLIB(maAnPhamDangChon)) {// nếu đã có trong tủ sách của tôi
                // The detail screen gets the issue id plus its type code and type name; the order
                // screen below gets only the id.
                Intent intent = new Intent(ShopActivity.this, NotDownloadedActivity.class);
                intent.putExtra("MAANPHAM", maAnPhamDangChon);
                intent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
                intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
                startActivity(intent);
            } else {
                // màn hình đặt mua
                Intent intent = new Intent(ShopActivity.this, OrderActivity.class);
                intent.putExtra("MAANPHAM", ap.getMaAnPham());
                startActivity(intent);
            }
            // Runs after startActivity so that back from the next screen does not return to this
            // empty screen.
            finish();
        } else
            showThongBao();
    }

    /**
     * Looks up the issue in the local database for the stored user, with 0 when no userID is
     * stored.
     */
    private boolean isInMyLIB(int maAnPham) {
        return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
    }

    private void showThongBao() {
        View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Thông báo").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog; the activity stays open with no
                    // content behind it.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        dialog.show();

    }

    private boolean checkInternetConnection() {
        // Uses the application context so the check does not depend on this activity instance.
        return MyUtils.checkInternetConnection(getApplicationContext());
    }
}
