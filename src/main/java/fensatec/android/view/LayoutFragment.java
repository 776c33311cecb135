/*
 * Shows a horizontally paged carousel of issues with VND and USD price buttons, and sends each
 * click to viewing, adding to the user's library, buying, or logging in. onCreate builds the
 * web-service client and lists and registers one broadcast receiver. onViewCreated binds the
 * views, wires the buttons and the scroll scaling, then starts LoadCacKyKhacTask. That task fills
 * arrayAnPham from a file cache or the web service, converts prices to USD in a nested task and
 * installs the adapter. Listeners, the receiver and the tasks share arrayAnPham, ap, anPham, usd
 * and currentPosition, and the price panels lin11, lin22 and lin33 are shown or hidden from them.
 */
package fensatec.android.view;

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
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManagerEx;
import android.support.v7.widget.RecyclerViewEx;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import fensatec.android.MainActivity;
import fensatec.android.ads.AppConfig;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.LauchWebPayPalActivity;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TaiThongTinActivity;
import fensatec.android.shop.ThanhToanVNDActivity;
import fensatec.android.show.PreViewActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import sapbao.android.forbes.R;

/**
 * Support-library fragment whose receiver lives from onCreate to onDestroy, while its views exist
 * only from onViewCreated onward.
 */
public class LayoutFragment extends Fragment{
    
    /**
     * Broadcast action that redraws the carousel and recomputes which price panels show for the
     * centred issue.
     */
    public static final String ACTION_REFRESH_LAYOUT_FRAGMENT = "ACTION_REFRESH_LAYOUT_FRAGMENT";

    public static final int ACTION_GO_TO_LIBRARY = 1;

    /**
     * Extra key under which requestLogin passes its action code to LoginActivity.
     */
    public static final String ACTION_LOGIN = "ACTION_LOGIN";

    /**
     * Action code handed to requestLogin by every login prompt in this class.
     */
    public static final int ACTION_BUY = 2;

    /**
     * Broadcast action whose Serializable extra "click" holds the issue that was tapped; the
     * receiver stores it in anPham.
     */
    public static final String ACTION_CLICK_PREVIEW = "ACTION_CLICK_PREVIEW";

    /**
     * Broadcast action that opens the new-issue dialog built by DialogThongBao.
     */
    public static final String ACTION_AN_PHAM_MOI_LAYOUT = "ACTION_AN_PHAM_MOI_LAYOUT";
    public static boolean isShowThongBaoLayout = false;

    /**
     * Bundle key written by newInstance and read back by getLayoutId.
     */
    private static final String ARG_LAYOUT_ID = "layout_id";
    /**
     * Factory that stores the layout id in the arguments bundle; onCreateView inflates
     * R.layout.layout_list1 whatever id is stored here.
     */
    public static LayoutFragment newInstance(int layoutId) {
        LayoutFragment pageFragment = new LayoutFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_LAYOUT_ID, layoutId);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating, e.g.
     * 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px, and at density 2.0 gives 30.5, truncated to
     * 30 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    static double screenInches;

    /**
     * Issue from the latest ACTION_CLICK_PREVIEW broadcast; preview and AddToLibraryTask both act
     * on it, so it must be set before either runs.
     */
    private AnPhamSapBao anPham;
    private WebServices services;

    private AnPhamSapBao anPhamMoi;
    /**
     * Carousel data, with the newest issue at index 0 and the other issues after it;
     * currentPosition indexes into it.
     */
    private ArrayList<AnPhamSapBao> arrayAnPham;
    /**
     * Other issues returned by the service for the newest issue's type; they are appended to
     * arrayAnPham and cached separately.
     */
    private ArrayList<AnPhamSapBao> arrayAnPhamKyKHac;
    /**
     * Newest issue; its prices feed the buttons and PayPalTask orders from it. It starts as an
     * empty object and becomes null only if loading finds nothing.
     */
    private AnPhamSapBao ap = null;
    private Button btnGia_USD_1,btnGia_VND_1;
    private Button btnGia_USD_2,btnGia_VND_2;
    private RecyclerViewPager mRecyclerView;
    /**
     * Preferences file holding userID, where a value above 0 means logged in, plus heightScreen,
     * typeScreen1 and isCheckAnPham.
     */
    private SharedPreferences sp;
    /**
     * Per-user image folder under the app's external pictures directory.
     */
    private File cacheDir;

    /**
     * Task references are kept so that a new run starts only when none exists yet or the previous
     * one has FINISHED.
     */
    private LoadCacKyKhacTask loadCacKyKhac;
    private AddToLibraryTask addToLibraryTask;

    private int mLayoutId;
    private BroadcastReceiver receiver;
    final Activity activity = getActivity();
    private int maAnPham;
    LinearLayout lin,lin11,lin22,lin33;
    /**
     * Order id from the web service; PayPalTask treats 0 as a failed order.
     */
    private int orderID = -1;

    private Database db;
    private PayPalTask task = null;
    /**
     * Checkout token shared between PayPalTask's background and UI steps; an empty string means no
     * token was obtained.
     */
    private String url = "";

    /**
     * Index of the item centred in the carousel, refreshed on scroll-state changes and on layout
     * changes after the adapter is set.
     */
    int currentPosition = 0;

    /**
     * USD price of the newest single issue, either converted online or taken from the value cached
     * on ap.
     */
    double usd = 0;
    /**
     * Whether the issue being handled is already saved in the local library for the current user.
     */
    boolean isExit = false;
    private Button btnXem;
    /**
     * Registers the receiver here rather than in onViewCreated, so it survives view recreation;
     * its handlers touch views and therefore depend on onViewCreated having already run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutId = R.layout.layout_list1;
        services = new WebServices(getActivity());
        arrayAnPham = new ArrayList<AnPhamSapBao>();
        arrayAnPhamKyKHac = new ArrayList<AnPhamSapBao>();
        // A non-null placeholder lets the buttons' ap != null checks pass before LoadCacKyKhacTask
        // replaces it.
        ap = new AnPhamSapBao();
        // Paired with the unregister call in onDestroy.
        registerReceiver();
        ((Cache) getActivity().getApplication())
                    .getTracker(Cache.TrackerName.APP_TRACKER);
    }

    /**
     * Inflates the fixed carousel layout; the views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_list1, container, false);
    }

    /**
     * Binds views and listeners, then starts loading, so every listener is in place before data
     * arrives.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        btnGia_USD_1 = (Button) v.findViewById(R.id.btnGia_USD_1);
        btnGia_VND_1 = (Button) v.findViewById(R.id.btnGia_VND_1);
        btnGia_USD_2 = (Button) v.findViewById(R.id.btnGia_USD_2);
        btnGia_VND_2 = (Button) v.findViewById(R.id.btnGia_VND_2);
        lin = (LinearLayout) v.findViewById(R.id.lin1);
        lin11 = (LinearLayout) v.findViewById(R.id.lin11);
        lin22 = (LinearLayout) v.findViewById(R.id.lin22);
        lin33 = (LinearLayout) v.findViewById(R.id.lin33);
        btnXem = (Button) v.findViewById(R.id.btnXem_layout_list1);
        mRecyclerView = (RecyclerViewPager) v.findViewById(R.id.list1);

        sp = getActivity().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        db = Database.getInstance(getActivity());

        // The price strip is one seventh of the stored screen height, e.g. 1920 px gives 274 px;
        // if heightScreen was never saved the height is 0.
        LinearLayout.LayoutParams params = null;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                sp.getInt("heightScreen", 0) / 7);
        lin.setLayoutParams(params);

        Log.e("typeScreen1", "" + sp.getFloat("typeScreen1", 4));

        // 15 dp of padding on each side and 5 dp at the bottom, converted to pixels for this
        // device.
        lin.setPadding(dip2px(getActivity(), 15), 0, dip2px(getActivity(), 15),
                dip2px(getActivity(), 5));

        // Images go under a folder named after the userID, so a logged-out user (0) shares folder
        // "0"; each level is created only when missing.
        cacheDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        cacheDir = new File(cacheDir, "Images_AnPham");
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        // Single-issue VND purchase: a logged-in user goes to ThanhToanVNDActivity with the
        // centred issue and isOne true, and anyone else is sent to log in.
        btnGia_VND_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("sp.getInt(\"userID\", 0)", sp.getInt("userID", 0) + " " 
                        + arrayAnPham.get(currentPosition).getMaAnPham());
                if (sp.getInt("userID", 0) > 0) {
                    if (ap != null) {
                            Intent intent = new Intent(getActivity(), ThanhToanVNDActivity.class);
                            intent.putExtra("ANPHAM", arrayAnPham.get(currentPosition));
                            intent.putExtra("isOne", true);
                            startActivity(intent);
                    }
                } else {
                    requestLogin(ACTION_BUY);
                }
            }
        });
        // Multi-issue VND purchase: always passes ap, the newest issue, with isOne false,
        // whichever item is centred.
        btnGia_VND_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sp.getInt("userID", 0) > 0) {
                    if (ap != null) {
                            Intent intent = new Intent(getActivity(), ThanhToanVNDActivity.class);
                            intent.putExtra("ANPHAM", ap);
                            intent.putExtra("isOne", false);
                            startActivity(intent);
                    }
                } else {
                    requestLogin(ACTION_BUY);
                }
            }
        });
        // The USD buttons both go through payPalCash; true orders one issue and false orders the
        // multi-issue bundle.
        btnGia_USD_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payPalCash(true);
            }
        });
        btnGia_USD_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payPalCash(false);
            }
        });

        // A temporary horizontal manager; LoadCacKyKhacTask installs a new one together with the
        // adapter.
        mRecyclerView.setLayoutManager(new LinearLayoutManagerEx(getActivity(),
                LinearLayoutManagerEx.HORIZONTAL, false));
        // A typeScreen1 of 7 or more (4 when unset) is treated as a large screen and gets 50 dp of
        // side padding instead of 25 dp.
        if (sp.getFloat("typeScreen1", 4) >= 7)
            mRecyclerView.setDisplayPadding(dip2px(getActivity(), 50));
        else
            mRecyclerView.setDisplayPadding(dip2px(getActivity(), 25));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLongClickable(true);
        // Scroll handling keeps currentPosition and the price panels in step with the centred item
        // and scales neighbours for a depth effect.
        mRecyclerView.setOnScrollListener(new RecyclerViewEx.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerViewEx recyclerView, int scrollState) {
                // Reads the centred child index each time the scroll state changes, so price logic
                // below uses the item now in the middle.
                currentPosition = mRecyclerView.getCenterXChildPosition();
                // Gives the first two visible children a 10 px right padding once at least two are
                // laid out.
                if (mRecyclerView.getChildAt(1) != null) {
                    View v = mRecyclerView.getChildAt(1);
                    View vp = mRecyclerView.getChildAt(0);
                    v.setPadding(0, 0, 10, 0);
                    vp.setPadding(0, 0, 10, 0);
                }
                // Panel rules: the not-paid build shows only lin22; an item with both a nonzero
                // price and a nonzero sale price shows the price panels via formatBanggia, which
                // are hidden again when the item is already saved; any other item shows only
                // lin22.
                if (arrayAnPham.size() > 0) {
                    boolean checkAP = db.isExistAnPhamSapbao_Save(
                            arrayAnPham.get(currentPosition).getMaAnPham(),
                            sp.getInt("userID", 0));
                    if (AppConfig.IS_VERSION_NOT_PAID) {
                        lin11.setVisibility(View.GONE);
                        lin33.setVisibility(View.GONE);
                        lin22.setVisibility(View.VISIBLE);
                    } else if (arrayAnPham.get(currentPosition).getPriceOnline() != 0
                            && arrayAnPham.get(currentPosition).getSaleOnline() != 0) {
                        formatBanggia();
                        if (checkAP) {
                            lin11.setVisibility(View.INVISIBLE);
                            lin33.setVisibility(View.INVISIBLE);
                            lin22.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lin11.setVisibility(View.INVISIBLE);
                        lin33.setVisibility(View.INVISIBLE);
                        lin22.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onScrolled(final RecyclerViewEx recyclerView, int dx, int dy) {
                // Scales each child's height by its distance from the centred slot; child 0's
                // width is used for every child, so equal widths and at least one laid-out child
                // are assumed.
                final   int   childCount   =   mRecyclerView.getChildCount();
                int   width   =   mRecyclerView.getChildAt(0).getWidth();
                // Left edge a child has when centred, e.g. a 1000 px carousel with 600 px children
                // gives padding 200.
                int padding = (mRecyclerView.getWidth() - width) /2  ;

                for   (int j = 0;   j < childCount;   j++)   {
                    View   v   =   recyclerView.getChildAt(j);
                    float   rate   =   0;
                    // A child left of the centre shrinks from 1.0 toward 0.9 as it moves out: with
                    // padding 200 and width 600, left -100 gives rate 0.5 and scale 0.95, while
                    // left -600 or beyond gives rate 1 and scale 0.9.
                    if   (v.getLeft()   <=   padding)   {
                        if   (v.getLeft()   >=   padding   -   v.getWidth())   {
                            rate   =   (padding   -   v.getLeft())   *   1f   /   v.getWidth();
                        }   else   {
                            rate   =   1;
                        }
                        v.setScaleY(1   -   rate   *   0.1f);
                    }   else   {
                        // A child right of the centre grows from 0.9 toward 1.0 as it approaches:
                        // left 500 gives rate (1000 - 200 - 500) / 600 = 0.5 and scale 0.95, and a
                        // left past 800 keeps rate 0 and scale 0.9.
                        if   (v.getLeft()   <= recyclerView.getWidth()   - padding)   {
                            rate   =   (recyclerView.getWidth()   -   padding   -   v.getLeft())   *   1f   /   v.getWidth();
                        }
                        v.setScaleY(0.9f   +   rate   *   0.1f);
                    }
                }
            }
        });

        // Copies the isCheckAnPham preference into the global flag before loading starts, because
        // the load task zeroes every price when the flag is set.
        if (sp.getBoolean("isCheckAnPham", false))
            AppConfig.IS_VERSION_NOT_PAID = true;
        else
            AppConfig.IS_VERSION_NOT_PAID = false;

        // Loading runs once per view creation; its results fill arrayAnPham and set up the
        // adapter.
        loadCacKyKhac = new LoadCacKyKhacTask();
        loadCacKyKhac.execute();
    }

    /**
     * Returns the id stored by newInstance; it throws if the fragment was created without
     * arguments.
     */
    public int getLayoutId() {
        return getArguments().getInt(ARG_LAYOUT_ID);
    }

    /**
     * Opens PreViewActivity for anPham only when its allowPreview is 1 and a connection exists,
     * showing a notice when offline and a toast when preview is not allowed.
     */
    public void preview(final Context c) {
        if (anPham != null) {
            // kiểm tra có được phép preview
            if (anPham.getAllowPreview() == 1) {
                if (MyUtils.checkInternetConnection(c)) {
                    // Reports the view on a separate thread without waiting for the result, so the
                    // preview opens at once whether or not the report succeeds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            services.updateUserView(sp.getInt("userID", 0),
                                    anPham.getMaAnPham(), 3, 2, Cache.getLocalIpAddress());
                        }
                    }).start();
                    Intent intent = new Intent(getActivity(), PreViewActivity.class);
                    intent.putExtra("ANPHAM", anPham);
                    intent.putExtra("fromActivity", LayoutFragment.class.getSimpleName());
                    startActivity(intent);
                } else {
                    MyUtils.showThongBao(getActivity());
                }
            } else {
                Toast.makeText(getActivity(), "Không được phép xem preview", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Checks the local database, not the server, for the issue under the current userID.
     */
    private boolean isInMyLIB(int maAnPham) {
        return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
    }

    /**
     * One receiver serves all three actions and picks its branch by comparing the action string.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Tap handling: a free issue (sale and price both 0) needs a login, then opens if
                // saved or is added to the library when online; a paid issue opens if saved and
                // otherwise goes to preview.
                if (intent.getAction().equals(ACTION_CLICK_PREVIEW)) {
                    Bundle b = intent.getExtras();
                    anPham = (AnPhamSapBao) b.getSerializable("click");
                    if (anPham != null) {
                        isExit = db.isExistAnPhamSapbao_Save(anPham.getMaAnPham(),
                                sp.getInt("userID", 0));
                        if (anPham.getSaleOnline() == 0 && anPham.getPriceOnline() == 0) { // free
                            if (sp.getInt("userID", 0) > 0) {
                                if (isExit) { // đã có trong LIB
                                    // Ad pattern used for saved issues: a loaded interstitial is
                                    // shown and the issue opens from onAdClosed, which also
                                    // requests the next ad; without a loaded ad the issue opens at
                                    // once.
                                    if (MainActivity.mInterstitialAd != null) {
                                        if (MainActivity.mInterstitialAd.isLoaded()) {
                                            MainActivity.mInterstitialAd.show();
                                        } else
                                            new checkVersionAnPham((ActionBarActivity) getActivity(),
                                                    anPham).clickView();
                                        // The listener is set whether or not the ad was shown and
                                        // replaces any earlier listener on the shared
                                        // interstitial.
                                        MainActivity.mInterstitialAd.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                MainActivity.requestNewInterstitial();
                                                new checkVersionAnPham(
                                                        (ActionBarActivity) getActivity(), anPham)
                                                        .clickView();
                                            }
                                        });
                                    } else
                                        new checkVersionAnPham((ActionBarActivity) getActivity(),
                                                anPham).clickView();

                                } else { // chưa có trong LIB
                                    if (MyUtils.checkInternetConnection(context)) {
                                        if (MainActivity.mInterstitialAd != null) {
                                            if (MainActivity.mInterstitialAd.isLoaded()) {
                                                MainActivity.mInterstitialAd.show();
                                            } else if (addToLibraryTask == null) {
                                                addToLibraryTask = new AddToLibraryTask();
                                                addToLibraryTask.execute();
                                            } else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                addToLibraryTask = new AddToLibraryTask();
                                                addToLibraryTask.execute();
                                            }
                                            // After the ad closes, the next ad is requested and
                                            // the same single-run check guards the add.
                                            MainActivity.mInterstitialAd.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdClosed() {
                                                    MainActivity.requestNewInterstitial();
                                                    if (addToLibraryTask == null) {
                                                        addToLibraryTask = new AddToLibraryTask();
                                                        addToLibraryTask.execute();
                                                    } else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                        addToLibraryTask = new AddToLibraryTask();
                                                        addToLibraryTask.execute();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (addToLibraryTask == null) {
                                                addToLibraryTask = new AddToLibraryTask();
                                                addToLibraryTask.execute();
                                            } else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                addToLibraryTask = new AddToLibraryTask();
                                                addToLibraryTask.execute();
                                            }
                                        }
                                    } else {
                                        MyUtils.showThongBao(getActivity());
                                    }
                                }
                            } else {
                                requestLogin(ACTION_BUY);
                            }
                        } else { // có phí
                            if (isExit) { // đã có trong LIB
                                if (MainActivity.mInterstitialAd != null) {
                                    if (MainActivity.mInterstitialAd.isLoaded()) {
                                        MainActivity.mInterstitialAd.show();
                                    } else
                                        new checkVersionAnPham((ActionBarActivity) getActivity(),
                                                anPham).clickView();
                                    MainActivity.mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            MainActivity.requestNewInterstitial();
                                            new checkVersionAnPham((ActionBarActivity) getActivity(),
                                                    anPham).clickView();
                                        }
                                    });
                                } else
                                    new checkVersionAnPham((ActionBarActivity) getActivity(),
                                            anPham).clickView();
                            } else {
                                preview(context);
                            }
                        }
                    }
                }
                // A load that found no issue left the carousel without items to refresh.
                if (intent.getAction().equals(ACTION_REFRESH_LAYOUT_FRAGMENT) && !arrayAnPham.isEmpty()) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    boolean checkAP = db.isExistAnPhamSapbao_Save(
                            arrayAnPham.get(currentPosition).getMaAnPham(),
                            sp.getInt("userID", 0));
                    if (arrayAnPham.get(currentPosition).getSaleOnline() == 0
                            && arrayAnPham.get(currentPosition).getPriceOnline() == 0) {
                        lin11.setVisibility(View.INVISIBLE);
                        lin33.setVisibility(View.INVISIBLE);
                        lin22.setVisibility(View.VISIBLE);
                    } else if (checkAP) {
                        lin11.setVisibility(View.INVISIBLE);
                        lin33.setVisibility(View.INVISIBLE);
                        lin22.setVisibility(View.VISIBLE);
                    } else {
                        lin11.setVisibility(View.VISIBLE);
                        lin33.setVisibility(View.VISIBLE);
                        lin22.setVisibility(View.GONE);
                    }
                }
                // A new-issue broadcast asks the user whether to reload the cached list.
                if(intent.getAction().equals(ACTION_AN_PHAM_MOI_LAYOUT)){
                    DialogThongBao();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app; the same
        // receiver object is registered for each of the three actions.
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_PREVIEW),
                Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_AN_PHAM_MOI_LAYOUT),
                Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_LAYOUT_FRAGMENT),
                Context.RECEIVER_NOT_EXPORTED);
    }
    /**
     * A single unregister call removes every filter registered for this receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }
    /**
     * Needs a connection; a logged-in user starts at most one PayPalTask at a time, and a
     * logged-out user gets no prompt and nothing happens.
     */
    private void payPalCash(boolean isOne) {
        // check for internet connection
        if (MyUtils.checkInternetConnection(getActivity())) {
            {
                // The voucher code sent to the order service is the literal "noValue".
                String maPhieuGiamGia = "noValue";
                if (sp.getInt("userID", 0) > 0) {
                    if (task == null) {
                        task = new PayPalTask(isOne);
                        task.execute(maPhieuGiamGia);
                    } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                        task = new PayPalTask(isOne);
                        task.execute(maPhieuGiamGia);
                    }
                }
            }
        } else {
            MyUtils.showThongBao(getActivity());
        }
    }
    /**
     * Opens the login screen with OrderActivity's simple name as the origin, the issue id and the
     * action code as extras.
     */
    private void requestLogin(int actionLogin) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("fromActivity", OrderActivity.class.getSimpleName());
        intent.putExtra("MAANPHAM", maAnPham);
        intent.putExtra(ACTION_LOGIN, actionLogin);
        startActivity(intent);
    }

    /**
     * Shows the centred issue's VND price and the USD value in usd, then shows the price panels
     * and hides lin22.
     */
    private void formatBanggia() {
        int gia = arrayAnPham.get(currentPosition).getPriceOnline();
        // Uses the default locale's grouping, e.g. 45000 becomes "45,000 Đ" in an English locale.
        btnGia_VND_1.setText(String.format("%,d", gia) + " Đ");
        // The USD text always comes from the usd field computed for ap, formatted in US style,
        // e.g. 1.9 becomes "$1.90".
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
        btnGia_USD_1.setText(fmt.format(usd));

        lin11.setVisibility(View.VISIBLE);
        lin33.setVisibility(View.VISIBLE);
        lin22.setVisibility(View.GONE);
    }
    /**
     * Creates an order on the server, fetches a checkout token for it, and opens the web checkout;
     * a toast shows the message when no token was obtained.
     */
    private class PayPalTask extends AsyncTask<String, Void, Void> {
        private MyProgressDialog dialog;
        String thongBaoString = "";
        private boolean isOne;

        public PayPalTask(boolean isOne) {
            this.isOne = isOne;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = MyProgressDialog.show(getActivity(), "", "\u0110ang x\u01b0\u0309 ly\u0301...");
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The voucher code passed in by payPalCash.
                String maPhieuGiamGia = params[0];
                // Clearing the shared url keeps a token from an earlier run from being reused.
                url = "";
                if (ap != null) {
                    // A single-issue order uses ap's issue id, while a multi-issue order uses ap's
                    // type, issue count and discount.
                    if (isOne) {
                        orderID = services.getOrderSingleIssue(ap.getMaAnPham(),
                                7, sp.getInt("userID", 0), maPhieuGiamGia);
                    } else {
                        orderID = services.getOrderMultiIssue(ap.getMaLoaiAnPham(),
                                ap.getSoKy(), ap.getGiamGia(), 7, sp.getInt("userID", 0),
                                maPhieuGiamGia);
                    }
                    // A nonzero order id leads to the token request, and an empty token or a zero
                    // order id sets the message shown later.
                    if (orderID != 0) { // tạo đơn hàng thành công
                        // lấy url
                        url = services.getPayPalUrl(orderID);
                        if (url.equals(""))
                            thongBaoString = "Token can't create";
                    } else
                        thongBaoString = "Không tạo được đơn hàng.";
                }
            } catch (Exception e) {
                // An exception leaves url empty, so onPostExecute takes the toast path.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread; the dialog is dismissed on both outcomes.
            if (!url.equals("")) {
                launchMyWeb(url);
            } else {
                Toast.makeText(getActivity(), thongBaoString, Toast.LENGTH_SHORT).show();
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * Appends the token as a query parameter to the express-checkout address and opens it in
         * LauchWebPayPalActivity; the local url shadows the field.
         */
        private void launchMyWeb(String token) {
            String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token="
                    + token;
            Intent intent = new Intent(getActivity(), LauchWebPayPalActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }
    /**
     * Adds anPham to the user's library on the server and, on success, to the local database; true
     * only when both happen.
     */
    private class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {
        private MyProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = MyProgressDialog.show(getActivity(), "", "");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean kq = false;
            // Re-checks the local library first, so an already saved issue returns false without
            // calling the service.
            if (!isInMyLIB(anPham.getMaAnPham())) {
                if (services.addToLibrary(sp.getInt("userID", 0), anPham.getMaAnPham())) {
                    kq = true;
                    // insert db
                    anPham.setUserID(sp.getInt("userID", 0));
                    db.insertAnPhamSapBao_Save(anPham);
                }
            }
            return kq;
        }

        /**
         * On success, opens the issue's info screen and broadcasts "update.list"; otherwise a
         * toast says it was not added.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(getActivity(), "Đã thêm thành công!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
                intent.putExtra("ANPHAM", anPham);
                startActivity(intent);
                Intent intent2 = new Intent("update.list");
                getActivity().sendBroadcast(intent2);
            } else
                Toast.makeText(getActivity(), "Ấn phẩm chưa được thêm!", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * Loads the carousel items, hiding the price strip and showing a progress dialog while it
     * runs.
     */
    private class LoadCacKyKhacTask extends AsyncTask<Void, Void, Void> {
        private MyProgressDialog dialog = new MyProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = MyProgressDialog.show(getActivity(), "", "");
            lin.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            
            // A cached list, when present, is used as is and the network is skipped.
            Object o = MyUtils.loadListFromFile(getActivity(), "CACHE_AN_PHAM_LIST");
            if (o == null) {
                // With no cached list, fetches the newest issue (102 is passed through as is),
                // caches it on success, and falls back to the cached single issue on failure.
                ap = services.layKyMoiNhat(102, sp.getInt("userID", 0));
                if (ap == null) {
                    ap = (AnPhamSapBao) MyUtils.loadListFromFile(getActivity(),
                            "CACHE_AN_PHAM");
                } else {
                    MyUtils.writeListToFile(getActivity(), ap, "CACHE_AN_PHAM");
                }
                // Nothing found either way leaves ap null, which onPostExecute uses to stop early.
                if (ap == null)
                    return null;
                // The newest issue goes in first, so index 0 is ap on both the network and cached
                // paths.
                arrayAnPham.add(ap);
                arrayAnPhamKyKHac = services.getCacKyKhac(ap.getMaAnPham(), ap.getMaLoaiAnPham(),
                        sp.getInt("userID", 0));
                for (int i = 0; i < arrayAnPhamKyKHac.size(); i++) {
                    arrayAnPham.add(arrayAnPhamKyKHac.get(i));
                }
                // Always true here because ap was just added, so both caches are rewritten on
                // every network load.
                if (arrayAnPham.size() > 0) {
                    MyUtils.writeListToFile(getActivity(), arrayAnPham, "CACHE_AN_PHAM_LIST");
                    MyUtils.writeListToFile(getActivity(), arrayAnPhamKyKHac,
                            "CAC_AN_PHAM_KY_KHAC");
                }
            } else {
                // The cached list replaces arrayAnPham, and its first element becomes ap.
                arrayAnPham = (ArrayList<AnPhamSapBao>) o;
                ap = arrayAnPham.get(0);
                Log.e("user id click",""+arrayAnPham.get(0).getUserID());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.e("arrayAnPham Post", "" + arrayAnPham.size());
            // With no issue, only the dialog is dismissed: the strip stays hidden and no adapter
            // is set.
            if (ap == null) {
                dialog.dismiss();
                return;
            }
            // The not-paid build zeroes both prices on every item, so every later panel check
            // treats the item as free.
            if (AppConfig.IS_VERSION_NOT_PAID) {
                for (int i = 0; i < arrayAnPham.size(); i++) {
                    arrayAnPham.get(i).setPriceOnline(0);
                    arrayAnPham.get(i).setSaleOnline(0);
                }
            }
            // Base VND price of the newest issue; the nested task converts it and uses it for the
            // bundle total.
            final int gia = ap.getPriceOnline();
            if (gia == 0) {
                btnGia_USD_1.setText("");
            }
            // Currency conversion runs off the UI thread; when offline, the USD values stored
            // earlier on ap are used instead.
            new AsyncTask<Void, Void, Void>() {
                int soky;
                int giamGia;
                int tongTien;
                double usdNhieuKy = 0;
                @Override
                protected Void doInBackground(Void... params) {
                    if (MyUtils.checkInternetConnection(getActivity())) {
                        usd = services.convertVND2USD(gia);
                        ap.setUsd(usd);
                    } else
                        usd = ap.getUsd();
                    soky = ap.getSoKy();
                    giamGia = ap.getGiamGia();
                    // The bundle total applies only when more than one issue is in the bundle:
                    // e.g. 12 issues at 30000 with a 15 percent discount gives 360000 - 360000 *
                    // 15 / 100 = 306000, with integer division truncating.
                    if (soky != 0 && soky > 1) {
                        tongTien = soky * gia;
                        if (giamGia != 0) {
                            tongTien = tongTien - tongTien * giamGia / 100;
                        }
                        if (MyUtils.checkInternetConnection(getActivity())) {
                            usdNhieuKy = services.convertVND2USD(tongTien);
                            ap.setUsdNhieuKy(usdNhieuKy);
                        } else
                            usdNhieuKy = ap.getUsdNhieuKy();
                    }
                    return null;
                }
                // Fills the price texts, then installs the adapter and a one-shot layout listener
                // that sets the first panel state.
                @Override
                protected void onPostExecute(Void result) {
                    NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
                    btnGia_USD_1.setText(fmt.format(usd));
                    if (soky != 0 && soky > 1) {
                        btnGia_VND_2.setText(String.format("%,d", tongTien) + " Đ");
                        btnGia_USD_2.setText(fmt.format(usdNhieuKy));
                    }
                    dialog.dismiss();
                    lin.setVisibility(View.VISIBLE);
                    lin22.setVisibility(View.GONE);
                    // A new horizontal manager is set along with the adapter.
                    mRecyclerView.setLayoutManager(new LinearLayoutManagerEx(getActivity(),
                            LinearLayoutManagerEx.HORIZONTAL, false));
                    mRecyclerView.setAdapter(new LayoutAdapter(getActivity(), mRecyclerView,
                            arrayAnPham));
                    // The listener runs on every layout until a second child exists, then removes
                    // itself, after updating currentPosition and the panels one last time.
                    mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (mRecyclerView.getChildAt(1) != null) {
                                View v2 = mRecyclerView.getChildAt(1);
                                v2.setScaleY(0.9f);
                                v2.setPadding(0, 0, 10, 0);
                                mRecyclerView.getChildAt(0).setPadding(0, 0, 10, 0);
                                mRecyclerView.removeOnLayoutChangeListener(this);
                            }

                            currentPosition = mRecyclerView.getCenterXChildPosition();
                            if (AppConfig.IS_VERSION_NOT_PAID) {
                                lin11.setVisibility(View.GONE);
                                lin33.setVisibility(View.GONE);
                                lin22.setVisibility(View.VISIBLE);
                            } else {
                                if (arrayAnPham.size() > 0) {
                                    // Here an item counts as free when either price is 0; a saved
                                    // item then hides the price panels whatever its price.
                                    if (arrayAnPham.get(currentPosition).getPriceOnline() == 0
                                            || arrayAnPham.get(currentPosition).getSaleOnline() == 0) {
                                        lin11.setVisibility(View.GONE);
                                        lin33.setVisibility(View.GONE);
                                        lin22.setVisibility(View.VISIBLE);
                                    } else {
                                        formatBanggia();
                                    }
                                    boolean b = db
                                            .isExistAnPhamSapbao_Save(arrayAnPham.get(currentPosition)
                                                    .getMaAnPham(), sp.getInt("userID", 0));
                                    if (b) {
                                        lin11.setVisibility(View.GONE);
                                        lin33.setVisibility(View.GONE);
                                        lin22.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                    // The view button starts hidden, but its listener is still attached.
                    btnXem.setVisibility(View.GONE);

                    // Broadcasts ACTION_CLICK_FREE with click "btnXem", then opens the centred
                    // issue's info if it is saved, or otherwise starts AddToLibraryTask, which
                    // acts on anPham.
                    btnXem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("currentPosition btnXem", "" + currentPosition);
                            if (sp.getInt("userID", 0) > 0) {
                                Intent intentap = new Intent();
                                intentap.setAction("ACTION_CLICK_FREE");
                                Bundle bundle = new Bundle();
                                bundle.putString("click", "btnXem");
                                intentap.putExtras(bundle);
                                getActivity().sendBroadcast(intentap);
                                isExit = db.isExistAnPhamSapbao_Save(
                                        arrayAnPham.get(currentPosition).getMaAnPham(),
                                        sp.getInt("userID", 0));
                                if (isExit) {
                                    Intent intent = new Intent(getActivity(),
                                            TaiThongTinActivity.class);
                                    intent.putExtra("ANPHAM",
                                            arrayAnPham.get(currentPosition));
                                    startActivity(intent);
                                } else {
                                    if (MyUtils.checkInternetConnection(getActivity())) {
                                        if (addToLibraryTask == null) {
                                            addToLibraryTask = new AddToLibraryTask();
                                            addToLibraryTask.execute();
                                        } else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                            addToLibraryTask = new AddToLibraryTask();
                                            addToLibraryTask.execute();
                                        }
                                    } else {
                                        MyUtils.showThongBao(getActivity());
                                    }
                                }
                            } else {
                                requestLogin(ACTION_BUY);
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    /**
     * Analytics start and stop reporting follow the fragment's onStart and onStop, attributed to
     * the host activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }
    /**
     * Shows a dialog that cannot be cancelled, whose yes button reloads the cached list into a new
     * adapter and whose no button just closes it.
     */
    private void DialogThongBao() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Thông báo");
        LayoutInflater infalter = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = infalter.inflate(R.layout.custom_dialog, null);
        ((TextView) v.findViewById(R.id.txt_custom_dialog)).setText("Thông báo");
        alertDialogBuilder.setCustomTitle(v);
        alertDialogBuilder
                .setMessage("Có ấn phẩm mới phát hành. Bạn có muốn cập nhật?")
                .setCancelable(false)
                .setPositiveButton("có", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the list that the file cache holds now and replaces arrayAnPham;
                        // ap and the price texts are left unchanged.
                        arrayAnPham = (ArrayList<AnPhamSapBao>) MyUtils.loadListFromFile(getActivity(),"CACHE_AN_PHAM_LIST");
                        mRecyclerView.setAdapter(new LayoutAdapter(getActivity(), mRecyclerView, arrayAnPham));
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                })
                .setNegativeButton("không", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
