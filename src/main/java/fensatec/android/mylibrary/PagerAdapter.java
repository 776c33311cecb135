package fensatec.android.mylibrary;

/**
 * The adapter type of the reader's pager: the support library's PagerAdapter, under the name the
 * reader uses. The reader's adapters override its View-based methods.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
