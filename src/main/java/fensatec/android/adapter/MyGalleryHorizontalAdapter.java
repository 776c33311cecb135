/*
 * Lays out page thumbnails of an offline publication as spreads, two pages per row, with the first
 * page alone on the right of row 0. The constructor creates the per-user thumbnail folder and
 * sizes each thumbnail from the screen and the "typeScreen" preference, with the height taken from
 * the placeholder drawable's ratio. getView maps a row position to one or two list indices and
 * hands each Page and its ImageView to SetImageOfflinePageThumb. createBitmap is a standalone
 * helper that downsamples a file to the thumbnail width.
 */
package fensatec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOfflinePageThumb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class MyGalleryHorizontalAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Page> data;
	private SharedPreferences sp;
	/**
	 * Static and shared by every instance; each constructor overwrites it.
	 */
	private static LayoutInflater inflater = null;
	private int size;
	float density;
	int widthScreen;
	int heightScreen;
	int orientation = 0;
	File folder;
	public SetImageOfflinePageThumb setOffline;
	int widthImageView ;
	int heightImageView;
		
	public MyGalleryHorizontalAdapter(Activity c, ArrayList<Page> lst, String ROOT)
	{
		this.activity = c;
		this.data = lst;
		this.inflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		sp = c.getSharedPreferences("MyFileRef",Context.MODE_PRIVATE);
		// The folder becomes pictures dir / userID (0 when unset) / ROOT / thumb, and each missing
		// level is created.
		folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""+sp.getInt("userID", 0));
		
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		
		folder = new File(folder , ROOT);
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		folder = new File(folder, "thumb");
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		
		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
		orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		// Orientation is taken from Cache.changeOrientation for the screen size, replacing the
		// Display value.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		// First row shows a single page, every following row a pair of pages
		size = data.size()/2 + 1;
		
		density = activity.getResources().getDisplayMetrics().density;
		
		// Width is the screen width, or the height when the rotation is neither 0 nor 180, divided
		// by 4, 5 or 6 for typeScreen 0, 1 or 2. Any other value leaves 0. Example: 1920 high in
		// landscape, typeScreen 2 gives 320.
		if(sp.getInt("typeScreen", 0) == 0)
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) widthImageView = widthScreen/4;
			else widthImageView = heightScreen/4;
		}else if(sp.getInt("typeScreen", 0) == 1)
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) widthImageView = widthScreen/5;
			else widthImageView = heightScreen/5;
		}else if(sp.getInt("typeScreen", 0) == 2)
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) widthImageView = widthScreen/6;
			else widthImageView = heightScreen/6;
		}
		setOffline = new SetImageOfflinePageThumb(activity, widthImageView, ROOT);
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.thumbnail_placeholder_small, dimensions);
        int widthImage = dimensions.outWidth;
        int heightImage = dimensions.outHeight;
                
        // Example: a 100x140 placeholder and a 320 width give a height of 448.
        float ratio = (float)heightImage/(float)widthImage;
        heightImageView = (int)(widthImageView * ratio);        
	}
		
	@Override
	public int getCount() {
		// Rows, not pages. 5 pages give 5/2+1 = 3 rows, 4 pages also give 3, and 0 pages give 1
		// row that getView leaves unbound.
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed row position, not a Page.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View vi = convertView;
		ViewHolder_Horizoltal holder_Horizoltal = null;
		if (convertView == null){
			try{				
				vi = inflater.inflate(R.layout.gallery_item, null);
				holder_Horizoltal = new ViewHolder_Horizoltal();
				holder_Horizoltal.image1 = (ImageView) vi.findViewById(R.id.GalleryImage1);
				holder_Horizoltal.image2 = (ImageView) vi.findViewById(R.id.GalleryImage2);
				
				holder_Horizoltal.text1 = (TextView) vi.findViewById(R.id.numberPageText1);
				holder_Horizoltal.text2 = (TextView) vi.findViewById(R.id.numberPageText2);
				// Labels start blank, so a half-filled spread shows no number on its empty side.
				holder_Horizoltal.text1.setText(" ");
				holder_Horizoltal.text2.setText(" ");
				
				// The size is applied only when the placeholder gave a positive height; otherwise
				// the layout's own sizes stay.
				if(heightImageView > 0)
				{
					if(holder_Horizoltal.image1 != null)
					{
						holder_Horizoltal.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
						holder_Horizoltal.image1.setScaleType(ScaleType.FIT_XY);
					}
					if(holder_Horizoltal.image2 != null)
					{
						holder_Horizoltal.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
						holder_Horizoltal.image2.setScaleType(ScaleType.FIT_XY);
					}
				}
				vi.setTag(holder_Horizoltal);
			}catch(Exception ex)
			{
				ex.printStackTrace();
				// A failed inflation leaves the holder null, so the binding below is skipped.
				holder_Horizoltal = null;
			}
		}
			else
			{
			holder_Horizoltal = (ViewHolder_Horizoltal)vi.getTag();			
		}
		
		if(data.size() > 0 && holder_Horizoltal != null)
		{
			// Row 0 shows page 1 (index 0) on the right and clears the left image.
			if(position == 0)
			{					
				Page subitem = data.get(0);
				if(subitem != null)
				{
					holder_Horizoltal.image1.setImageBitmap(null);
					setOffline.download(subitem, holder_Horizoltal.image2);
					
					holder_Horizoltal.text2.setText(Integer.toString(position+1));
				}	
			}else if(position == getCount()-1 && data.size() % 2 == 0)
			{		
				holder_Horizoltal.image2.setImageBitmap(null);
				Page subitem = data.get(position*2 -1);
				if(subitem != null)
				{					
					setOffline.download(subitem, holder_Horizoltal.image1);						
					holder_Horizoltal.text1.setText(Integer.toString(position*2));
				}
			}else{
				// A middle row shows index position*2-1 on the left and position*2 on the right,
				// labelled position*2 and position*2+1. Example: row 1 shows indices 1 and 2 as
				// "2" and "3".
				if((position*2 -1) < data.size())
				{
					Page subitem = data.get(position*2 -1);
					if(subitem != null)
					{
						setOffline.download(subitem, holder_Horizoltal.image1);						
						holder_Horizoltal.text1.setText(Integer.toString(position*2));
					}
				}
				// With an odd count the last row still holds two pages: 5 pages, row 2 shows
				// indices 3 and 4. This guard keeps the index inside the list.
				if(position*2 < data.size())
				{
					Page subitem = data.get(position*2);
					if(subitem != null)
					{					
						setOffline.download(subitem, holder_Horizoltal.image2);						
						holder_Horizoltal.text2.setText(Integer.toString(position*2 + 1));
					}
				}
			}
        }
		
		return vi;
	}
	
	/**
	 * Holds the left and right image and label of one spread row.
	 */
	public static class ViewHolder_Horizoltal{
		public ImageView image1;
		public ImageView image2;		
		public TextView text1;
		public TextView text2;
		
	}
		
	private Bitmap createBitmap(File file)
	{		
		Bitmap bit = null;
		try{			
			final BitmapFactory.Options src_options = new BitmapFactory.Options();
			src_options.inJustDecodeBounds = true;
			// The bounds decode uses its own stream; the real decode below opens another, with
			// fresh options.
			BitmapFactory.decodeStream(new FileInputStream(file), null, src_options);
					
			int width_tmp = src_options.outWidth, height_tmp = src_options.outHeight;
			
			float ratio = (float)height_tmp/(float)width_tmp;
			
			
			int reqWidth = widthImageView;
			int reqHeight = (int)(reqWidth * ratio);
			
			int sampleSize = 1;

	        // Example: a 1200x1600 file at reqWidth 320 has reqHeight 426. round(1200/320) = 4,
	        // and 1,920,000/16 = 120,000 is under the cap of 320*426*2 = 272,640, so sampleSize
	        // stays 4.
	        if (height_tmp > reqHeight || width_tmp > reqWidth) 
	        {
	            if (width_tmp > height_tmp) 
	            {
	                sampleSize = Math.round((float)height_tmp / (float)reqHeight);
	              } 
	            else 
	            {
	            	 sampleSize = Math.round((float)width_tmp / (float)reqWidth);
	            }
	            
	            // This offers some additional logic in case the image has a strange 
	            // aspect ratio. For example, a panorama may have a much larger 
	            // width than height. In these cases the total pixels might still
	            // end up being too large to fit into the memory of the device. 
	            // So we check if once we divide the total number of pixels by the sample size factor 
	            // the resulting pixels is still larger than the required.		
	            final float totalPixels = width_tmp * height_tmp;
	            
	            // Keep sampling down while above 2x the requested pixels.
	            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

	            while ((totalPixels / (sampleSize * sampleSize)) > totalReqPixelsCap) 
	            {
	                sampleSize++;
	            }

	        }
	        
	        final BitmapFactory.Options dst_options = new BitmapFactory.Options();
	        dst_options.inSampleSize = sampleSize;
	        dst_options.inJustDecodeBounds = false;
	        dst_options.inDither = false;
	        // RGB_565 halves memory against ARGB_8888 and drops alpha.
	        dst_options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
	        bit = BitmapFactory.decodeStream(new FileInputStream(file), null, dst_options);
		}catch(FileNotFoundException ex)
		{
	    	// A missing file returns null.
	    	return null;
	    }		
		 
		return bit;
	}	
	
}
