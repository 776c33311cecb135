/*
 * Shows a list of pages as a horizontal gallery in which each item holds two page thumbnails side
 * by side, except the first, which holds page 1 alone. The constructor sizes the thumbnails from
 * the screen and the saved typeScreen preference. A background task then downloads the first
 * thumbnail it can load, derives the thumbnail height from it and refreshes the list. getView
 * reuses rows through a view holder, maps each position to one or two page indexes and passes each
 * page with its image view to SetImageOnlinePageThumb. getBitmap performs a blocking HTTP download
 * and decodes a subsampled RGB_565 bitmap scaled to the thumbnail width.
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

public class MyGalleryHorizontalAdapter_Online extends BaseAdapter {
	private Activity activity;
    private ArrayList<Page> data;
    private MyObject obj;
    /**
     * Static, so it is shared by all adapters and replaced by each new one; it always comes from
     * the most recent constructor's activity.
     */
    private static LayoutInflater inflater=null;
    /**
     * Compared against Surface rotations only when typeScreen is 2.
     */
    int orientation = 0;
    int widthScreen;
    int heightScreen;
    /**
     * Thumbnail width in pixels, fixed by the constructor; it also sets the decode size in
     * getBitmap.
     */
    int widthImageView;
    /**
     * Stays 0 until the background task finds a loadable thumbnail; getView only fixes image sizes
     * once it is positive.
     */
    int heightImageView;
    float density;
    /**
     * Number of gallery items, computed once in the constructor; later changes to the list do not
     * alter it.
     */
    private int size;
    private SharedPreferences sp;

    /**
     * Class-wide value reached only through getState and setState.
     */
    private static int state = 0;
    
    private SetImageOnlinePageThumb setOnline;

    public MyGalleryHorizontalAdapter_Online(Activity a, ArrayList<Page> d) 
    {
    	activity = a;
    	data = d;
    	
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Screen dimensions in pixels from the default display.
        widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
        heightScreen = activity.getWindowManager().getDefaultDisplay().getHeight();
        orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        
        orientation = Cache.changeOrientation(widthScreen, heightScreen);
        
        // Example: 5 pages give 5/2+1 = 3 items, and 4 pages also give 3, the last holding only
        // page 4. No pages give no items.
        size = data.size() > 0 ? (data.size()/2) + 1 : 0;
        sp = a.getSharedPreferences("MyFileRef", Activity.MODE_PRIVATE);
        
        density = activity.getResources().getDisplayMetrics().density;
               
        // typeScreen picks the thumbnail width: 0 gives a sixth of the screen width (720 px gives
        // 120), 1 gives an eighth (720 gives 90), and 2 gives a sixth of the width when upright or
        // a sixth of the height otherwise; any other value leaves the width at 0.
        if (sp.getInt("typeScreen", 0) == 0) {
			widthImageView = widthScreen / 6;
		} else if (sp.getInt("typeScreen", 0) == 1) {
			widthImageView = widthScreen / 8;
		} else if (sp.getInt("typeScreen", 0) == 2) {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180)
				widthImageView = widthScreen / 6;
			else {
				widthImageView = heightScreen / 6;
			}
		}
                        
        // Created only after widthImageView is set, since it receives that width.
        setOnline = new SetImageOnlinePageThumb(activity, widthImageView);
        
        // Derive the thumbnail height from the first thumbnail that can be loaded, downloaded in
        // the background; the items are then built again at that height.
        new AsyncTask<Void, Void, Void>() {

        	@Override
        	protected Void doInBackground(Void... params) {
        		int widthImage;
        		int heightImage;
        		Bitmap bitmap = null;
        		float ratio = 0;
        		// Stops at the first thumbnail that decodes and skips failed downloads; if every
        		// one fails, the height stays 0.
        		for(Page pageTemp : data) {
        			// getBitmap sizes its output from widthImageView, so the width must be set first.
        			bitmap = getBitmap(pageTemp.getThumbUrl());
        			if(bitmap == null)
        				continue;
        			widthImage = bitmap.getWidth();
        			heightImage = bitmap.getHeight();
        			// Example: a 300 by 400 thumbnail with a 120 px width gives a ratio of 1.333
        			// and a height of 160.
        			ratio = (float)heightImage/ (float)widthImage;
        			heightImageView = (int) (widthImageView * ratio);
        			bitmap.recycle();
        			bitmap = null;
        			break;
        		}
        		return null;
        	}

        	@Override
        	protected void onPostExecute(Void result) {
        		// Runs on the UI thread, so the list can redraw with the new height.
        		notifyDataSetChanged();
        	}
        }.execute();
    }

    public int getCount()
    {
        return size;
    }

    /**
     * Items are addressed by position alone, so the position itself serves as the item.
     */
    public Object getItem(int position) 
    {
    	
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	
    	View vi = convertView;
    			       
        ViewHolder_Horizoltal holder;
        
        // Only freshly inflated rows get sizes, padding and blank captions; recycled rows keep
        // what they were given when they were created.
        if(convertView == null)
        {
        	vi = inflater.inflate(R.layout.gallery_item, null);        	
        	        	        	
            holder = new ViewHolder_Horizoltal();
                        
            holder.image1 = (ImageView)vi.findViewById(R.id.GalleryImage1);
            holder.image2 = (ImageView)vi.findViewById(R.id.GalleryImage2);    
            
            
            
            // Until the height is known, the images keep the layout's own sizing.
            if(heightImageView > 0) {            	
            	holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
            	holder.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));            	
            }
            
            
            // Lets each image view adjust its bounds to keep its bitmap's aspect ratio.
            holder.image1.setAdjustViewBounds(true);
            holder.image2.setAdjustViewBounds(true);
            
            
            holder.text1 = (TextView)vi.findViewById(R.id.numberPageText1);
            holder.text2 = (TextView)vi.findViewById(R.id.numberPageText2);
            
            holder.text1.setText(" ");
            holder.text2.setText(" ");
                             
            // Negative padding of 5 px on the two facing sides draws the pages toward each other.
            int distance = -5;
            holder.image1.setPadding(0, 0, distance, 0);
            holder.image2.setPadding(distance, 0, 0, 0);                        
            vi.setTag(holder);
        
        } else {                     	
            holder = (ViewHolder_Horizoltal)vi.getTag();            
        }
        
        Page page = null;
               
        
        // The first item shows page 1 alone on the right; every later item shows two pages
        if(size > 0) {
        	// Position 0 shows data index 0 in the right slot, captioned 1.
        	if(position == 0) {                    	
        		page = data.get(0);
        		if(page == null) return vi;
        		setOnline.download(page, holder.image2);
        		
        		holder.text2.setText(Integer.toString(position + 1));
        	}
        	else {                    		
        		// With an even count the last item holds one page: for 4 pages, position 2 shows
        		// index 3 in the left slot, captioned 4.
        		if(data.size() % 2 == 0) {
        			if(position == (data.size() / 2)) {
        				page = data.get((2 * position) - 1);
        				
        				if(page == null) return vi;
        				setOnline.download(page, holder.image1);
        				holder.text1.setText(Integer.toString(position * 2));
        			} else {                    		
            			// Other items show indexes 2p-1 and 2p, captioned 2p and 2p+1; for
            			// position 1 that is indexes 1 and 2, pages 2 and 3.
            			if(((2 *position) - 1) < data.size()) {                    			
            				page = data.get((2 * position) - 1);                    			
            				if(page != null) {
            					setOnline.download(page, holder.image1);
            					holder.text1.setText(Integer.toString(position * 2));
            				}
            			}
            			if(2 * position < data.size()) {                    			
            				page = data.get(2 * position);
            				if(page == null) return vi;
            				setOnline.download(page, holder.image2);
            				holder.text2.setText(Integer.toString((position * 2) + 1));
            			}		                    					                    				
            		}
        		} else {                    		
        			// With an odd count every item after the first is full: for 5 pages, position
        			// 2 shows indexes 3 and 4, captioned 4 and 5.
        			if(((2 *position) - 1) < data.size())
        			{                    			
        				page = data.get((2 * position) - 1);                    			
        				if(page != null) {
        					setOnline.download(page, holder.image1);
        					holder.text1.setText(Integer.toString(position * 2));
        				}
        			}
        			if(2 * position < data.size())
        			{
        				page = data.get(2 * position);
        				if(page == null) return vi;
        				setOnline.download(page, holder.image2);
        				holder.text2.setText(Integer.toString((position * 2) + 1));
        			}			            			
        		}                                            		                            		                                        	
        	}
        }                                                        
        	
                                
        return vi;
    }
    
    /**
     * Blocking download, so it must run off the UI thread, as it does in the background tasks
     * here; it returns null for a null URL or any failure.
     */
    private Bitmap getBitmap(String url) {
    	Bitmap bmp = null;
    	try {			
			if(url != null) {
				// Backslashes become forward slashes so the text parses as a URL.
				url = url.replace("\\", "/");
				URL imageUrl = new URL (url);
				HttpGet httpRequest = null;        			        		 
				try {
	                httpRequest = new HttpGet(imageUrl.toURI());
	            } catch (URISyntaxException e) {
	                e.printStackTrace();
	            }
	 
	        	HttpClient httpclient = new DefaultHttpClient();
	 
	            //Handles what is returned from the page 	
	            HttpResponse response = httpclient.execute(httpRequest);
	            HttpEntity entity = response.getEntity();
	            // Buffers the whole response in memory so the body can be read twice, once for its
	            // bounds and once for its pixels.
	            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	            InputStream is = bufHttpEntity.getContent();        		
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            // Reads only the image size into outWidth and outHeight; no bitmap is returned.
	            o.inJustDecodeBounds = true;
	            Bitmap bm = BitmapFactory.decodeStream(is, null, o);                   
	            int width_tmp = o.outWidth;
	            int height_tmp = o.outHeight;
	            int scale = 1;
	            // The requested height follows the image's own proportions at the thumbnail width:
	            // a 1200 by 1600 image at width 120 asks for a height of 160.
	            float ratio = (float)height_tmp / width_tmp;
	            int reqWidth = widthImageView;
	            int reqHeight = (int) (widthImageView * ratio);
	            
	            
	            if ( height_tmp > reqHeight || width_tmp > reqWidth ) {
	                // Landscape images scale by height and the rest by width: for 1200 by 1600 the
	                // width gives round(1200/120) = 10, and 1,920,000 / 100 = 19,200 pixels is
	                // under the 38,400 cap, so 10 stands.
	                if ( width_tmp > height_tmp ) {
	                	scale = Math.round( (float)height_tmp / (float)reqHeight );
	                }
	                else {
	                	scale = Math.round( (float)width_tmp / (float)reqWidth );
	                }
	
	                // Raise the sample size until the decoded image has at most
	                // twice the requested number of pixels
	                float totalPixels = width_tmp * height_tmp;
	                float totalReqPixelsCap = reqWidth * reqHeight * 2;
	                
	                while ( totalPixels / (scale * scale) > totalReqPixelsCap ) {
	                    scale++;
	                }
	            }
	            
	
	            BitmapFactory.Options o2 = new BitmapFactory.Options();        		
	
	            o2.inJustDecodeBounds = false;
	            o2.inDither = false;
	            // BitmapFactory rounds the sample size down to a power of two, so a value of 10
	            // decodes at one eighth.
	            o2.inSampleSize = scale;
	            o2.inScaled = false;
	            // RGB_565 uses two bytes per pixel and drops transparency.
	            o2.inPreferredConfig = Bitmap.Config.RGB_565;      
	                        
	            is.close();
	            
	            is = bufHttpEntity.getContent();            		
	            bm = BitmapFactory.decodeStream(is, null, o2); 
	            is.close();
	            bmp = bm;                    		        		    		              
			}
			
			
		} catch (ConnectTimeoutException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return bmp;
    }    
    
    /**
     * Caches a row's two image views and captions in its tag so that recycled rows skip
     * findViewById.
     */
    public static class ViewHolder_Horizoltal{
        public ImageView image1;
        public ImageView image2;
        public TextView text1;
        public TextView text2;
    }    
    
    /**
     * Downloads a page's full image, not its thumbnail, in the background and sets it on the given
     * view; a null result leaves the view as it was.
     */
    private class SetImageTask extends AsyncTask<MyObject, Void, Bitmap> {

        ImageView image;
        Page page;
        @Override
        protected Bitmap doInBackground(MyObject... params) {            	
            image = params[0].image;
            page = params[0].page;

            
            return getBitmap(page.getFullUrl());
            
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        	if(result != null)
        		image.setImageBitmap(result);            
        }             
    }                
    
    /**
     * Pairs the target view with its page for SetImageTask.
     */
    private class MyObject{
        private ImageView image;
        private Page page;
        
        public MyObject(ImageView img, Page page) {
            this.image = img;
            this.page = page;
        }
    }
    
    /**
     * Returns whatever URL.getContent gives for the address; a malformed address throws
     * MalformedURLException.
     */
    public Object fetch(String address) throws MalformedURLException,IOException {
    	URL url = new URL(address);
    	return url.getContent();
    }

	public static int getState() {
		return state;
	}

	public static void setState(int _state) {
		state = _state;
	}
}
