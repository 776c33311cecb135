/*
 * Builds each row of a publication list and drives the offline download of an item from that row.
 * getView reads page counts from the database to show an item as not started, partly downloaded or
 * complete, and may restart TaiThongTinTask or DownloadImageTask for the row recorded in Cache. A
 * tap opens SimpleViewPagerActivity once pages are in the database; otherwise TaiThongTinTask
 * first fetches the page list and first page. A long press offers delete and archive. The tasks
 * share the folder, folder_thumb and arrayPage fields with downloadFullBitmap and
 * downloadThumbBitmap, and mark the busy item in the "LibraryDownloading" preference.
 */
package fensatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.quick_action.ActionItem;
import fensatec.android.quick_action.QuickAction;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOffline;
import fensatec.android.utils.Utils;
import fensatec.android.webservice.WebServices;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.serialization.PropertyInfo;

import sapbao.android.forbes.R;

public class MyListAdapter extends ArrayAdapter<AnPhamSapBao> {
	/**
	 * Per-row state, built fresh on every getView call. The tasks and the Cache holder fields keep
	 * a reference to it to reach the row's views, and they identify the item by maAnPham.
	 */
	public static class ViewHolder {
		ImageView image;
		Button btnList;
		TextView txtTenAnPham;
		int maAnPham;
		ProgressBar progressBar;
		ProgressBar progressBarItem;
		AnPhamSapBao anpham;
		int position = 0;

		// luu lai so trang co the di xuong
		int numberDownloaded = 0;
		/**
		 * Total pages the database records for this item and user. It is compared with
		 * numberDownloaded to pick the row's look.
		 */
		int pageSum = 0;
		/**
		 * Holds one of the state constants. getView sets DOWNLOADING_STATE when no page is stored
		 * and RESUME_STATE for a partial download.
		 */
		int state = 0;
	}

	private static final int DOWNLOADING_STATE = 0;
	private static final int PAUSE_STATE = 1;
	private static final int RESUME_STATE = 2;
	private Activity context;
	/**
	 * Page list shared by kiemTraThongTin, DownloadImageTask and TaiThongTinTask. Each of them
	 * reassigns it, so its content is whatever the last of them loaded.
	 */
	private ArrayList<Page> arrayPage = new ArrayList<Page>();
	private ArrayList<TOC> listToc = new ArrayList<TOC>();
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	private DownloadImageTask task;
	/**
	 * Static, so every adapter instance uses the Database instance fetched by the most recent
	 * constructor.
	 */
	private static Database db;
	/**
	 * Image folder of the current item. Each task sets it before calling downloadFullBitmap, which
	 * writes into it; folder_thumb is its "thumb" subfolder and is used by downloadThumbBitmap.
	 */
	private File folder;
	private File folder_thumb;
	private SharedPreferences.Editor editor;
	private SetImageTask setImageTask;
	PropertyInfo para;
	private ProgressDialog dialog;
	/**
	 * Set to false when a DownloadImageTask is built and back to true when it ends or is
	 * cancelled. Being static, it is shared by all adapters.
	 */
	private static boolean isFinish = true;
	private static int state = DOWNLOADING_STATE;
	private SendToServerTask serverTask;
	private LayoutInflater vi;
	private QuickAction qa = null;
	private SharedPreferences sp;
	private float density;
	private WebServices services;
	private RecycleBinTask binTask;
	private Bitmap background;
	/**
	 * Only one is kept. Starting another first cancels an unfinished one, and a new instance is
	 * always made because an AsyncTask can execute only once.
	 */
	private TaiThongTinTask thongTinTask = null;
	private int widthScreen;
	private int heightScreen;
	private int orientation;
	private int heightImageView;
	private int widthImageView;
	
	/**
	 * Resolves to external Pictures/userID/Images_AnPham, the folder SetImageTask passes to
	 * Utils.getBitmap.
	 */
	private File cacheDir;
	private SetImageOffline downloader;
	
	
	/**
	 * Reads userID from the "MyFileRef" preferences to build per-user paths. It then sizes the
	 * thumbnail width from the screen and derives the height from the first item.
	 */
	public MyListAdapter(Activity act, ArrayList<AnPhamSapBao> objects) {
		super(act, R.layout.layout_mylist_row, objects);
		this.context = act;
		if (objects != null) {
			this.arrayAnPham = objects;
		}
		db = Database.getInstance(this.context);
		this.services = new WebServices(this.context);
		this.sp = act.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		
		cacheDir=new File(this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				sp.getInt("userID", 0) + "");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		cacheDir=new File(cacheDir, "Images_AnPham");
		
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		
		this.vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.density = this.context.getResources().getDisplayMetrics().density;
		
		this.widthScreen = this.context.getWindowManager().getDefaultDisplay().getWidth();
		this.heightScreen = this.context.getWindowManager().getDefaultDisplay().getHeight();
		// The rotation read here is overwritten on the next line by the value
		// Cache.changeOrientation derives from width and height.
		this.orientation=this.context.getWindowManager().getDefaultDisplay().getOrientation();
		
		this.orientation=Cache.changeOrientation(widthScreen, heightScreen);
		
		// thumbnail width depends on the screen type and orientation
		if(this.sp.getInt("typeScreen", 0)==2){
			if (this.orientation == Surface.ROTATION_90 || this.orientation == Surface.ROTATION_270) {
				this.widthImageView = (int) (this.heightScreen/4.5);
			} else {
				this.widthImageView = (int) (this.widthScreen/4.5);
			}
			
		}else if(this.sp.getInt("typeScreen", 0)==1){
			if (this.orientation == Surface.ROTATION_90 || this.orientation == Surface.ROTATION_270) {
				this.widthImageView = (int) (this.heightScreen/3.5);
			} else {
				this.widthImageView = (int) (this.widthScreen/3.5);
			}
			
		}else{
			if (this.orientation == Surface.ROTATION_90 || this.orientation == Surface.ROTATION_270) {
				this.widthImageView = (int) (this.heightScreen/2.5);
			} else {
				this.widthImageView = (int) (this.widthScreen/2.5);
			}
			
		}
		
		
		this.downloader=new SetImageOffline(act, widthImageView);
		
		createHeightImage();
	}
	
	
	/**
	 * The first item's image ratio sets the height for every row. An offline ratio of exactly 1.0
	 * makes it ask the online lookup instead. Example: width 205 and ratio 1.4 give a height of
	 * 287. With an empty list or a null first item, heightImageView stays 0 and getView keeps the
	 * layout's own size.
	 */
	private void createHeightImage(){
		if(this.arrayAnPham.size()>0){
			AnPhamSapBao ap=this.arrayAnPham.get(0);
			if(ap!=null){
				double r=MyUtils.getRatioImageOffline(ap.getHinhDaiDien(), this.context, sp.getInt("userID", 0)+"", ap.getMaAnPham());
				if(r==1.0){
					r=MyUtils.getRatioImageOnline(ap.getHinhDaiDien(),this.context);
				}
				
				this.heightImageView = (int) (this.widthImageView * r);
			}
		}
	}

	/**
	 * Counts the adapter's own arrayAnPham: the list given to the constructor, or an empty list if
	 * that was null.
	 */
	@Override
	public int getCount() {
		return this.arrayAnPham.size();
	}

	@Override
	public AnPhamSapBao getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getPosition(AnPhamSapBao item) {
		return super.getPosition(item);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		int count = getCount();
		try {
			if (count > 0) {
					convertView = vi.inflate(R.layout.layout_mylist_row, null);
					ViewHolder holder = new ViewHolder();
					holder.image = (ImageView) convertView
							.findViewById(R.id.imageDownloaded);
					holder.txtTenAnPham = (TextView) convertView
							.findViewById(R.id.txtTenAnPham);
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progressBarList);
					holder.progressBarItem = (ProgressBar) convertView
							.findViewById(R.id.progressBarItem);
					holder.btnList = (Button) convertView
							.findViewById(R.id.btnList);
					holder.progressBarItem.getIndeterminateDrawable()
							.setColorFilter(0xFFFF0000,
									android.graphics.PorterDuff.Mode.MULTIPLY);

					AnPhamSapBao ap = this.arrayAnPham.get(position);
					if (ap != null) {
						holder.position = position;
						holder.txtTenAnPham.setText(ap.getTenAnPham());
						holder.maAnPham = ap.getMaAnPham();
						holder.anpham = ap;

						holder.progressBar.setProgress(0);

						holder.btnList.setVisibility(View.VISIBLE);
						holder.progressBarItem.setVisibility(View.GONE);

							if (this.heightImageView > 0) {
								holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
										this.widthImageView, this.heightImageView));
							}
						
						// The cover image is loaded through SetImageOffline, not SetImageTask.
						this.downloader.download(ap, holder.image);

						// If this read fails, numberDownloaded stays 0 and the row falls into the
						// not-started case.
						try {
							holder.numberDownloaded = db.getNumberPageDownloaded(ap.getMaAnPham(),sp.getInt("userID", 0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						holder.pageSum = db.getNumberPage(ap.getMaAnPham(),sp.getInt("userID", 0));

						// Chooses one of three looks: no page stored; some but not all stored,
						// with the bar at numberDownloaded of pageSum (for example 4 of 12); or
						// all stored. When pageSum is also 0 the first case applies. A count above
						// pageSum matches no case and keeps the defaults set above.
						if (holder.numberDownloaded == 0) {
							holder.progressBar.setVisibility(View.VISIBLE);
							
							holder.btnList.setVisibility(View.VISIBLE);
							holder.progressBarItem.setVisibility(View.GONE);

							holder.state = DOWNLOADING_STATE;

							// Only the row for the item of the last TaiThongTinTask restarts it,
							// so a list rebuild continues that fetch with this new row's views.
							if (Cache.getThongTinHolder != null
									&& Cache.getThongTinHolder.maAnPham == holder.maAnPham) {
								if (checkInternetConnection()) {
									holder.btnList.setVisibility(View.GONE);
									holder.progressBarItem.setVisibility(View.VISIBLE);
									// Each branch ends with a new task bound to this row, and a
									// running one is cancelled first. Its onCancelled runs later
									// on the UI thread, after the field already points to the
									// replacement.
									if (this.thongTinTask == null) {
										this.thongTinTask = new TaiThongTinTask(holder);
										this.thongTinTask.execute();
									} else if (this.thongTinTask.getStatus() == AsyncTask.Status.FINISHED) {
										this.thongTinTask = new TaiThongTinTask(holder);
										this.thongTinTask.execute();
									} else {
										thongTinTask.cancel(true);
										this.thongTinTask = new TaiThongTinTask(holder);
										this.thongTinTask.execute();
									}
								} else {
									holder.btnList.setVisibility(View.VISIBLE);
									holder.progressBarItem.setVisibility(View.GONE);
								}

							}

						} else if (holder.numberDownloaded > 0
								&& holder.numberDownloaded < holder.pageSum) {
							holder.progressBar.setVisibility(View.VISIBLE);
							
							holder.btnList.setVisibility(View.VISIBLE);
							holder.progressBarItem.setVisibility(View.GONE);
							holder.progressBar.setMax(holder.pageSum);
							holder.progressBar
									.setProgress(holder.numberDownloaded);

							
							holder.state = RESUME_STATE;
							holder.maAnPham = ap.getMaAnPham();

							// A partial download resumes by itself only for the item in
							// Cache.activeHolder. It also needs a connection and must not be the
							// item named in "BackgroundDownloading".
							if (Cache.activeHolder != null
									&& Cache.activeHolder.maAnPham == holder.maAnPham) {
								if (checkInternetConnection()) {
									if (sp.getInt("BackgroundDownloading", 0) != holder.maAnPham) {

										holder.btnList.setVisibility(View.GONE);
										holder.progressBarItem
												.setVisibility(View.VISIBLE);

										// Follows the same restart rule as thongTinTask. The new
										// task's constructor hides the button and sets
										// "LibraryDownloading" at once.
										if (this.task == null) {
											this.task = new DownloadImageTask(holder);
											this.task.execute();
										} else if (this.task.getStatus() == AsyncTask.Status.FINISHED) {
											this.task = new DownloadImageTask(holder);
											this.task.execute();
										} else {
											this.task.cancel(true);
											this.task = new DownloadImageTask(holder);
											this.task.execute();
										}
									} else {
										holder.btnList.setVisibility(View.VISIBLE);
										holder.progressBarItem
												.setVisibility(View.GONE);
									}
								} else {
									holder.btnList.setVisibility(View.VISIBLE);
									holder.progressBarItem
											.setVisibility(View.GONE);
								}
							}
						} else if (holder.numberDownloaded == holder.pageSum) {
							holder.progressBar.setVisibility(View.GONE);
							holder.btnList.setVisibility(View.GONE);
							holder.progressBarItem.setVisibility(View.GONE);
						}

						// On tap, it cancels any download, then ignores the tap while
						// TaiThongTinTask is running. Otherwise it reports the view unless a
						// report is still pending. It opens the viewer if pages are in the
						// database, or fetches them first.
						holder.btnList.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								destroyTask();
								if (thongTinTask == null
										|| thongTinTask.getStatus() != AsyncTask.Status.RUNNING) {
									final AnPhamSapBao anpham = ap;
									if (anpham != null) {
										// If a SendToServerTask is still pending or running, this
										// tap sends no report.
										if (serverTask == null) {
											serverTask = new SendToServerTask();
											serverTask
													.execute(anpham
															.getMaAnPham());
										} else if (serverTask.getStatus() == AsyncTask.Status.FINISHED) {
											serverTask = new SendToServerTask();
											serverTask
													.execute(anpham
															.getMaAnPham());
										}

										// Besides returning the answer, kiemTraThongTin refills
										// arrayPage from the database.
										boolean result = kiemTraThongTin(anpham);
										if (result) {													
												String s = anpham.getNgayDoc();
												// The read date is written only when the item has
												// none yet.
												if (s == null) {
													db.updateNgayDoc_Anpham_Save(
															anpham.getMaAnPham(),
															sp.getInt("userID",0));
												}
												
												Intent intent = new Intent(context.getApplicationContext(), fensatec.android.show.SimpleViewPagerActivity.class);
												intent.putExtra("MAANPHAM", anpham.getMaAnPham());
												intent.putExtra("maLoaiAnPham", anpham.getMaLoaiAnPham());
												intent.putExtra("tenLoaiAnPham", anpham.getTenLoaiAnPham());
												
												context.startActivity(intent);
											
											
										// Stored so that getView resumes this item's download when
										// the list is rebuilt.
										Cache.activeHolder = holder;
										} else {
											// With no pages in the database, it fetches them when
											// online and otherwise shows the notice dialog.
											if (checkInternetConnection()) {
												if (thongTinTask == null) {
													thongTinTask = new TaiThongTinTask(holder);
													thongTinTask.execute();
												} else {
													if (thongTinTask.getStatus() != AsyncTask.Status.FINISHED) {
														thongTinTask.cancel(true);
													}
													thongTinTask = new TaiThongTinTask(
															holder);
													thongTinTask.execute();
												}
											} else {
												showThongBao();
											}
										}
									}
								}
							}

						});

						// Actions are offered only when the item is named in neither
						// "LibraryDownloading" nor "BackgroundDownloading". Otherwise the long
						// press is consumed and no menu appears.
						holder.btnList
								.setOnLongClickListener(new OnLongClickListener() {

									@Override
									public boolean onLongClick(View v) {
										final int maAnPham = ap.getMaAnPham();

										if (sp.getInt("LibraryDownloading", 0) != maAnPham) {
											if (sp.getInt(
													"BackgroundDownloading", 0) != maAnPham) {
												boolean b = db
														.isAnPhamSapBaoSaveDownloaded(
																maAnPham,
																sp.getInt(
																		"userID",
																		0));
												// Delete is offered only for items the database
												// marks as downloaded; archive is offered in both
												// cases.
												if (b) {
													ActionItem deleteItem = new ActionItem();

													deleteItem
															.setTitle("Xóa dữ liệu");
													deleteItem
															.setIcon(context.getResources()
																	.getDrawable(
																			R.drawable.ic_delete));

													deleteItem
															.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	xoa(holder);
																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});
													
													ActionItem luuTruItem = new ActionItem();
													luuTruItem.setTitle("Đưa vào lưu trữ");
													luuTruItem.setIcon(context.getResources()
															.getDrawable(R.drawable.ic_recycle_bin));

													luuTruItem.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	// Reads the item at this position when the action is
																	// tapped, not the ap captured when the row was
																	// built.
																	AnPhamSapBao anpham = arrayAnPham.get(position);
																	moveToRecycleBin(anpham.getMaAnPham());

																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});

													try {
														
														qa = new QuickAction(v);
														qa.addActionItem(deleteItem);
														qa.addActionItem(luuTruItem);
														qa.setAnimStyle(QuickAction.ANIM_FROM_CENTER);
														qa.show();
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													ActionItem luuTruItem = new ActionItem();

													luuTruItem
															.setTitle("Đưa vào lưu trữ");
													luuTruItem
															.setIcon(context.getResources()
																	.getDrawable(R.drawable.ic_recycle_bin));

													luuTruItem
															.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	AnPhamSapBao anpham = arrayAnPham.get(position);
																	moveToRecycleBin(anpham.getMaAnPham());

																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});
													
													try {
														qa = new QuickAction(v);
														qa.addActionItem(luuTruItem);														
														qa.setAnimStyle(QuickAction.ANIM_FROM_CENTER);
														qa.show();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}

										// Returning true consumes the long press, so the click
										// listener does not fire as well.
										return true;
									}
								});

						// Same flow as the button's tap.
						holder.image.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								destroyTask();
								if (thongTinTask == null
										|| thongTinTask.getStatus() != AsyncTask.Status.RUNNING) {
									final AnPhamSapBao anpham = ap;
									if (anpham != null) {
										if (serverTask == null) {
											serverTask = new SendToServerTask();
											serverTask
													.execute(anpham
															.getMaAnPham());
										} else if (serverTask.getStatus() == AsyncTask.Status.FINISHED) {
											serverTask = new SendToServerTask();
											serverTask
													.execute(anpham
															.getMaAnPham());
										}
										

										boolean result = kiemTraThongTin(anpham);
										if (result) {											
												String s = anpham.getNgayDoc();
												if (s == null) {
													db.updateNgayDoc_Anpham_Save(
															anpham.getMaAnPham(),
															sp.getInt("userID",
																	0));
												}
												Intent intent = new Intent(context.getApplicationContext(), fensatec.android.show.SimpleViewPagerActivity.class);
												intent.putExtra("MAANPHAM", anpham.getMaAnPham());
												intent.putExtra("maLoaiAnPham", anpham.getMaLoaiAnPham());
												intent.putExtra("tenLoaiAnPham", anpham.getTenLoaiAnPham());
												
												context.startActivity(intent);
												
											Cache.activeHolder = holder;
										} else {
											if (checkInternetConnection()) {
												if (thongTinTask == null) {
													thongTinTask = new TaiThongTinTask(
															holder);
													thongTinTask.execute();
												} else {
													if (thongTinTask
															.getStatus() != AsyncTask.Status.FINISHED) {
														thongTinTask
																.cancel(true);
													}
													thongTinTask = new TaiThongTinTask(
															holder);
													thongTinTask.execute();
												}
											} else {
												showThongBao();
											}
										}

									}
								}
							}
						});

						// Same menu logic as the button's long press.
						holder.image
								.setOnLongClickListener(new OnLongClickListener() {

									@Override
									public boolean onLongClick(View v) {
										final int maAnPham = ap.getMaAnPham();
										if (sp.getInt("LibraryDownloading", 0) != maAnPham) {
											if (sp.getInt(
													"BackgroundDownloading", 0) != maAnPham) {
												boolean b = db.isAnPhamSapBaoSaveDownloaded(
																maAnPham,sp.getInt("userID",0));
												
												if (b) {
													ActionItem deleteItem = new ActionItem();

													deleteItem.setTitle("Xóa dữ liệu");
													deleteItem.setIcon(context.getResources().getDrawable(R.drawable.ic_delete));

													deleteItem.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	xoa(holder);
																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});

													ActionItem luuTruItem = new ActionItem();
													luuTruItem.setTitle("Đưa vào lưu trữ");
													luuTruItem.setIcon(context.getResources().getDrawable(R.drawable.ic_recycle_bin));

													luuTruItem.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	AnPhamSapBao anpham = arrayAnPham.get(position);
																	moveToRecycleBin(anpham.getMaAnPham());

																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});

														try {
															qa = new QuickAction(v);
															qa.addActionItem(deleteItem);
															qa.addActionItem(luuTruItem);
															qa.setAnimStyle(QuickAction.ANIM_FROM_CENTER);
															qa.show();
														} catch (Exception e) {
															e.printStackTrace();
														}
														
												} else {
													ActionItem luuTruItem = new ActionItem();

													luuTruItem.setTitle("Đưa vào lưu trữ");
													luuTruItem.setIcon(context.getResources().getDrawable(R.drawable.ic_recycle_bin));

													luuTruItem.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	AnPhamSapBao anpham = arrayAnPham.get(position);
																	moveToRecycleBin(anpham.getMaAnPham());

																	if (qa != null) {
																		qa.dismiss();
																		qa = null;
																	}
																}
															});
													
													try {
														qa = new QuickAction(v);
														qa.addActionItem(luuTruItem);
														qa.setAnimStyle(QuickAction.ANIM_FROM_CENTER);
														qa.show();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}

										return true;
									}
								});

						holder.txtTenAnPham
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										destroyTask();
										if (thongTinTask == null
												|| thongTinTask.getStatus() != AsyncTask.Status.RUNNING) {
											final AnPhamSapBao anpham = ap;
											if (anpham != null) {
												if (serverTask == null) {
													serverTask = new SendToServerTask();
													serverTask
															.execute(anpham
																	.getMaAnPham());
												} else if (serverTask
														.getStatus() == AsyncTask.Status.FINISHED) {
													serverTask = new SendToServerTask();
													serverTask
															.execute(anpham
																	.getMaAnPham());
												}
												

												boolean result = kiemTraThongTin(anpham);
												if (result) {													
													// Unlike the button and the image, the name opens
													// the viewer only when "isShowPagerExist" is false.
													// Cache.activeHolder is set in either case.
													if (sp.getBoolean("isShowPagerExist", false) == false) {
														String s = anpham.getNgayDoc();
														if (s == null) {
															db.updateNgayDoc_Anpham_Save(
																			anpham.getMaAnPham(),
																			sp.getInt("userID",0));
														}
														 Intent intent = new Intent(context.getApplicationContext(), fensatec.android.show.SimpleViewPagerActivity.class);
														 intent.putExtra("MAANPHAM", anpham.getMaAnPham());
														 intent.putExtra("maLoaiAnPham", anpham.getMaLoaiAnPham());
														 intent.putExtra("tenLoaiAnPham", anpham.getTenLoaiAnPham());
														 context.startActivity(intent);
													}
													Cache.activeHolder = holder;
												} else {
													if (checkInternetConnection()) {
														if (thongTinTask == null) {
															thongTinTask = new TaiThongTinTask(
																	holder);
															thongTinTask
																	.execute();
														} else {
															if (thongTinTask
																	.getStatus() != AsyncTask.Status.FINISHED) {
																thongTinTask
																		.cancel(true);
															}
															thongTinTask = new TaiThongTinTask(
																	holder);
															thongTinTask
																	.execute();
														}
													} else {
														showThongBao();
													}
												}

											}
										}
									}
								});
					}
			}
		} catch (InflateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Returns true when the database holds at least one page for this item and user; the loaded
	 * list stays in arrayPage.
	 */
	private boolean kiemTraThongTin(AnPhamSapBao ap) {
		this.arrayPage = db.getAllPage(ap.getMaAnPham(), this.sp.getInt("userID", 0));
		return this.arrayPage.size() > 0;
	}

	/**
	 * Stores the busy item id under "LibraryDownloading" with a synchronous commit. The tasks
	 * write 0 here when they end.
	 */
	private void setLibraryDownloadingState(int maAnPham) {
		this.editor = this.sp.edit();
		this.editor.putInt("LibraryDownloading", maAnPham);
		this.editor.commit();
	}

	/**
	 * Cancels only the download task. Any exception from cancel is printed and ignored.
	 */
	private void destroyTask() {
		try {
			if (this.task != null) {
				if (this.task.getStatus() != AsyncTask.Status.FINISHED) {
					this.task.cancel(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void destroyThongTinTask() {
		if (thongTinTask != null) {
			if (thongTinTask.getStatus() != AsyncTask.Status.FINISHED) {
				thongTinTask.cancel(true);
			}
		}
	}

	/**
	 * Public entry that cancels the download and the page-list fetch; report, delete and archive
	 * tasks keep running.
	 */
	public void destroy() {
		destroyTask();
		destroyThongTinTask();
	}
	
	public void cleanup() {
	}

	/**
	 * Asks for confirmation first. Only OK starts RecycleBinTask; the negative button just closes
	 * the dialog.
	 */
	private void moveToRecycleBin(final int maAnPham) {
		TextView tv = new TextView(this.context);
		tv.setText(" Bạn muốn đưa ấn phẩm vào lưu trữ? ");
		new AlertDialog.Builder(this.context)
				.setTitle("Thông báo")
				.setView(tv)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								binTask = new RecycleBinTask();
								binTask.execute(maAnPham);
							}
						}).setNegativeButton("Không", null).show();
	}

	/**
	 * Shown when a tap needs the network and there is none; OK only closes it.
	 */
	private void showThongBao() {
		View view = context.getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(context).setTitle("Thông báo")
				.setView(view)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {

							}
						}).show();
	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(this.context);
	}

	// xoa noi dung download
	private void xoa(final ViewHolder holder) {
		// Asks for confirmation first; OK starts a DeleteTask for the holder's item.
		TextView tv = new TextView(this.context);
		tv.setText(" Bạn muốn xóa nội dung đã download của ấn phẩm này? ");
		new AlertDialog.Builder(this.context)
				.setTitle("Thông báo")
				.setView(tv)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								(new DeleteTask(holder)).execute();
							}
						}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Removes the item's pages, TOC and articles for the user, deletes its image folder and resets
	 * its downloaded flag. Unlike RecycleBinTask, it does not mark the item removed.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void> {
		private int maAnPham;
		/**
		 * Held weakly, so the task does not keep the row alive; doInBackground reads maAnPham from
		 * it first.
		 */
		private WeakReference<ViewHolder> holderReference;

		public DeleteTask(ViewHolder mHolder) {
			this.holderReference = new WeakReference<ViewHolder>(mHolder);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The dialog goes into the shared dialog field, which onPostExecute dismisses.
				dialog = ProgressDialog.show(context, "Vui lòng đợi!",
						"Đang xóa dữ liệu...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			this.maAnPham = this.holderReference.get().maAnPham;
			db.deleteAllPage(sp.getInt("userID", 0), this.maAnPham);
			db.deleteAllTOC(this.maAnPham, sp.getInt("userID", 0));
			db.deleteAllArticle(this.maAnPham, sp.getInt("userID", 0));
			
			// Creating the folders first means the list() calls below get an existing directory
			// and return an array, even if it is empty.
			folder=new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID", 0)+"");
			if(!folder.exists()){
				folder.mkdirs();
			}
			
			
			folder= new File(folder,Integer.toString(this.maAnPham));
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			folder_thumb = new File(folder, "thumb");
			if (!folder_thumb.exists()) {
				folder_thumb.mkdirs();
			}
			
			// The thumb subfolder is emptied and removed first. File.delete does not remove a
			// non-empty directory, and the parent loop deletes only direct children.
			if (folder_thumb.exists()) {
				String[] children = folder_thumb.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder_thumb, children[i]).delete();
				}

				folder_thumb.delete();
			}
			
			if (folder.exists()) {

				String[] children = folder.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder, children[i]).delete();
				}

				folder.delete();
			}
			
			db.updateAnPhamSapbaoSaveDownloaded(this.maAnPham,sp.getInt("userID", 0), 0);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
			}

			// "update.list" is broadcast after the dialog is dismissed.
			Intent intent = new Intent("update.list");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Archives an item: the same database and file removal as DeleteTask, then the item is marked
	 * removed. An error is printed and skips the remaining steps, yet onPostExecute still
	 * broadcasts "update.list" and closes the dialog.
	 */
	private class RecycleBinTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog = ProgressDialog.show(context, "","Đưa vào lưu trữ...");

				// cancel(true) has no effect on a task that has already finished.
				if (task != null) {
					task.cancel(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int maAnPham = params[0];
			try {
				db.deleteAllPage(sp.getInt("userID", 0), maAnPham);
				db.deleteAllTOC(maAnPham, sp.getInt("userID", 0));
				db.deleteAllArticle(maAnPham, sp.getInt("userID", 0));
				
				folder=new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID", 0)+"");
				if(!folder.exists()){
					folder.mkdirs();
				}
				
				
				folder= new File(folder,Integer.toString(maAnPham));
				
				if (!folder.exists()) {
					folder.mkdirs();
				}
				folder_thumb = new File(folder, "thumb");
				if (!folder_thumb.exists()) {
					folder_thumb.mkdirs();
				}
				
				if (folder_thumb.exists()) {
					String[] children = folder_thumb.list();
					for (int i = 0; i < children.length; i++) {
						new File(folder_thumb, children[i]).delete();
					}

					folder_thumb.delete();
				}

				if (folder.exists()) {
					String[] children = folder.list();
					for (int i = 0; i < children.length; i++) {
						new File(folder, children[i]).delete();
					}

					folder.delete();
				}

				db.updateAnPhamSapbaoSaveDownloaded(maAnPham,sp.getInt("userID", 0), 0);
				
				// This step is the only one that differs from DeleteTask.
				db.updateAnPhamSapbaoSaveIsRemove(maAnPham, sp.getInt("userID", 0), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Intent intent = new Intent("update.list");
			context.sendBroadcast(intent);

			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Reports a view of the item through WebServices.updateUserView with the userID and the local
	 * IP, only when online. The result is not used.
	 */
	private class SendToServerTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int maAnPham = params[0];
			if (checkInternetConnection()) {
				services.updateUserView(
						sp.getInt("userID", 0),
						maAnPham,
						3, 1,
						Cache.getLocalIpAddress());
			}
			return null;
		}
	}

	/**
	 * Downloads the full and thumb images of every page not yet flagged as fully downloaded. Must
	 * be constructed on the UI thread, because the constructor changes row views. The constructor
	 * sets "LibraryDownloading" to this item; onPostExecute resets it to 0, and so does onCancelled
	 * unless a new task replaced this one.
	 */
	public class DownloadImageTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Soft reference to the row holder; each use calls get() again.
		 */
		SoftReference<ViewHolder> ref;
		/**
		 * Starts at the holder's numberDownloaded and grows by one per page fetched, so the bar
		 * continues from the stored count.
		 */
		private int myProgress = 0;
		private int maAnPham;
		private final Button btn;
		private AnPhamSapBao anpham;
		private int position = 0;
		
		public DownloadImageTask(ViewHolder hold) {
			maAnPham = -1;
			this.ref =  new SoftReference<ViewHolder>(hold);
			this.myProgress = this.ref.get().numberDownloaded;
			this.maAnPham = this.ref.get().maAnPham;
			this.anpham = this.ref.get().anpham;
			this.btn = this.ref.get().btnList;
			this.position = this.ref.get().position;
			isFinish = false;
			
			this.ref.get().btnList.setVisibility(View.GONE);
			this.ref.get().progressBarItem.setVisibility(View.VISIBLE);
			
			
			setLibraryDownloadingState(this.maAnPham);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.ref.get().btnList.setVisibility(View.VISIBLE);
			this.ref.get().progressBarItem.setVisibility(View.GONE);
			isFinish = true;
			// A task that a rebuilt row replaced leaves the mark to its replacement.
			if (task == this)
				setLibraryDownloadingState(0);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.i("tag", "downloading... " + this.maAnPham);
			// tạo folder chứa ảnh
			
			folder=new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID", 0)+"");
			if(!folder.exists()){
				folder.mkdirs();
			}
			
			
			folder= new File(folder,Integer.toString(this.maAnPham));
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			folder_thumb = new File(folder, "thumb");
			if (!folder_thumb.exists()) {
				folder_thumb.mkdirs();
			}

			try {
				if (arrayPage.size() > 0) {
					arrayPage.clear();
				}
				// A cancel before the database read returns false with nothing downloaded.
				if (isCancelled()) {
					return false;
				}
				
				arrayPage = db.getAllPage(this.maAnPham, sp.getInt("userID",0));

				if (arrayPage.size() > 0) {
					Cache.setArrayPage(arrayPage);
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
				return false;
			}

		
			int size = arrayPage.size();

			if (size > 0) {
				// The bar's range is the full page count, so myProgress reaches size once every
				// remaining page has been handled.
				if(this.ref.get().progressBar!=null){
					this.ref.get().progressBar.setMax(size);
					this.ref.get().progressBar.setProgress(this.myProgress);
				}
				try {
					for (int i = 0; i < arrayPage.size(); i++) {
						if (!checkInternetConnection()) {
							return false;
						}

						Page p = arrayPage.get(i);
						Log.i("downloading...", p.getMaAnPham() + "");
						
						if (isCancelled()) {
							Log.i("cancel", this.maAnPham + "-" + size + "-"+ this.myProgress);
							return false;
						}
						
						try {
							// Pages already flagged full are skipped and not counted here.
							boolean b = db.isFullDownloaded(p.getMaTrang(),sp.getInt("userID", 0));
							if (!b) {
								if (!checkInternetConnection()) {
									return false;
								}
														
								if (isCancelled()) {
									return false;
								}
								// The full image is fetched before the thumb, so a cancel between
								// them leaves only the thumb for the next run.
								downloadFullBitmap(p);
								if (isCancelled()) {
									return false;
								}
								downloadThumbBitmap(p);

								this.myProgress++;

								publishProgress(this.myProgress);
							}
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}

				} catch (ConcurrentModificationException cmex) {
					cmex.printStackTrace();
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				if(!isCancelled() && this.ref.get().progressBar!=null){
					this.ref.get().progressBar.setProgress(values[0]);
					
 					if(this.position==0 && values[0]%5==0){
						notifyDataSetChanged();
					}
				}
			} catch (ArithmeticException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setLibraryDownloadingState(0);
			isFinish = true;
			
			if (!isCancelled()) {
				int numberDownloaded = db.getNumberPageDownloaded(this.maAnPham,sp.getInt("userID",0));
				int pageSum = db.getNumberPage(this.maAnPham,sp.getInt("userID", 0));

				if (numberDownloaded == pageSum) {
					Log.i("tag", "complete... " + this.maAnPham);

					if (this.anpham != null) {
						this.anpham.setIsDownloaded(1);
						this.anpham.setUserID(sp.getInt("userID", 0));
						db.updateAnPham_Sapbao_Downloaded(this.anpham);
					}

					this.ref.get().progressBar.setVisibility(View.GONE);
					this.ref.get().btnList.setVisibility(View.GONE);
					this.ref.get().progressBarItem.setVisibility(View.GONE);
				}
				
				Intent intent = new Intent("resume.list");
				context.sendBroadcast(intent);
			}
		}

	}

	/**
	 * Fetches from the server the TOC list, the item's XML file if it is not yet on disk, and the
	 * page list, then the first page's images. On success it opens the viewer.
	 */
	private class TaiThongTinTask extends
			AsyncTask<Void,Void, Boolean> {
		private AnPhamSapBao anpham = null;
		private final ViewHolder holder;
		private int maAnPham = -1;

		public TaiThongTinTask(ViewHolder mHolder) {
			this.holder = mHolder;			
			this.maAnPham = this.holder.maAnPham;
			// Stored in Cache so that a rebuilt list restarts this fetch for the same item;
			// onPostExecute clears it.
			Cache.getThongTinHolder = mHolder;
			
			// An item id of 0 or less leaves "LibraryDownloading" unchanged.
			if(this.maAnPham>0){
				setLibraryDownloadingState(this.maAnPham);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.holder.btnList.setVisibility(View.GONE);
			this.holder.progressBarItem.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;
			if (!isCancelled()) {
				try {
					if (!checkInternetConnection()) {
						return false;
					}

					// tải listToc
					final WebServices services = new WebServices(context);
					services.getListTOC(this.maAnPham,sp.getInt("userID", 0));
					
					// Sets the shared folders before downloadThumbBitmap and downloadFullBitmap
					// use them.
					folder=new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),sp.getInt("userID", 0)+"");
					if(!folder.exists()){
						folder.mkdirs();
					}
					
					
					folder= new File(folder,Integer.toString(this.maAnPham));
					if (!folder.exists()) {
						folder.mkdirs();
					}
					folder_thumb = new File(folder, "thumb");
					if (!folder_thumb.exists()) {
						folder_thumb.mkdirs();
					}

					if (isCancelled()) {
						return false;
					}

					File file2 = new File(folder, this.maAnPham + ".xml");
					if (!file2.exists()) {
						if (!checkInternetConnection()) {
							return false;
						}

						String url = MyListAdapter.this.services.getXmlLink(this.maAnPham);
						if (!url.equals("")) {
							UtilsPaser.writeXmlFile(url,file2.getAbsolutePath());
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}

				try {
					if (isCancelled()) {
						return false;
					}

					if (arrayPage.size() > 0) {
						arrayPage.clear();
					}

					if (!checkInternetConnection()) {
						return false;
					}

					arrayPage = services.khoiTaoArrayPage(this.maAnPham,sp.getInt("userID", 0));
				} catch (Exception e2) {
					e2.printStackTrace();
					return false;
				}

				if (arrayPage.size() > 0) {
					if (!isCancelled()) {
						try {
							Page p = arrayPage.get(0);
							boolean b1 = db.isFullDownloaded(p.getMaTrang(),sp.getInt("userID", 0));
							if (!b1) {
								if (!checkInternetConnection()) {
									return false;
								}
								if (!isCancelled()) {
									// The thumb comes before the full image here, the reverse of
									// DownloadImageTask.
									downloadThumbBitmap(p);
									downloadFullBitmap(p);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
						b = true;
					}
				}
			}

			return b;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task that a click or a rebuilt row replaced leaves the mark to its replacement.
			if (thongTinTask == this)
				setLibraryDownloadingState(0);
		}
		
		/**
		 * The viewer opens only when the task fetched the page list, the item is still in
		 * arrayAnPham and "isShowPagerExist" is false; otherwise the row gets its button back.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setLibraryDownloadingState(0);
			// Done: a rebuilt row no longer restarts it, even once its data is deleted.
			Cache.getThongTinHolder = null;
			if (!isCancelled() && result) {
				// Finds the item by id in arrayAnPham; if none matches, nothing opens.
				for (AnPhamSapBao ap : arrayAnPham) {
					if (ap.getMaAnPham() == this.maAnPham) {
						this.anpham = ap;
						break;
					}
				}

				if (this.anpham != null) {
					if (sp.getBoolean("isShowPagerExist", false) == false) {
						String s = this.anpham.getNgayDoc();
						if (s == null) {
							db.updateNgayDoc_Anpham_Save(this.maAnPham,sp.getInt("userID", 0));
						}

						 Intent intent = new Intent(context.getApplicationContext(), fensatec.android.show.SimpleViewPagerActivity.class);
						 intent.putExtra("MAANPHAM", this.maAnPham);
						 intent.putExtra("maLoaiAnPham", this.anpham
										.getMaLoaiAnPham());
						 intent.putExtra("tenLoaiAnPham", this.anpham.getTenLoaiAnPham());
						 context.startActivity(intent);
						// Stored so that a later list rebuild resumes this item's download in
						// getView.
						Cache.activeHolder = this.holder;
					}
				}

				
			}else {
				// After a failure or a cancel, the row gets its button back.
				this.holder.btnList.setVisibility(View.VISIBLE);
				this.holder.progressBarItem.setVisibility(View.GONE);
			}
			
		}

	}

	/**
	 * Saves the page thumb into folder_thumb. The file is named after the last path segment of the
	 * URL once backslashes become slashes: a\b\p1.jpg gives p1.jpg. An existing file is kept and
	 * its thumb flag is left as it is, unlike in downloadFullBitmap.
	 */
	private void downloadThumbBitmap(Page p) {
		String urlStr = p.getThumbUrl().replace("\\", "/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);

		File f = new File(folder_thumb, filename);// tạo tên cho file ảnh.
		if (f == null || !f.exists()) {
			// When offline, it returns without error or flag.
			if (!checkInternetConnection()) {
				return;
			}

			try {				
				URL url = new URL(urlStr);
				HttpGet httpRequest = null;

				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				// A new HttpClient is made per image, and BufferedHttpEntity holds the whole body
				// in memory before it is copied to the file.
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				// An error answer is not an image: nothing is written or flagged.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return;

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream is = bufHttpEntity.getContent();

				OutputStream os = new FileOutputStream(f);

				Utils.copyStream(is, os);

				os.close();
				is.close();

				// The flag is set only after the whole file has been written and closed.
				db.setThumbDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// a file cut off midway is dropped, so that it is fetched again
				f.delete();
			}
		}
	}

	/**
	 * Works like downloadThumbBitmap but writes into folder. A file already on disk still gets its
	 * full flag set, so a page stored but unflagged becomes flagged without a fetch.
	 */
	private void downloadFullBitmap(Page p) {
		String urlStr = p.getFullUrl().replace("\\", "/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);

		File f = new File(folder, filename);// tạo tên cho file ảnh.
		if (f == null || !f.exists()) {
			if (!checkInternetConnection()) {
				return;
			}

			try {
				URL url = new URL(urlStr);
				HttpGet httpRequest = null;

				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				// An error answer is not an image: nothing is written or flagged.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return;

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream is = bufHttpEntity.getContent();

				OutputStream os = new FileOutputStream(f);
				Utils.copyStream(is, os);

				os.close();
				is.close();

				db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// a file cut off midway is dropped, so that it is fetched again
				f.delete();
			}
		} else {
			db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
		}
	}

	
	/**
	 * Loads an item's cover bitmap off the UI thread through Utils.getBitmap, using cacheDir and
	 * the thumbnail width. It falls back to the background field when none is returned.
	 */
	private class SetImageTask extends AsyncTask<Void, Void, Bitmap> {
		WeakReference<ImageView> ref;
		AnPhamSapBao anpham;
		
		public SetImageTask(AnPhamSapBao ap, ImageView img) {
			this.ref = new WeakReference<ImageView>(img);
			this.anpham = ap;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap b = Utils.getBitmap(this.anpham, cacheDir,
					widthImageView, checkInternetConnection());
			if (b == null) {
				b = background;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				if(result!=null){
					// The ImageView is held weakly; if it has been collected, the bitmap is
					// dropped.
					ImageView img=this.ref.get();
					if(img!=null){
						img.setImageBitmap(result);
					}
				}
			}
		}
	}
}
