/*
 * Builds one thumbnail view per page of an online publication, with images fetched over HTTP. The
 * constructor sizes the thumbnail width from the screen and the "typeScreen" preference. It then
 * starts a background task that downloads page thumbnails in order until one decodes, and sets the
 * shared heightImageView from that image's ratio. When that task finishes on the UI thread,
 * notifyDataSetChanged makes the list rebuild its rows. getView hands each Page and its ImageView
 * to SetImageOnlinePageThumb. getBitmap performs the download, reading the buffered response
 * twice: once for bounds and once for a downsampled decode.
 */
package fensatec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOnlinePageThumb;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import sapbao.android.forbes.R;

public class MyGalleryAdapter_Online extends BaseAdapter {

	/**
	 * Holds an image view and its page, so a single object can be passed to SetImageTask.
	 */
	private MyObject obj;
	private Activity activity;
	private ArrayList<Page> data;
	private SharedPreferences sp;
	private static LayoutInflater inflater = null;
	private int size;
	float density;
	int widthScreen;
	int heightScreen;
	int orientation = 0;
	/**
	 * Static, so the value is shared by every instance and outlives any one adapter; it is reached
	 * only through getState and setState.
	 */
	private static int state = 0;
	int widthImageView;
	/**
	 * Remains 0 until the background task in the constructor finds a thumbnail that decodes.
	 */
	int heightImageView;
	private SetImageOnlinePageThumb setOnline;
	
	public MyGalleryAdapter_Online(Activity c, ArrayList<Page> lst)
	{
		this.activity = c;
		this.data = lst;
		this.inflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
		orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		// The orientation tested below comes from Cache.changeOrientation for the screen size and
		// replaces the Display value.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		sp = c.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		
		size = data.size();
		
		density = activity.getResources().getDisplayMetrics().density;
		
		// Width is screen/4 for typeScreen 0 and screen/3 for 1. For 2 it is screen width/6 at
		// rotation 0 or 180, otherwise screen height/8. Any other value leaves it 0. Example:
		// 1080x1920, typeScreen 1 gives 360.
		if(sp.getInt("typeScreen", 0) == 0)
		{
			widthImageView = widthScreen/4;
		}else if(sp.getInt("typeScreen", 0) == 1)
		{
			widthImageView = widthScreen/3;
		}else if(sp.getInt("typeScreen", 0) == 2)
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) 
				widthImageView = widthScreen/6;
			else 
				widthImageView = heightScreen/8;
		}
		
		setOnline = new SetImageOnlinePageThumb(activity, widthImageView);
		
		// Take the thumbnail height from the first page whose thumb can be loaded, fetched in the
		// background; the items are then built again at that height.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for(Page subItem: data)
				{
					// Tried page by page until one decodes. If none do, heightImageView stays 0.
					Bitmap bmp = getBitmap(subItem.getThumbUrl());
					if(bmp == null)
						continue;
					
					int widthImage = bmp.getWidth();
					int heightImage = bmp.getHeight();
					
					float ratio = (float)heightImage /(float)widthImage;
					// Example: a 300x400 thumbnail at width 360 gives (int)(360*1.3333) = 479.
					heightImageView = (int)(widthImageView*ratio);
					// Only the ratio was needed, so the pixels are freed at once.
					bmp.recycle();
					bmp = null;
					break;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the height is known, so the list asks for its views
				// again.
				notifyDataSetChanged();
			}
		}.execute();
	}
		
	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Page.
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
			vi = inflater.inflate(R.layout.gallery_item, null);
			holder_vertical = new ViewHolder_Vertical();
			holder_vertical.image = (ImageView) vi.findViewById(R.id.GalleryImage); 
			// The layout height is heightImageView minus 10. A row inflated before the background
			// task ends uses the starting value 0 in that sum.
			holder_vertical.image.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView - 10));
			holder_vertical.image.setAdjustViewBounds(true);							
			holder_vertical.numberPageText = (TextView) vi.findViewById(R.id.numberPageText);
			
			// Padding alternates by the position that first inflated the row: 20px on the right
			// for even positions, 20px on the left for odd ones. Recycled rows keep it.
			if(position % 2 == 0)
			{
				holder_vertical.image.setPadding(0, 0, 20, 0);
				holder_vertical.numberPageText.setPadding(0, 0, 20, 0);
			}else if(position %2 != 0)
			{
				holder_vertical.image.setPadding(20, 0, 0, 0);
				holder_vertical.numberPageText.setPadding(20, 0, 0, 0);
			}				
			vi.setTag(holder_vertical);			
		}
		else
		{
			holder_vertical = (ViewHolder_Vertical)vi.getTag();			
		}
		
		// Count is fixed at construction while this checks the live list, so positions past a
		// shrunk list are left unbound.
		if(position < data.size())
        {
			Page subitem = data.get(position);
			
			if(subitem != null)
			{
				setOnline.download(subitem, holder_vertical.image);	
				// Set page number up
				try{
					// Shows a 1-based page number: position 4 shows "5".
					holder_vertical.numberPageText.setText(Integer.toString(position+1));
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        }
		
		return vi;
	}
			
	private class MyObject{
		private ImageView image;		
		private Page p;
		
		public MyObject(ImageView image, Page p)
		{
			this.image = image;			
			this.p = p;
		}
	}
	
	public static class ViewHolder_Vertical{
		public ImageView image;		
		public TextView numberPageText;
	}
		
	/**
	 * Downloads a page's full-size image off the UI thread, downsampled to the thumbnail width by
	 * getBitmap, and sets it on the view.
	 */
	private class SetImageTask extends AsyncTask<MyObject, Void, Bitmap>
	{
		ImageView image;		
		Page p;
		@Override
		protected Bitmap doInBackground(MyObject... params) {
			image = params[0].image;
			p = params[0].p;
							
			return MyGalleryAdapter_Online.this.getBitmap(p.getFullUrl());
		}
		
		@Override
		protected void onPostExecute(Bitmap b)
		{			
			// A failed download leaves whatever image the view already shows.
			if(b != null)
			{
				image.setImageBitmap(b);		
			}
		}
	}
	
	/**
	 * Get image from url
	 * @param urlPath : url
	 * @return bitmap image
	 */
	private Bitmap getBitmap(String urlPath)
	{
		// Returns null for a null URL, and for any exception during download or decode, since all
		// are caught and only printed.
		Bitmap mBitmap = null;			
		
		if(urlPath == null)
			return null;
		
		try{						
			// Backslashes are turned into forward slashes before the URL is parsed.
			URL mURL = new URL(urlPath.replace("\\", "/"));
			HttpGet httpRequests = null;
			try {
				httpRequests = new HttpGet(mURL.toURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			HttpClient httpClients = new DefaultHttpClient();
			HttpResponse response = httpClients.execute(httpRequests);
			
			HttpEntity httpEntity = response.getEntity();
		    // Buffering the entity makes its content repeatable, so getContent can be read again
		    // for the second decode.
		    BufferedHttpEntity buffHttpEntity = new BufferedHttpEntity(httpEntity);
		    InputStream in = buffHttpEntity.getContent();
		    				
			final BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inJustDecodeBounds = true;	
	    	
	    	BitmapFactory.decodeStream(in, null, options);
			
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			
			float ratio = (float)height_tmp/(float)width_tmp;
			int reqWidth = widthImageView;
			int reqHeight = (int)(reqWidth * ratio);
			
			int sampleSize = 1;

	        // Example: a 1000x1400 image at reqWidth 360 has reqHeight 504, and round(1000/360) =
	        // 3. 1,400,000/9 = 155,555 is under the cap of 360*504*2 = 362,880, so sampleSize
	        // stays 3.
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
	                
	        // Fresh options, so the second decode carries no state from the bounds pass; inScaled
	        // false skips density scaling of the result.
	        BitmapFactory.Options options1 = new BitmapFactory.Options();
	        
	        options1.inJustDecodeBounds = false;	        
			options1.inDither = false;
			options1.inSampleSize = sampleSize;
			options1.inScaled = false;
			options1.inPreferredConfig = Bitmap.Config.RGB_565;

			in.close();
			
			in = buffHttpEntity.getContent();		
	    	mBitmap = BitmapFactory.decodeStream(in, null, options1);			    	
			in.close();	    	    	
	    	httpClients = null;
	    	response  = null;
	    	httpEntity = null;
	    	buffHttpEntity = null;
	    	in  = null;
		}catch(ConnectTimeoutException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mBitmap;
	}
	
	/**
	 * Opens the address and returns whatever object URL.getContent produces; malformed URLs and
	 * I/O failures propagate to the caller.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException 
	{
		URL url = new URL(address);		
		return url.getContent();
	}

	public static int getState() {
		return state;
	}

	public static void setState(int state) {
		MyGalleryAdapter_Online.state = state;
	}
}
