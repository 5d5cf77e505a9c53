/*
 * Backs a list view of country calling codes: each bean becomes one row whose text is its
 * country_name, a plus sign, then its csc, so a name "Japan" with csc "81" shows "Japan+81". The
 * row layout and text view are looked up by resource name through ResourceUtils. A holder stored
 * in the row's tag lets a recycled row skip the id lookup.
 */
package com.caltanix.sdk.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @name 国家代码adapter
 */
public class CountryCallingCodeAdapter extends BaseAdapter {

    public CountryCallingCodeAdapter(List<CountryCallingCodeBean> list,Context context) {
        // A null list is replaced by an empty one, so getCount and getView can use the list
        // without null checks.
        this.list = list == null ? new ArrayList<CountryCallingCodeBean>() : list;
        this.context = context;
    }

    private List<CountryCallingCodeBean> list;
    private Context context;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {

        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {

        // Ids are just positions, so an id names a different bean once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler = null;
        CountryCallingCodeBean stationBean = list.get(position);

        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "fp__country_calling_code_item"), null);
            hodler.textView = convertView.findViewById(ResourceUtils.getId(context, "fp__countrycalling_code_tv"));
            convertView.setTag(hodler);
        } else {
            // A recycled row already carries its holder from the inflate branch, so only the text
            // is reset below.
            hodler = (ViewHodler) convertView.getTag();
        }
        hodler.textView.setText(stationBean.country_name + "+" + stationBean.csc);

        return convertView;
    }

    class ViewHodler {
        TextView textView;
    }
}
