package fensatec.android.mylibrary;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's pager: the support library's ViewPager, under the name the reader uses, with the
 * name the reader also gives to isFakeDragging().
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean ismFakeDragging() {
		return isFakeDragging();
	}
}
