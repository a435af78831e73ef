/*
 * Rows of the FAQ list screen: one title a row.
 */
package com.t4f.aics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.t4f.aics.bean.FAQListBean;
import com.t4f.aics.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class FAQListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts as an empty list, so the list shows no rows until setData is called.
     */
    private List<FAQListBean.Item> data = new ArrayList<>();

    public FAQListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<FAQListBean.Item> data) {
        // The adapter keeps the caller's list itself rather than a copy, so later changes the
        // caller makes show after the next notify.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FAQListBean.Item getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once setData replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a row is inflated only when the list has none to
        // give.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(ResourceUtil.getLayout(context, "t4f_aics_item_faq_list"), parent, false);
        }
        TextView title = convertView.findViewById(ResourceUtil.getId(context, "t4f_aics_faq_item_title"));
        // Only the title is bound here; the item's url is read by whoever handles the row's click.
        title.setText(getItem(position).getTitle());
        return convertView;
    }
}
