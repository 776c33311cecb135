/*
 * Lists article search results, with a thumbnail, a title and HTML-rendered text in each row. The
 * constructor runs once: it takes the page list from Cache and builds a folder named by the stored
 * userID and then by the first page's getMaAnPham value. It then sizes every thumbnail from the
 * first page image in that folder that AESCrypt can decode. getView reuses rows through MyHolder,
 * looks up each article's page in Database by getMaTrang and the stored userID, and hands that
 * page to SetImageOfflinePage to fill the image.
 */
package fensatec.android.optimize_list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.database.Database;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOfflinePage;

import java.io.File;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ListSearchAdapter2 extends ArrayAdapter<Articles>
{
	Context context;
	int resource;
	ArrayList<Articles> array;
	/**
	 * Caches a row's three child views in the row's tag, so recycled rows skip the view lookups.
	 */
	class MyHolder
	{
		ImageView image;
		TextView txtDesc;
		TextView txtMoTa;
	}

	private SetImageOfflinePage downloader;
	private ArrayList<Page> arrayPage;
	Database db;
	private SharedPreferences sp;
	private AESCrypt aes;
	private float density;
	private int widthImageView;
	private int heightImageView;
	private File cacheDir;

	public ListSearchAdapter2(Activity context, int textViewResourceId,
			ArrayList<Articles> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.array = objects;
		this.db = Database.getInstance(context);
		this.arrayPage = Cache.getArrayPage();
		// Cache.getArrayPage() must hold at least one page, because get(0) throws on an empty
		// list. Its value names both the downloader folder and the cache subfolder.
		String folder = "" + this.arrayPage.get(0).getMaAnPham();
		this.density = context.getResources().getDisplayMetrics().density;
		// Thumbnail width is 100 dp in pixels; for example, density 2.0 gives 200 px. The same
		// width is passed to AESCrypt when decoding.
		widthImageView = (int) (100 * density);
		// If AESCrypt cannot be built, the error is only printed. aes then stays null, so
		// decodeFile returns null for every file and heightImageView keeps its default of 0.
		try
		{
			this.aes = new AESCrypt(context);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		this.downloader = new SetImageOfflinePage(context, widthImageView,
				folder);
		this.sp = context.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		// mkdirs runs once per level, so both the userID folder and the folder below it exist
		// before pages are read. userID falls back to 0 when unset.
		cacheDir = new File(
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				""+sp.getInt("userID", 0));
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		cacheDir = new File(cacheDir, folder);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// Take the image height from the aspect ratio of the first page that decodes
		for (Page p : arrayPage)
		{
			Bitmap b = getBitmap(p);
			if(b==null) continue;
			int w = b.getWidth();
			int h = b.getHeight();
			// Float division keeps the ratio: a 1000 x 1500 bitmap gives r = 1.5, so a 200 px
			// width yields a 300 px height.
			float r = (float) h / w;
			heightImageView = (int) (widthImageView * r);
			// Only the dimensions were needed, so the bitmap's memory is released at once.
			b.recycle();
			break;
		}
	}
	/**
	 * Builds the path from the page's getTenHinhFull name inside the cache folder and decodes it
	 * through decodeFile.
	 */
	private Bitmap getBitmap(Page p)
	{
		File f = new File(cacheDir, p.getTenHinhFull());
		return decodeFile(f);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View workView = convertView;
		MyHolder holder = null;
		if (workView == null)
		{
			workView = new CustomViewGroupSearch2(getContext());
			holder = new MyHolder();
			holder.image = ((CustomViewGroupSearch2) workView).image;
			// Size is set only when a row is created. Recycled rows keep it, which holds because
			// both dimensions are fixed after construction.
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(
					widthImageView, heightImageView));
			holder.txtDesc = ((CustomViewGroupSearch2) workView).txtDesc;
			holder.txtMoTa = (TextView) workView
					.findViewById(R.id.txtMoTa);
			workView.setTag(holder);
		}
		else
		{
			holder = (MyHolder) workView.getTag();
		}
		if (this.array.size() > 0)
		{
			int maTrang = this.array.get(position).getMaTrang();
			Page page = this.db.getPage(maTrang, sp.getInt("userID", 0));
			if(page!=null)
			{
				// The image is requested only when the page exists in the database for this user.
				downloader.download(page, holder.image);
			}
			Articles art = this.array.get(position);
			if (art != null)
			{
				holder.txtDesc.setText("" + this.array.get(position).getTieuDe());
				
				// Html.fromHtml turns the stored markup into styled text, and the full-length
				// subSequence passes that styled text to the TextView.
				Spanned span = Html.fromHtml(array.get(position).getNoiDung());
				CharSequence chars = span.subSequence(0, span.length());
				holder.txtMoTa.setText(chars);
			}
		}
		return workView;
	}
	/**
	 * Decryption and scaling to widthImageView are left to AESCrypt. Without an AESCrypt instance
	 * the result is null.
	 */
	private Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		if (aes != null)
		{
			b = aes.decryptBitmap(f, widthImageView);
		}
		return b;
	}
}
