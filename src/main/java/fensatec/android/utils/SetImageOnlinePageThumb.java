package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import fensatec.android.objects.Page;
import sapbao.android.forbes.R;

/** Shows a page's thumbnail fetched from its ThumbUrl, for issues read online (preview). */
public class SetImageOnlinePageThumb extends ImageLoader<Page> {

	public SetImageOnlinePageThumb(Context context, int width) {
		super(context, width, R.drawable.thumbnail_placeholder_small);
	}

	public void download(Page page, ImageView imageView) {
		load(page.getThumbUrl(), page, imageView);
	}

	@Override
	protected Bitmap loadBitmap(Page page) {
		return fromServer(page.getThumbUrl());
	}
}
