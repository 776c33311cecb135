package fensatec.android.utils;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import fensatec.android.objects.Page;
import sapbao.android.forbes.R;

/**
 * Shows a page's thumbnail from the issue's folder, Pictures/<userID>/<issue>/thumb/, where the
 * page download saves it (unencrypted) under the last segment of its ThumbUrl. A thumbnail not
 * there yet is fetched while online but not saved: the page download saves it and marks it done.
 */
public class SetImageOfflinePageThumb extends ImageLoader<Page> {
	private final String issueFolder;

	public SetImageOfflinePageThumb(Context context, int width, String issueFolder) {
		super(context, width, R.drawable.thumbnail_placeholder_small);
		this.issueFolder = issueFolder;
	}

	public void download(Page page, ImageView imageView) {
		load(page.getThumbUrl(), page, imageView);
	}

	@Override
	protected Bitmap loadBitmap(Page page) {
		String url = page.getThumbUrl().replace("\\", "/");
		File f = new File(userFolder(issueFolder + File.separator + "thumb"), url.substring(url.lastIndexOf("/") + 1));
		Bitmap b = fromFile(f);
		return b != null ? b : fromServer(url);
	}
}
