package fensatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import fensatec.android.objects.AnPhamSapBao;
import sapbao.android.forbes.R;

/**
 * Shows an issue's cover from the app's cover cache, Pictures/<userID>/Images_AnPham/<tenHinh>,
 * the files LoadingActivity and MyLibraryActivity save. A cover not saved yet is fetched from
 * HinhDaiDien while online and saved there first, so it shows offline later.
 */
public class SetImageOffline extends ImageLoader<AnPhamSapBao> {

	public SetImageOffline(Context context, int width) {
		super(context, width, R.drawable.thumbnail_placeholder);
	}

	public void download(AnPhamSapBao ap, ImageView imageView) {
		load(ap.getTenHinh(), ap, imageView);
	}

	@Override
	protected Bitmap loadBitmap(AnPhamSapBao ap) {
		return Utils.getBitmap(ap, userFolder("Images_AnPham"), width, MyUtils.checkInternetConnection(context));
	}
}
