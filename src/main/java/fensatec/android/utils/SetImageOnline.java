package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import fensatec.android.objects.AnPhamSapBao;
import sapbao.android.forbes.R;

/** Shows a shop issue's cover fetched from its HinhDaiDien address, kept in memory only. */
public class SetImageOnline extends ImageLoader<AnPhamSapBao> {

	public SetImageOnline(Context context, int width) {
		super(context, width, R.drawable.thumbnail_placeholder);
	}

	public void download(AnPhamSapBao ap, ImageView imageView) {
		load(ap.getHinhDaiDien(), ap, imageView);
	}

	@Override
	protected Bitmap loadBitmap(AnPhamSapBao ap) {
		return fromServer(ap.getHinhDaiDien());
	}
}
