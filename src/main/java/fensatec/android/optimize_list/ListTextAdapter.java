/*
 * Shows each Articles item's getTieuDe text in the txtTitle view of a row inflated from the layout
 * id given to the constructor, and reuses a recycled row when the list offers one.
 */
package fensatec.android.optimize_list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fensatec.android.objects.Articles;

import java.util.ArrayList;

import sapbao.android.forbes.R;

/**
 * The rows of ListTextActivity: one article title per row, in the given row layout, which holds
 * the TextView txtTitle.
 */
public class ListTextAdapter extends ArrayAdapter<Articles>
{
	int resource;
	/**
	 * This is the same list given to the superclass, so a position indexes it just as it indexes
	 * the adapter.
	 */
	ArrayList<Articles> array;
	LayoutInflater li;

	public ListTextAdapter(Activity context, int textViewResourceId,
			ArrayList<Articles> objects)
	{
		super(context, textViewResourceId, objects);
		this.resource = textViewResourceId;
		this.array = objects;
		this.li = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View workView = convertView;
		// A recycled row already has this layout, so only a null convertView is inflated; with
		// attachToRoot false, the list adds the row itself.
		if (workView == null)
		{
			workView = li.inflate(resource, parent, false);
		}
		TextView txtTitle = (TextView) workView.findViewById(R.id.txtTitle);
		txtTitle.setText(array.get(position).getTieuDe());
		return workView;
	}
}
