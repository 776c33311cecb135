/*
 * Shows the signed-in user's saved publications in a grid and lets the user tick and remove them.
 * onCreateView reads the user ID from the "MyFileRef" preferences, loads that user's saved list
 * from the local Database into arrAnPhamSave, and binds it through CacKyKhacAdapter. One
 * BroadcastReceiver, registered in onCreateView and dropped in onDestroy, drives selection mode.
 * ACTION_CLICK_TUY_CHON shows the checkboxes, item taps flip each item's checkbox flag,
 * ACTION_CLICK_XOA_AN_PHAM marks the ticked items removed and reloads the list, and
 * ACTION_CLICK_XOA_CHECK clears all ticks. The fragment broadcasts ACTION_ICON_CHECK when the list
 * is empty and ACTION_MY_LIBRARY otherwise, so other receivers can react to whether the library
 * has content.
 */
package fensatec.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.quick_action.QuickAction;
import fensatec.android.shop.TaiThongTinActivity;
import fensatec.android.userAdmob.VersionIsUseAdmob;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline_Offline;
import fensatec.android.view.checkVersionAnPham;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScrollableGridView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import sapbao.android.forbes.R;

public class MyLibraryFragment extends Fragment {

    /**
     * Action string that makes the receiver reread the item for maAnPham, refresh the header and
     * redraw the grid.
     */
    public static final String ACTION_REFRESH_UI = "ACTION_REFRESH_UI";
    private Database db;
    private AnPhamSapBao ap = null;
    private AnPhamSapBao anphamCover = null;
    private AnPhamSapBao anphamAddLibrary = null;
    private SharedPreferences sp;
    private WebServices services;
    private File cacheDir;
    private SetImageOnline_Offline setImageLarge, setImageSmall;
    private ScrollableGridView grid;
    private CacKyKhacAdapter adapter;
    private LayoutInflater inflater;
    private int widthScreen, heightScreen, orientation;
    /**
     * Publication ID taken from the "MAANPHAM" extra of the hosting activity's intent, or 0 when
     * absent; it is passed on to login and used by the refresh lookup.
     */
    private int maAnPham = 0;
    private Button btnAddToLibrary;
    private ScrollView scrollViewMain;
    private QuickAction qa = null;
    /**
     * isClickTuyChon is true while checkboxes are shown; isClickCheckBox turns true after the
     * first tap in that mode, and from then on the adapter draws each item's own checkbox state.
     */
    private boolean isClickTuyChon = false, isClickCheckBox = false;
    private ArrayList<Integer> arrCheckBox = new ArrayList<Integer>();
    /**
     * Backing list for the grid; positions from the grid's click listener index straight into it,
     * so it must stay in step with what the adapter reports.
     */
    private ArrayList<AnPhamSapBao> arrAnPhamSave = new ArrayList<AnPhamSapBao>();
    private MyProgressDialog dialog;
    private AddToLibraryTask addToLibraryTask;
    private int isPosition;
    private LinearLayout linearMuaTronBo, linearMua, linearMenu, linearNoAdmob,linearThemVaoTruyenCuaToi;
    private TextView txtTen, txtKy, txtMuaTronBo,txtCacKyKhac;
    private ImageView imgCover, imgAbove, imgLogo;
    private LinearLayout layoutQuangCao;
    private ImageView imageQuangCao;
    public static final int ACTION_GO_TO_LIBRARY = 1;
    public final static String ACTION_LOGIN = "ACTION_LOGIN";
    public final static int ACTION_BUY = 2;
    private ImageView imageTienIch,imageThuVien;
    /**
     * Static, so it is shared by every instance; it is true from onStart until onDestroy.
     */
    public static boolean isExist = false;
    private int heightLarge, widthLarge, heightSmall, widthSmall, heightLogo, widthLogo;
    private Context context = getActivity();
    private Activity activity = getActivity();
    boolean isExit = false;

    public static final String ACTION_CLICK_TUY_CHON = "ACTION_CLICK_TUY_CHON";
    public static final String ACTION_CLICK_XOA_CHECK = "ACTION_CLICK_XOA_CHECK";
    public static final String ACTION_CLICK_XOA_AN_PHAM = "ACTION_CLICK_XOA_AN_PHAM";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebServices instance is created before any view exists, because the price conversion
        // and add-to-library tasks use it later.
        services = new WebServices(getActivity());
        ((Cache)getActivity().getApplication()).getTracker(Cache.TrackerName.APP_TRACKER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything below depends on the activity being attached, since each step calls
        // getActivity().
        View rootView = inflater.inflate(R.layout.activity_order, container, false);
        sp = getActivity().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        widthScreen = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        heightScreen = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        // Replaces the display rotation read just above with the value derived by
        // Cache.changeOrientation from the screen width and height; the column and size choices
        // below compare it with the Surface rotation constants.
        orientation = Cache.changeOrientation(widthScreen, heightScreen);
        // The receiver is registered before the list is loaded; registerReceiver drops any earlier
        // registration, so recreating the view does not stack receivers.
        registerReceiver();

        db = Database.getInstance(getActivity());
        // Builds a per-user folder under the app's external pictures directory, named by the user
        // ID (0 when no one is signed in), with an "Images_AnPham" subfolder inside it; mkdirs
        // also creates any missing parents.
        cacheDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        cacheDir = new File(cacheDir, "Images_AnPham");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        scrollViewMain = (ScrollView) rootView.findViewById(R.id.scrollViewMain);
        txtCacKyKhac = (TextView) rootView.findViewById(R.id.txtCacKyKhac);
        layoutQuangCao = (LinearLayout) rootView.findViewById(R.id.layoutQuangCao);
        imageQuangCao = (ImageView) rootView.findViewById(R.id.imageQuangCao);
        layoutQuangCao.setVisibility(View.GONE);
        linearMenu = (LinearLayout) rootView.findViewById(R.id.linear_footer);
        linearNoAdmob = (LinearLayout) rootView.findViewById(R.id.linNoAdmob);
        linearMuaTronBo = (LinearLayout) rootView.findViewById(R.id.linearMuaTronBo);
        linearMuaTronBo.setVisibility(View.GONE);
        imgCover = (ImageView) rootView.findViewById(R.id.imgCover);
        imgAbove = (ImageView) rootView.findViewById(R.id.imgAbove);
        txtTen = (TextView) rootView.findViewById(R.id.txtTen);
        txtKy = (TextView) rootView.findViewById(R.id.txtKy);
        txtMuaTronBo = (TextView) rootView.findViewById(R.id.txtMuaTronBo);
        grid = (ScrollableGridView) rootView.findViewById(R.id.grid);

        linearMua = (LinearLayout) rootView.findViewById(R.id.linearMua);
        linearMua.setVisibility(View.GONE);
        linearThemVaoTruyenCuaToi = (LinearLayout) rootView.findViewById(R.id.linearThemVaoTruyenCuaToi);
        btnAddToLibrary = (Button) rootView.findViewById(R.id.btnXem);
        // Builds that use ads hide the no-ads panel, and other builds show it.
        if (VersionIsUseAdmob.IS_VERSION_USE_ADMOD) {
            linearNoAdmob.setVisibility(View.GONE);
        } else {
            linearNoAdmob.setVisibility(View.VISIBLE);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A stored userID of 0 or less counts as not signed in, so a tap opens login with
                // ACTION_BUY instead of acting on the item.
                if (sp.getInt("userID", 0) > 0) {
                    // In selection mode a tap only flips the item's checkbox flag and redraws;
                    // outside it, the tap hands the item to checkVersionAnPham.
                    if (isClickTuyChon) {
                        isClickCheckBox = true;
                        if (arrAnPhamSave.get(position).isCheckBox()) {
                            arrAnPhamSave.get(position).setCheckBox(false);
                        } else {
                            arrAnPhamSave.get(position).setCheckBox(true);
                        }

                        initUI();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // Sent after every toggle so listeners can update the delete icon.
                        Intent intent = new Intent("ACTION_ICON_XOA_AN_PHAM");
                        getActivity().sendBroadcast(intent);

                    } else {
                        new checkVersionAnPham((ActionBarActivity) getActivity(), arrAnPhamSave.get(position)).clickView();
                    }
                } else {
                    requestLogin(ACTION_BUY);
                }
            }
        });
        // typeScreen values 1 and 2 are treated as tablets. Tablets get 3 columns at rotation 0 or
        // 180 and 5 at 90 or 270; phones get 2 and 3.
        if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                grid.setNumColumns(3);
            } else {
                grid.setNumColumns(5);
            }
        } else {
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                grid.setNumColumns(2);
            } else {
                grid.setNumColumns(3);
            }
        }
        //Device type is Tablet
        if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
            // The thumbnail width is the screen's shorter side divided by 3.5 on tablets or 2.5 on
            // phones. For example, a 720-pixel-wide phone in portrait gets (int)(720 / 2.5) = 288,
            // and a 1200-pixel-wide tablet gets (int)(1200 / 3.5) = 342.
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                widthSmall = (int) (heightScreen / 3.5);
            } else {
                widthSmall = (int) (widthScreen / 3.5);
            }

        } else {//Device type is Phone
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                widthSmall = (int) (heightScreen / 2.5);
            } else {
                widthSmall = (int) (widthScreen / 2.5);
            }
        }
        Bundle b = getActivity().getIntent().getExtras();
        if (b != null) {
            this.maAnPham = b.getInt("MAANPHAM");
        }
        setImageSmall = new SetImageOnline_Offline(getActivity(), widthSmall);
        // The list is read once here and replaced only after a delete, so items saved elsewhere
        // appear only when the view is created again.
        this.arrAnPhamSave = db.getAll_AnPham_Sapbao_Save(sp.getInt("userID", 0));

        adapter = new CacKyKhacAdapter();
        grid.setAdapter(adapter);
        // Tells listeners whether the library is empty, so they can pick which icons to show.
        if (arrAnPhamSave.size() == 0) {

            Intent intent = new Intent("ACTION_ICON_CHECK");
            getActivity().sendBroadcast(intent);
        } else {
            Intent intent = new Intent("ACTION_MY_LIBRARY");
            getActivity().sendBroadcast(intent);
        }
        return rootView;
    }
    /**
     * Fills the header from ap when it is set. A priced item shows the buy panel and starts a
     * background price conversion; a free item shows the add-to-library panel and is kept as
     * anphamCover.
     */
    private void initUI() {
        if (ap != null) {
            txtTen.setText(ap.getTenLoaiAnPham().toUpperCase());
            txtKy.setText(ap.getTenAnPham());
            // Ad-supported builds zero both price and sale, so every item takes the free branch
            // below.
            if (VersionIsUseAdmob.IS_VERSION_USE_ADMOD) {
                ap.setPriceOnline(0);
                ap.setSaleOnline(0);
            }
            // The item counts as paid only when both sale and price are non-zero.
            if (ap.getSaleOnline() != 0 && ap.getPriceOnline() != 0) {
                linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
                final int gia = ap.getPriceOnline();
                // Works off the UI thread because convertVND2USD calls the web service. Views are
                // touched only in onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    double usd = 0;
                    double usdNhieuKy = 0;
                    int tongTien, soky;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // When online, the converted USD price is stored on ap; when offline, the
                        // last stored value is reused.
                        if (MyUtils.checkInternetConnection(getActivity())) {
                            usd = services.convertVND2USD(gia);
                            ap.setUsd(usd);
                        } else {
                            usd = ap.getUsd();
                        }
                        soky = ap.getSoKy();
                        int giamGia = ap.getGiamGia();
                        // A bundle price applies only to more than one issue. It is the issue
                        // count times the unit price, less the integer percent discount. For
                        // example, 3 issues at 20000 with 10 percent off give 60000 - 60000 * 10 /
                        // 100 = 54000.
                        if (soky != 0 && soky > 1) {
                            tongTien = soky * gia;
                            if (giamGia != 0) {
                                tongTien = tongTien - (tongTien * giamGia / 100);
                            }
                            if (MyUtils.checkInternetConnection(getActivity())) {
                                usdNhieuKy = services.convertVND2USD(tongTien);
                                ap.setUsdNhieuKy(usdNhieuKy);
                            } else {
                                usdNhieuKy = ap.getUsdNhieuKy();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                        // With no issue count the bundle row is hidden, and with more than one it
                        // shows the count. With exactly one, its visibility is left as it was.
                        if (soky == 0) {
                            linearMuaTronBo.setVisibility(View.GONE);
                        } else if (soky > 1) {
                            linearMuaTronBo.setVisibility(View.VISIBLE);
                            String muaTronBo = "MUA " + soky + " KỲ";
                            txtMuaTronBo.setText(muaTronBo.toUpperCase());
                        }
                        linearMua.setVisibility(View.VISIBLE);
                        linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
                    }
                }.execute();
                if (ap.getAllowPreview() == 0) {

                }
            } else {
                linearMua.setVisibility(View.GONE);
                linearThemVaoTruyenCuaToi.setVisibility(View.VISIBLE);
                anphamCover = ap;
            }
            setImageLarge.download(ap, imgCover);
        }
    }

    /**
     * Opens LoginActivity and passes this fragment's name, the current publication ID and the
     * action code, so the login screen knows where the request came from.
     */
    private void requestLogin(int actionLogin) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("fromActivity", MyLibraryFragment.class.getSimpleName());
        intent.putExtra("MAANPHAM", maAnPham);
        intent.putExtra(ACTION_LOGIN, actionLogin);
        startActivity(intent);
    }

    /**
     * Checks the local database, scoped to the signed-in user, to see whether the publication is
     * already saved.
     */
    private boolean isInMyLIB(int maAnPham) {

        return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
    }

    /**
     * Draws arrAnPhamSave as grid cells. getItem and getItemId are placeholders, so callers use
     * the list position directly.
     */
    private class CacKyKhacAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrAnPhamSave.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View v = convertView;
            // A new cell is inflated only when no recycled view is given. Its views are cached in
            // a Holder stored as the tag, so recycled cells skip findViewById.
            if (v == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(R.layout.layout_shop_item, null);
                holder = new Holder();

                holder.imageViewG = (ImageView) v.findViewById(R.id.imageLibraryItem);
                holder.logo = (ImageView) v.findViewById(R.id.logoFree);
                holder.logo.setVisibility(View.GONE);
                holder.imageTuyChon = (ImageView) v.findViewById(R.id.logoXoa);
                holder.imageTuyChon.setVisibility(View.GONE);
                holder.text = (TextView) v.findViewById(R.id.textTitle);
                // A fixed thumbnail size is applied only when heightSmall is positive; otherwise
                // the layout's own size stands.
                if (heightSmall > 0) {
                    holder.imageViewG.setLayoutParams(new RelativeLayout.LayoutParams(widthSmall, heightSmall));
                }
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }
            AnPhamSapBao bao = arrAnPhamSave.get(position);

            // Visibility and checkbox image are set on every bind, not only on inflate, because a
            // recycled cell may still show another item's state.
            if (isClickTuyChon) {
                holder.imageTuyChon.setVisibility(View.VISIBLE);
            } else {
                holder.imageTuyChon.setVisibility(View.GONE);
            }
            if (isClickCheckBox) {
                Log.e("arrAnPhamSave position isCheckBox", position + " + " + arrAnPhamSave.get(position).isCheckBox());
                if (arrAnPhamSave.get(position).isCheckBox()) {
                    holder.imageTuyChon.setImageResource(R.drawable.checkbox_selected1);

                } else {
                    holder.imageTuyChon.setImageResource(R.drawable.checkbox_up);

                }
            } else {
                holder.imageTuyChon.setImageResource(R.drawable.checkbox_up);
            }
            setImageSmall.download(arrAnPhamSave.get(position), holder.imageViewG);
            return v;
        }

        final class Holder {
            ImageView imageViewG, logo, imageTuyChon;
            TextView text;
        }
    }

    private BroadcastReceiver receiver = null;

    private void registerReceiver() {
        // a view made again drops the receiver of the one before
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
        // A single receiver object handles all four actions and branches on the intent's action
        // string.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_REFRESH_UI)) {
                    AnPhamSapBao anpham = db.getAnPham_Sapbao_Save(maAnPham, sp.getInt("userID", 0));
                    // isExit records whether the current publication is still saved for this user.
                    if (anpham == null) {
                        isExit = false;
                    } else {
                        isExit = true;
                    }
                    initUI();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (intent.getAction().equals(ACTION_CLICK_TUY_CHON)) {

                    isClickTuyChon = true;
                    initUI();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }


                if (intent.getAction().equals(ACTION_CLICK_XOA_CHECK)) {

                    // Leaving selection mode clears every tick. isClickCheckBox stays set, but
                    // with all flags false every cell shows the unchecked image.
                    isClickTuyChon = false;
                    for (int i = 0; i < arrAnPhamSave.size(); i++) {
                        arrAnPhamSave.get(i).setCheckBox(false);
                    }
                    initUI();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }


                }

                if (intent.getAction().equals(ACTION_CLICK_XOA_AN_PHAM)) {

                    // Each ticked item is flagged removed and written back to the database,
                    // instead of being taken out of the list in memory.
                    for (int i = 0; i < arrAnPhamSave.size(); i++) {
                        //update lai daxoa trong db
                        if (arrAnPhamSave.get(i).isCheckBox()) {
                            arrAnPhamSave.get(i).setIsRemove(1);
                            db.updateAnPham_Sapbao_Save(arrAnPhamSave.get(i));
                        }
                    }
                    // The list is then reread from the database, so the grid shows whatever rows
                    // the saved-items query returns after the update.
                    arrAnPhamSave = db.getAll_AnPham_Sapbao_Save(sp.getInt("userID", 0));
                    initUI();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // An emptied library sends the same empty-list broadcast as onCreateView.
                    if (arrAnPhamSave.size() == 0) {

                        Intent intentA = new Intent("ACTION_ICON_CHECK");
                        getActivity().sendBroadcast(intentA);
                    }
                }
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_UI));
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_TUY_CHON));
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_XOA_AN_PHAM));
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_XOA_CHECK));
    }

    @Override
    public void onDestroy() {

        // The static flag is cleared here rather than in onStop, so it stays true while the
        // fragment is stopped but not yet destroyed.
        isExist = false;

        // Unregistering removes all four filter registrations of this receiver at once.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    // Hides the footer menu when run
    private Handler handler = new Handler();
    /**
     * The runnable only calls hideMenu, which cancels any other queued run before it hides the
     * footer.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hideMenu();
        }
    };

    @Override
    public void onStart() {
        // Paired with reportActivityStop in onStop, so the analytics session follows the
        // fragment's visible lifetime.
        isExist = true;
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    private void setTimeOutMenu() {

    }

    private void hideMenu() {
        handler.removeCallbacks(runnable);
        if (linearMenu != null) {
            // The hide animation is set before the footer becomes INVISIBLE, so the change is
            // animated and the footer keeps its layout space.
            linearMenu.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_toolbar));
            linearMenu.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Adds anphamAddLibrary to the user's library. The field must be set before execute, because
     * doInBackground reads its ID.
     */
    private class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {

        private MyProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            // The progress dialog is shown on the UI thread before the background work starts, and
            // onPostExecute dismisses it whatever the result.
            dialog = MyProgressDialog.show(getActivity(), "", "");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean kq = false;
            int maAnPham = anphamAddLibrary.getMaAnPham();

            // The server is called only for items not already saved locally. The local row is
            // inserted only when the server reports success, so an item already in the library
            // returns false.
            if (!isInMyLIB(maAnPham)) {
                if (services.addToLibrary(sp.getInt("userID", 0), maAnPham)) {
                    kq = true;
                    db.insertAnPhamSapBao_Save(anphamAddLibrary);
                }
            }

            return kq;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // On success the fragment shows a confirmation toast, opens TaiThongTinActivity with
            // the added item and broadcasts "update.list" so listeners can refresh. On failure it
            // shows a different toast.
            if (result) {
                Toast.makeText(getActivity(), "Đã thêm thành công!", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
                intent.putExtra("ANPHAM", anphamAddLibrary);
                startActivity(intent);
                Intent intent2 = new Intent("update.list");
                getActivity().sendBroadcast(intent2);


            } else {
                Toast.makeText(getActivity(), "Ấn phẩm chưa được thêm!", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            dialog = null;

        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the analytics activity reporting started in onStart.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }
}
