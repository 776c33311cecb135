package fensatec.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.SetImageOnline_Offline;

import java.util.ArrayList;

import sapbao.android.forbes.R;

/**
 * The home carousel's adapter: one issue a page, its cover above its name. A page is as wide as
 * the pager less its display padding, so the neighbours show at both sides. A tap sends
 * ACTION_CLICK_PREVIEW with the issue as "click", which LayoutFragment answers (open, add to the
 * library, preview or log in).
 */
public class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.SimpleViewHolder> {

	private final Activity mContext;
	private final RecyclerView mRecyclerView;
	private final ArrayList<AnPhamSapBao> arrayAnPham;
	private final SetImageOnline_Offline setImage;

	public static class SimpleViewHolder extends RecyclerView.ViewHolder {
		public final ImageView imageCover;
		public final TextView txtTenAnPham;

		public SimpleViewHolder(View view) {
			super(view);
			imageCover = (ImageView) view.findViewById(R.id.imageCoverLayout);
			txtTenAnPham = (TextView) view.findViewById(R.id.txtTenAnPhamLayout);
		}
	}

	public LayoutAdapter(Activity context, RecyclerView recyclerView,
			ArrayList<AnPhamSapBao> arrayAnPham) {
		mContext = context;
		mRecyclerView = recyclerView;
		this.arrayAnPham = arrayAnPham;
		// The pager's own context: the fragment may already be gone when its load ends.
		setImage = new SetImageOnline_Offline(recyclerView.getContext(),
				recyclerView.getResources().getDisplayMetrics().widthPixels);
	}

	@Override
	public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_an_pham,
				parent, false);
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
		// Before its first layout the pager has no width yet; it spans the screen.
		int width = mRecyclerView.getWidth();
		if (width == 0)
			width = mContext.getResources().getDisplayMetrics().widthPixels;
		lp.width = width - mRecyclerView.getPaddingLeft() - mRecyclerView.getPaddingRight();
		view.setLayoutParams(lp);
		return new SimpleViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SimpleViewHolder holder, int position) {
		final AnPhamSapBao ap = arrayAnPham.get(position);
		holder.txtTenAnPham.setText(ap.getTenAnPham());
		setImage.download(ap, holder.imageCover);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LayoutFragment.ACTION_CLICK_PREVIEW);
				Bundle bundle = new Bundle();
				bundle.putSerializable("click", ap);
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return arrayAnPham.size();
	}
}
