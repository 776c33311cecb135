/*
 * Shows a grid of article thumbnails for one category; tapping a cell broadcasts the chosen
 * position and closes the screen. onCreate sizes the thumbnails and picks the column count from a
 * stored screen type and the current rotation. It reads the start position and category from the
 * intent extras, then starts KhoiTaoTask. The task loads the articles from WebServices, or after a
 * configuration change reuses the list, adapter and image loader handed over through ObjectSave,
 * and then binds MyAdapter to the grid. The flag isOnRetainNonConfigurationInstance is shared by
 * onCreate, the task and onDestroy, and decides whether the progress dialog shows, whether the
 * network is used and whether the image cache is torn down.
 */
package fensatec.android.explore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.SB_ArticleINFO;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnlineArticle;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ThumbArticleListActivity extends Activity {
    private LayoutInflater inflater;
    private ArrayList<SB_ArticleINFO> articleList = new ArrayList<SB_ArticleINFO>();
    private MyAdapter adapter;
    private WebServices services;
    /**
     * Passed with categoryID and isMark to getArticleList; neither topN nor isMark changes during
     * the activity's life.
     */
    private int topN = 11;
    private int isMark = 1;
    private int categoryID;
    private int orientation;
    private Database db;
    private GridView gv;
    /**
     * Grid position to scroll to once the adapter is set: it comes from the intent, or from
     * ObjectSave after a configuration change.
     */
    private int viTri;
    private KhoiTaoTask task;
    private MyProgressDialog dialog;
    private float density;
    private ImageView btnClose;
    private SharedPreferences sp;
    /**
     * Thumbnail size in pixels. heightImageView stays 0 until the first cell is built, which
     * derives it from widthImageView and the placeholder's aspect ratio.
     */
    private int widthImageView, widthScreen, heightImageView = 0,
            heightScreen;
    private SetImageOnlineArticle setOnline;
    private ObjectSave obj = null;
    /**
     * Set when this instance was rebuilt from retained state, or when it is about to hand its
     * state to the next one. In both cases onDestroy leaves the task and the image cache alone,
     * and the task skips the dialog and the network.
     */
    private boolean isOnRetainNonConfigurationInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_thumb);
        widthScreen = getWindowManager().getDefaultDisplay().getWidth();
        heightScreen = getWindowManager().getDefaultDisplay().getHeight();
        orientation = getWindowManager().getDefaultDisplay().getOrientation();
        // The rotation used below comes from Cache.changeOrientation on the screen size and
        // replaces the value the display reports.
        orientation = Cache.changeOrientation(widthScreen, heightScreen);

        db = Database.getInstance(this);
        services = new WebServices(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        density = this.getResources().getDisplayMetrics().density;
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        // Image width is a quarter of one screen side less a margin of 20 dp, or 40 dp in the
        // other branch; which side is used depends on the stored typeScreen and the rotation.
        // Example: typeScreen 0, ROTATION_0, height 1280 and density 2 give (1280 - 80) / 4 = 300
        // px.
        if (sp.getInt("typeScreen", 0) == 2
                || sp.getInt("typeScreen", 0) == 1) {
            if (orientation == Surface.ROTATION_90
                    || orientation == Surface.ROTATION_270) {
                widthImageView = (heightScreen - (int) (density * 20)) / 4;
            } else {
                widthImageView = (widthScreen - (int) (density * 20)) / 4;
            }
        } else {
            if (orientation == Surface.ROTATION_90
                    || orientation == Surface.ROTATION_270) {
                widthImageView = (widthScreen - (int) (density * 20 * 2)) / 4;
            } else {
                widthImageView = (heightScreen - (int) (density * 20 * 2)) / 4;
            }
        }

        gv = (GridView) findViewById(R.id.gridview);
        btnClose = (ImageView) findViewById(R.id.btnShowClose);

        // Column count is 3 or 2 for typeScreen 1 or 2, and 2 or 1 otherwise. The larger count is
        // used whenever the rotation is neither 0 nor 180.
        if (sp.getInt("typeScreen", 0) == 2
                || sp.getInt("typeScreen", 0) == 1) {
            if (orientation != Surface.ROTATION_0
                    && orientation != Surface.ROTATION_180) {
                gv.setNumColumns(3);
            } else {
                gv.setNumColumns(2);
            }
        } else {
            if (orientation != Surface.ROTATION_0
                    && orientation != Surface.ROTATION_180) {
                gv.setNumColumns(2);
            } else {
                gv.setNumColumns(1);
            }
        }

        Bundle bundle = getIntent().getExtras();
        // Without extras, viTri and categoryID keep their default of 0.
        if (bundle != null) {
            viTri = bundle.getInt("viTri");
            categoryID = bundle.getInt("categoryID");
        }

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    final int position, long id) {
                // The tapped position goes back in the viTri extra of a broadcast, not as an
                // activity result, and this screen closes straight away.
                Intent intent = new Intent("resume.chuyenmuc_noibat");
                intent.putExtra("viTri", position);
                sendBroadcast(intent);
                finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A non-null value means the activity is being rebuilt after a configuration change. The
        // retained image loader is reused so its cache survives, and the list and adapter are
        // taken from obj later in the task.
        obj = (ObjectSave) getLastNonConfigurationInstance();
        if (obj != null) {
            isOnRetainNonConfigurationInstance = true;
            setOnline = obj.getSetOnline();
        } else {
            setOnline = new SetImageOnlineArticle(this, widthImageView);
        }

        task = new KhoiTaoTask();
        task.execute();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Runs before a destroy caused by a configuration change. Setting the flag first keeps
        // onDestroy from cancelling the task and clearing the image cache that goes to the next
        // instance. The grid's selected position is saved as viTri and restored in onPostExecute.
        isOnRetainNonConfigurationInstance = true;
        obj = new ObjectSave();
        obj.setArticleList(articleList);
        obj.setSetOnline(setOnline);
        obj.setAdapter(adapter);
        obj.setViTri(gv.getSelectedItemPosition());
        return obj;
    }

    private boolean checkInternetConnection() {
        return MyUtils.checkInternetConnection(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Teardown runs only on a real exit; once state has been retained, the image loader and
        // list belong to the next instance.
        if (!isOnRetainNonConfigurationInstance) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            if (adapter != null) {
                adapter = null;
            }
            if (gv != null) {
                gv = null;
            }
            destroy();
        }
    }

    /**
     * Clears the image loader's cache and drops the list. After this setOnline is null, so it must
     * run only when no more cells will be drawn.
     */
    public void destroy() {
        setOnline.clearCache();
        setOnline = null;
        if (articleList.size() > 0) {
            articleList.clear();
            articleList = null;
        }
    }

    /**
     * Loads the article list in the background and binds the adapter on the main thread. The
     * progress dialog opened in onPreExecute is closed in onPostExecute or onCancelled.
     */
    private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isOnRetainNonConfigurationInstance) {
                dialog = MyProgressDialog.show(ThumbArticleListActivity.this,
                        "", "");
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (!isCancelled()) {
                if (isOnRetainNonConfigurationInstance) {
                    articleList = obj.getArticleList();
                } else {
                    // When offline the list keeps its current value, which is empty for a fresh
                    // instance. onPostExecute then binds no adapter and only dismisses the dialog.
                    if (checkInternetConnection())
                        articleList = services.getArticleList(topN, categoryID,
                                isMark);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The grid gets an adapter only when there is at least one article. The retained
            // branch also takes the saved position in place of the one from the intent.
            if (!isCancelled()) {
                if (articleList.size() > 0) {
                    if (isOnRetainNonConfigurationInstance) {
                        adapter = obj.getAdapter();
                        viTri = obj.getViTri();
                    } else {
                        adapter = new MyAdapter();
                    }
                    gv.setAdapter(adapter);
                    gv.setSelection(viTri);
                }
            }
            // The dialog is dismissed in every case, including an empty result.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articleList.size();
        }

        @Override
        public Object getItem(int position) {
            return articleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder_Horizoltal hodel;
            // New cells are inflated and their views looked up once, then kept in the tag so
            // recycled cells skip findViewById.
            if (v == null) {
                hodel = new ViewHolder_Horizoltal();
                v = inflater.inflate(R.layout.thumb_items_explore, null);
                hodel.textTitle = (TextView) v.findViewById(R.id.textTitle);
                hodel.image1 = (ImageView) v.findViewById(R.id.imageItem1);
                hodel.image2 = (ImageView) v
                        .findViewById(R.id.imageItem2);
                hodel.txtPage1 = (TextView) v.findViewById(R.id.textItem1);
                hodel.txtPage2 = (TextView) v.findViewById(R.id.textItem2);
                hodel.txtPage1.setVisibility(View.GONE);
                hodel.txtPage2.setVisibility(View.GONE);

                // thiet lap chieu cao cua mot anh thu nho
                if(heightImageView == 0){
                    // Only the bounds of the placeholder drawable are decoded, not its pixels. Its
                    // height/width ratio scales widthImageView: a 100 x 150 placeholder and a
                    // width of 300 give 300 * 1.5 = 450. The result is stored in the field, so
                    // every later cell reuses it.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_placeholder_small, opts);
                    int widthImage = opts.outWidth;
                    int heightImage = opts.outHeight;
                    float rati = (float) heightImage / (float) widthImage;
                    heightImageView = (int) ((float) widthImageView * rati);
                }

                // If no positive height was derived, the images keep the size their layout gives
                // them.
                if (heightImageView > 0) {
                    hodel.image1.setLayoutParams(new LinearLayout.LayoutParams(
                            widthImageView, heightImageView));
                    hodel.image2.setLayoutParams(new LinearLayout.LayoutParams(
                            widthImageView, heightImageView));
                    hodel.image1.setScaleType(ImageView.ScaleType.FIT_XY);
                    hodel.image2.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                v.setTag(hodel);
            } else {
                hodel = (ViewHolder_Horizoltal) v.getTag();
            }

            if (articleList.size() > 0) {
                SB_ArticleINFO article = articleList.get(position);
                hodel.textTitle.setText(article.getArticleTitle());
                setOnline.download(article.getPageUrl1(), hodel.image1);
                // Single-page articles still pass null to the loader for the second image and
                // clear its drawable. This way a recycled cell does not show the previous
                // article's second page.
                if (article.getDoublePage()) {
                    setOnline.download(article.getPageUrl2(), hodel.image2);
                } else {
                    setOnline.download(null, hodel.image2);
                    hodel.image2.setImageDrawable(null);
                }
            }

            return v;
        }
    }

    /**
     * Holds the child views of one grid cell; both page labels are hidden when the cell is
     * created.
     */
    public static class ViewHolder_Horizoltal {
        public ImageView image1;
        public ImageView image2;
        public TextView textTitle;
        public TextView txtPage1;
        public TextView txtPage2;
    }

    /**
     * Carries the list, image loader, adapter and grid position from an activity destroyed for a
     * configuration change to its replacement, through onRetainNonConfigurationInstance and
     * getLastNonConfigurationInstance.
     */
    private class ObjectSave {
        private ArrayList<SB_ArticleINFO> articleList = new ArrayList<SB_ArticleINFO>();
        private SetImageOnlineArticle setOnline;
        private MyAdapter adapter;
        private int viTri;

        public ArrayList<SB_ArticleINFO> getArticleList() {
            return articleList;
        }

        public void setArticleList(ArrayList<SB_ArticleINFO> articleList) {
            this.articleList = articleList;
        }

        public SetImageOnlineArticle getSetOnline() {
            return setOnline;
        }

        public void setSetOnline(SetImageOnlineArticle setOnline) {
            this.setOnline = setOnline;
        }

        public MyAdapter getAdapter() {
            return adapter;
        }

        public void setAdapter(MyAdapter adapter) {
            this.adapter = adapter;
        }

        public int getViTri() {
            return viTri;
        }

        public void setViTri(int viTri) {
            this.viTri = viTri;
        }
    }
}
