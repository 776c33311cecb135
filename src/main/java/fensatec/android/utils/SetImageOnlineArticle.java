package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import sapbao.android.forbes.R;

/** Shows the page image of an explored article (PageUrl1/PageUrl2), fetched from the server. */
public class SetImageOnlineArticle extends ImageLoader<String> {

	public SetImageOnlineArticle(Context context, int width) {
		super(context, width, R.drawable.thumbnail_placeholder_small);
	}

	public void download(String url, ImageView imageView) {
		load(url, url, imageView);
	}

	@Override
	protected Bitmap loadBitmap(String url) {
		return fromServer(url);
	}
}
