package fensatec.android.optimize_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sapbao.android.forbes.R;

/**
 * The options list of TienIchActivity: one option name per row. The rows always use
 * layout_option_row; TienIchActivity hands in its own screen layout, which is kept only as the
 * ArrayAdapter's resource.
 */
public class OptionListAdapter extends ArrayAdapter<String>
{
	ArrayList<String> array;
	LayoutInflater li;

	public OptionListAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects)
	{
		super(context, textViewResourceId, objects);
		this.array = objects;
		this.li = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View workView = convertView;
		if (workView == null)
		{
			workView = li.inflate(R.layout.layout_option_row, parent, false);
		}
		TextView txtOption = (TextView) workView.findViewById(R.id.txtOption);
		txtOption.setText(array.get(position));
		return workView;
	}
}
