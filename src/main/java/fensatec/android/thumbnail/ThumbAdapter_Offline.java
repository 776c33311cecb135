/*
 * Fills the thumbnail grid with rows of two page thumbnails, loaded from local storage through
 * SetImageOfflinePageThumb. The constructor creates the thumb folder and sets the thumbnail width
 * from the screen and the typeScreen preference. It takes the height from the placeholder
 * drawable's aspect ratio and then creates the image loader. getView maps each row to page
 * indexes: row 0 shows only index 0, in its right slot, and row r shows indexes 2r-1 and 2r.
 * Tapping a thumbnail broadcasts a "thumb_to_swipe" intent carrying a position and finishes the
 * host activity.
 */
package fensatec.android.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ThumbAdapter_Offline extends BaseAdapter {

	/**
	 * Static, so it is shared by all instances and replaced by whichever constructor ran last.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<Page> data;
	private Activity activity;	
	private int size;
	float density ;
	int orientation = Surface.ROTATION_0;
	int widthScreen, heightScreen;
	private SharedPreferences sp;
	File folder;
	//setOffline
	public SetImageOfflinePageThumb setOffline;
	
	int widthImageView, heightImageView; 
	public ThumbAdapter_Offline(Activity activity, ArrayList<Page> data, String tapchi)
	{
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater)this.activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = activity.getSharedPreferences("MyFileRef",Context.MODE_PRIVATE);
		// Creates pictures/userID/tapchi/thumb one level at a time, wherever a level is missing.
		folder = new File(this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0)+"");
		if(!folder.exists())
			folder.mkdirs();
		folder= new File(folder, tapchi);
		if(!folder.exists())
			folder.mkdirs();
		folder= new File(folder, "thumb");
		if(!folder.exists())
			folder.mkdirs();
		
		widthScreen = this.activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = this.activity.getWindowManager().getDefaultDisplay().getHeight();
		orientation = this.activity.getWindowManager().getDefaultDisplay().getOrientation();
		orientation=Cache.changeOrientation(widthScreen, heightScreen); 
		//number of rows, two pages per row
		size = this.data.size()/2+1;
		density = this.activity.getResources().getDisplayMetrics().density;
		
		// Width is a quarter of one screen side after a 20dp margin (typeScreen 1 or 2) or a 40dp
		// margin; e.g. upright, 800px wide, density 2 and typeScreen 1 gives (800-40)/4 = 190px.
		if(sp.getInt("typeScreen", 0)==2 || sp.getInt("typeScreen", 0)==1)
		{
			if(orientation==Surface.ROTATION_0 ||orientation== Surface.ROTATION_180){
				widthImageView = (widthScreen-(int)(20*density))/4;
			}		
			else{
				widthImageView = (heightScreen-(int)(20*density))/4;				
			}
		}
		else{
			if(orientation==Surface.ROTATION_0 ||orientation== Surface.ROTATION_180){
				widthImageView = (heightScreen-(int)(40*density))/4;
			}		
			else{
				widthImageView = (widthScreen-(int)(40*density))/4;				
			}
		}
		
		//4: items in horizontal, after subtracting the side margins
			
		setOffline = new SetImageOfflinePageThumb(this.activity, widthImageView, tapchi);
		
		// Reads only the placeholder's dimensions without decoding its pixels; a 100x150
		// placeholder with width 190 gives height (int)(190*1.5) = 285.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.thumbnail_placeholder_small, opts);
		int widthImage = opts.outWidth;
		int heightImage = opts.outHeight;
		float ratio = (float)heightImage/widthImage;
		heightImageView = (int) (widthImageView*ratio);
	}
	
	@Override
	public int getCount() {
		return size;
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		//create a view holder to hold data
		final MyViewHolder holder;
		// New row views get fixed image sizes once; recycled views keep those sizes and reuse the
		// holder stored in their tag.
		if(convertView==null){
			//create and inflate inflates the layout
			holder = new MyViewHolder();
			vi = inflater.inflate(R.layout.thumb_items, null);

			holder.image1=(ImageView)vi.findViewById(R.id.imageItemMain1);
			holder.txtPage1 = (TextView) vi.findViewById(R.id.textItemMain1);
			holder.image2=(ImageView)vi.findViewById(R.id.imageItemMain2);
			holder.txtPage2 = (TextView) vi.findViewById(R.id.textItemMain2);
			// heightImageView stays 0 if the placeholder reports no size, and then the layout's
			// own sizes are kept.
			if(heightImageView>0){
				holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
				holder.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}
			vi.setTag(holder);
		}
		else
			holder=(MyViewHolder)vi.getTag();
				
		// First row: the left slot is blanked (no bitmap, no click, transparent, blank label) and
		// the right slot shows index 0 labelled 1.
		if(position==0)
		{
			if(heightImageView>0){
				holder.image1.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}
			holder.image1.setScaleType(ScaleType.FIT_XY);
			holder.image1.setImageBitmap(null);
			holder.image1.setOnClickListener(null);
			holder.image1.setBackgroundColor(this.activity.getResources().getColor(android.R.color.transparent));
			holder.txtPage1.setText(" ");//add space
			holder.txtPage2.setText((position+1)+"");
			Page p = data.get(position);
			if(p!=null){
				setOffline.download(p, holder.image2);	
			}
			// Both branches send vitri 0 here, whatever the orientation.
			holder.image2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("thumb_to_swipe");
					if(orientation!=Surface.ROTATION_0 && orientation!= Surface.ROTATION_180){
						//vitri show current page
						intent.putExtra("vitri", position);
						//send broadcast
						activity.sendBroadcast(intent);
						//finish thumb view
						activity.finish();
					}
					else{
						intent.putExtra("vitri", position);
						activity.sendBroadcast(intent);
						activity.finish();
					}
				}
			});
		}
		else if(position == this.getCount()-1 && data.size()%2==0){
			
			if(heightImageView>0){
				holder.image2.setLayoutParams(new LinearLayout.LayoutParams(widthImageView, heightImageView));
			}	
			holder.image2.setScaleType(ScaleType.FIT_XY);
			holder.image2.setImageBitmap(null);
			holder.image2.setOnClickListener(null);
			holder.image2.setBackgroundColor(this.activity.getResources().getColor(android.R.color.transparent));
			holder.txtPage2.setText(" ");//add space
			holder.txtPage1.setText((position*2)+"");
			final int viTri = (position*2)-1;
			
			if(this.getCount()-1<data.size()){
				//get page object
				Page p = data.get(viTri);
				if(p!=null){
					//download image
					setOffline.download(p, holder.image1);
				}
			}
			holder.image1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("thumb_to_swipe");					
					//vitri show current page
					intent.putExtra("vitri", viTri);
					// Only this listener adds the current orientation to the broadcast.
					intent.putExtra("orientation", orientation);
					//send broadcast
					activity.sendBroadcast(intent);
					//finish thumb view
					activity.finish();
				}
			});
		}
		else{
			// Other rows: the left slot is index 2*position-1 labelled 2*position, and the right
			// slot is index 2*position labelled 2*position+1; each is filled only if its index
			// exists, e.g. row 2 of 5 pages shows indexes 3 and 4, labelled 4 and 5.
			if((position*2)-1<data.size()){
				Page p = data.get((position*2)-1);
				if(p!=null){
					final int viTri = (position*2)-1;
					setOffline.download(p, holder.image1);
					holder.image1.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent("thumb_to_swipe");
							// Sideways the broadcast carries the row position; upright it carries
							// the page index.
							if(orientation!=Surface.ROTATION_0 && orientation!= Surface.ROTATION_180){
								//vitri show current page
								intent.putExtra("vitri", position);
								//send broadcast
								activity.sendBroadcast(intent);
								//finish thumb view
								activity.finish();
							}else{
								intent.putExtra("vitri", viTri);
								activity.sendBroadcast(intent);
								activity.finish();
							}
						}
					});
				}
				holder.txtPage1.setText((position*2)+"");
			}
			if(position*2 < data.size()){
				Page p = data.get(position*2);
				if(p!=null){
					final int viTri = position*2;
					setOffline.download(p, holder.image2);
					holder.image2.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent("thumb_to_swipe");
							if(orientation!=Surface.ROTATION_0 && orientation!= Surface.ROTATION_180){
								//vitri show current page
								intent.putExtra("vitri", position);
								//send broadcast
								activity.sendBroadcast(intent);
								//finish thumb view
								activity.finish();
							}
							else{
								//vitri show current page
								intent.putExtra("vitri", viTri);
								//send broadcast
								activity.sendBroadcast(intent);
								//finish thumb view
								activity.finish();
							}
						}
					});
				}
				holder.txtPage2.setText(((position*2)+1)+"");
			}
			
			
		}
		
		return vi;
	}

	private static class MyViewHolder{
		public ImageView image1, image2;
		public TextView txtPage1, txtPage2;
	}
	
	/**
	 * Decodes a file scaled down toward widthImageView, returning null if the file is missing or
	 * memory runs out. The first pass reads only the bounds. The sample size starts as the ratio
	 * of the shorter side to its target and rises until the sampled pixel count is at most twice
	 * the target area. E.g. a 1000x1500 file with width 190 has a target height of 285 and a scale
	 * of round(1000/190) = 5, and 1,500,000/25 = 60,000 is under 108,300, so 5 is kept.
	 */
	private Bitmap createBitmap(File file)
	{
		Bitmap bitmap=null;
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(file), null, opts);
			//get origin image size
			int width_tmp = opts.outWidth;
			int height_tmp = opts.outHeight;
			int scale = 1;
			float ratio = height_tmp/(float)width_tmp;
			int reqWidth = widthImageView;
			int reqHeight = (int)(reqWidth*ratio);
			if (height_tmp > reqHeight || width_tmp > reqWidth) {
				// Calculating the scale      
				if (width_tmp > height_tmp)
				{
					scale = Math.round((float) height_tmp / (float) reqHeight);
				}
				else
				{
					scale = Math.round((float) width_tmp / (float) reqWidth);
				}
				
				float totalPixels = width_tmp* height_tmp;
				// that offers some additional room to prevent memory problems      
				float totalReqPixelsCap = reqWidth * reqHeight * 2;  
				while (totalPixels / (scale * scale) > totalReqPixelsCap) 
				{               
					scale++;						
				}
				
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving the
			// bitmap's memory.
			opts.inPreferredConfig=Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, opts);
		}catch(FileNotFoundException ex){
			
		}catch(OutOfMemoryError ex){
			System.gc();
			ex.printStackTrace();
		}
		return bitmap;
	}
}
