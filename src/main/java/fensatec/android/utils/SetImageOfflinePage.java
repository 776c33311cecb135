package fensatec.android.utils;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.objects.Page;
import sapbao.android.forbes.R;

/**
 * Shows a downloaded page of an issue: the encrypted file Pictures/<userID>/<issue>/<TenHinhFull>,
 * decrypted through AESCrypt. A page not downloaded keeps the placeholder.
 */
public class SetImageOfflinePage extends ImageLoader<Page> {
	private final String issueFolder;
	private final AESCrypt aes;

	public SetImageOfflinePage(Context context, int width, String issueFolder) {
		super(context, width, R.drawable.thumbnail_placeholder);
		this.issueFolder = issueFolder;
		this.aes = new AESCrypt(context);
	}

	public void download(Page page, ImageView imageView) {
		load(issueFolder + "/" + page.getTenHinhFull(), page, imageView);
	}

	@Override
	protected Bitmap loadBitmap(Page page) {
		File f = new File(userFolder(issueFolder), page.getTenHinhFull());
		return f.exists() ? aes.decryptBitmap(f, width) : null;
	}
}
