/*
 * List adapter for the navigation drawer that shows each DrawerMenuItem's title with an icon
 * picked by the row's position. getView reuses recycled rows through a DrawerItemHolder stored as
 * the view's tag, so the child views are looked up only when a row is first inflated.
 */
package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import java.util.ArrayList;

import library.model.DrawerMenuItem;

public class DrawerAdapter extends BaseAdapter{
	private ArrayList<DrawerMenuItem> items;
    private DrawerItemHolder holder;
    private LayoutInflater inflater;
    /**
     * Used here only to set drawable resources on the icon views.
     */
    com.androidquery.AQuery imageLoader;

    public DrawerAdapter(Context context, ArrayList<DrawerMenuItem> items) {
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new com.androidquery.AQuery(context);
    }
    
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.drawer_item, parent,false);
			holder = new DrawerItemHolder();
			
			holder.titleView = (TextView) convertView.findViewById(R.id.tvMenuItem);

			holder.iconView = (ImageView) convertView.findViewById(R.id.iconDrawerItems);

			convertView.setTag(holder);
		}else{
			holder = (DrawerItemHolder) convertView.getTag();
		}
		
		holder.titleView.setText(items.get(position).getTitle());
		
		// Positions 0, 1 and 2 are checked before the last-row test. With 3 items, the last row at
		// position 2 gets icon_drawer_item_09, so icon_drawer_item_07 needs at least 4 items. Rows
		// from position 3 up to, but not including, the last get icon_drawer_item_12.
		if(position == 0){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_01);
		}else if(position == 1){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_02);
		}else if(position == 2){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_09);
		}else if(position == items.size() - 1){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_07);
		}else{
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_12);
		}
		return convertView;
	}
	
	/**
	 * Caches a row's title and icon views, so rebinding a recycled row skips findViewById.
	 */
	class DrawerItemHolder {
		public TextView titleView;
		public ImageView iconView;
	}
}
