/*
 * Builds one thumbnail view per page of an offline publication, each with its 1-based page number.
 * The constructor does the setup: it creates the per-user thumbnail folder, sizes the thumbnail
 * from screen metrics and the "typeScreen" preference, and takes the height from the placeholder
 * drawable's aspect ratio. getView reuses rows through a ViewHolder and hands each Page and its
 * ImageView to SetImageOfflinePageThumb to fill in. createBitmap is a standalone helper that
 * downsamples a file to the thumbnail width.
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

public class MyGalleryAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Page> data;
	private SharedPreferences sp;
	/**
	 * Static, so one inflater is shared by every instance; each constructor replaces it with the
	 * inflater of its own activity.
	 */
	private static LayoutInflater inflater = null;
	private int size;
	float density;
	int widthScreen;
	int heightScreen;
	/**
	 * Height divided by width of the placeholder drawable; it turns the thumbnail width into its
	 * height.
	 */
	float aspectRatio = 0;
	int orientation = 0;
	File folder;
	public SetImageOfflinePageThumb setOffline;
	int widthImageView ;
	int heightImageView;
	
	public MyGalleryAdapter(Activity c, ArrayList<Page> lst, String ROOT)
	{
		this.activity = c;
		this.data = lst;
		this.inflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		sp = c.getSharedPreferences("MyFileRef",Context.MODE_PRIVATE);
		// The folder becomes pictures dir / userID (0 when unset) / ROOT / thumb, and each level
		// is created when missing. The results of mkdirs are not checked.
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
		// The orientation tested below is the one Cache.changeOrientation returns for the screen
		// size, not the Display value read just before.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		// The count is fixed here, while getView checks each position against the live list size,
		// so rows past a shrunk list come back unbound.
		size = data.size();
		
		density = activity.getResources().getDisplayMetrics().density;
		
		// Thumbnail width is the screen width divided by 4, 5 or 6 for typeScreen 0, 1 or 2, or
		// the screen height when the rotation is neither 0 nor 180. Any other value leaves the
		// width at 0. Example: 1080 wide, rotation 0, typeScreen 0 gives 270.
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
		// Built only once widthImageView is known, because the loader takes the width as its size.
		setOffline = new SetImageOfflinePageThumb(activity, widthImageView, ROOT);
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.thumbnail_placeholder_small, dimensions);
        int widthImage = dimensions.outWidth;
        int heightImage = dimensions.outHeight;
                
        // Example: a 100x140 placeholder gives a ratio of 1.4, so a 270-wide view is
        // (int)(270*1.4) = 378 tall.
        aspectRatio = (float)heightImage/(float)widthImage;
        heightImageView = (int)(widthImageView * aspectRatio);
	}
		
	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Page; callers must index data themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View vi = convertView;
		ViewHolder_Vertical holder_vertical = null;
		if (convertView == null){
			try{				
				vi = inflater.inflate(R.layout.gallery_item, null);
				holder_vertical = new ViewHolder_Vertical();
				holder_vertical.image = (ImageView) vi.findViewById(R.id.GalleryImage); 
				// A fixed size with FIT_XY stretches every thumbnail to exactly widthImageView x
				// heightImageView, whatever the bitmap's own ratio.
				holder_vertical.image.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
				
				holder_vertical.image.setScaleType(ScaleType.FIT_XY);
				
				holder_vertical.numberPage = (TextView) vi.findViewById(R.id.numberPageText);
								
				// Even positions pad 20px on the right and odd ones 20px on the left. The padding
				// is set only at inflation, so a recycled row keeps the side chosen for the
				// position that created it.
				if(position % 2 == 0)
				{
					holder_vertical.image.setPadding(0, 0, 20, 0);
					holder_vertical.numberPage.setPadding(0, 0, 20, 0);
				}else if(position %2 != 0)
				{
					holder_vertical.image.setPadding(20, 0, 0, 0);
					holder_vertical.numberPage.setPadding(20, 0, 0, 0);
				}				
				vi.setTag(holder_vertical);
			}catch(Exception ex)
			{
				ex.printStackTrace();
				// A failed inflation leaves the holder null, so the binding below is skipped and
				// the view goes back without an image or number.
				holder_vertical = null;
			}
		}
		else
		{
			holder_vertical = (ViewHolder_Vertical)vi.getTag();			
		}
		
		if(position < data.size() && holder_vertical != null)
        {
			Page subitem = data.get(position);
			if(subitem != null)
			{
				setOffline.download(subitem, holder_vertical.image);	
				// Set page number up
				try{
					// The label is 1-based, so position 0 shows "1".
					holder_vertical.numberPage.setText(Integer.toString(position+1));
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        }
		
		return vi;
	}
	
	public static class ViewHolder_Vertical{
		public ImageView image;
		public TextView numberPage;		
	}
	
	private Bitmap createBitmap(File file)
	{		
		Bitmap bit = null;
		try{			
			final BitmapFactory.Options src_options = new BitmapFactory.Options();
			src_options.inJustDecodeBounds = true;
			// The first decode reads only the bounds. A second FileInputStream is opened for the
			// real decode because the first has already been read.
			BitmapFactory.decodeStream(new FileInputStream(file), null, src_options);
					
			int width_tmp = src_options.outWidth, height_tmp = src_options.outHeight;
			
			// The requested height keeps the file's own ratio at the thumbnail width.
			float ratio = (float)height_tmp/(float)width_tmp;
			
			
			int reqWidth = widthImageView;
			int reqHeight = (int)(reqWidth * ratio);
			
			int sampleSize = 1;

	        // Example: a 1200x1600 file with reqWidth 270 has reqHeight 360. Width is not greater
	        // than height, so sampleSize = round(1200/270) = 4.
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

	            // Continuing the example: 1,920,000 pixels / 16 = 120,000, which is under the cap
	            // of 270*360*2 = 194,400, so sampleSize stays 4.
	            while ((totalPixels / (sampleSize * sampleSize)) > totalReqPixelsCap) 
	            {
	                sampleSize++;
	            }

	        }
	        
	        src_options.inSampleSize = sampleSize;
	        src_options.inJustDecodeBounds = false;
	        src_options.inDither = false;
	        // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
	        src_options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
	        bit = BitmapFactory.decodeStream(new FileInputStream(file), null, src_options);
		}catch(FileNotFoundException ex)
		{
	    	// A missing file yields null rather than an exception.
	    	return null;
	    }		
		 
		return bit;
	}	
	
}
