/*
 * Shows a list of menu choices inside the PromptFragment frame and returns the chosen item's code.
 * PromptFragment.onCreateView applies the title and button arguments, inflates this class's layout
 * and then calls initContent. initContent rebuilds the MenuItem array from the Parcelable array
 * stored by MenuDialog.build() and hands it to an adapter. A row click finishes with RESULT_OK and
 * the item code; the negative button finishes with RESULT_CANCELED.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.security.InvalidParameterException;

public class MenuFragment extends PromptFragment {
    /**
     * Set only in initContent. The click listener indexes it by the clicked row position, which
     * matches because the adapter shows this same array.
     */
    MenuItem[] menuItems;

    @Override
    protected int getContentLayoutRes() {
        return R2.LayoutResources.layout_menu_fragment;
    }

    @Override
    protected void initContent(FrameLayout root) {
        ListView menu = (ListView)root.findViewById(R2.IdResources.lv_menu_fargment);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable[] menuItemList = args.getParcelableArray("menufragment:list");
            if (menuItemList != null) {
                // Copies element by element, so it works whatever runtime array type the Bundle
                // hands back.
                menuItems = new MenuItem[menuItemList.length];
                for(int i = 0;i < menuItemList.length;++i) {
                    menuItems[i] = (MenuItem)menuItemList[i];
                }
            }
        }

        // A missing arguments Bundle or list key is treated as a fatal setup error, raised during
        // view creation.
        if (args == null || menuItems == null) {
            throw new InvalidParameterException("no list parms for MenuFragment");
        }

        String[] items = new String[menuItems.length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = menuItems[i].text;
        }

        menu.setAdapter(new MenuItemAdapter(getActivity(), menuItems));
        menu.setOnItemClickListener(onItemClickListener);
        Log.i("initView", "true");
    }

    @Override
    protected void onNegativeClick() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPositiveClick() {

    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            Bundle b = new Bundle();
            b.putAll(getArguments());
            // The result Bundle carries every original argument plus the code. For example, with
            // items coded 10 and 20, tapping row 1 puts 20 under the result key.
            b.putInt("menufragment:result", menuItems[position].code);
            setResultWithData(Activity.RESULT_OK, b);
            finish();
            NBSEventTraceEngine.onItemClickExit();
        }
    };

    /**
     * Adapter over the same MenuItem array. It inflates one text row per item and reuses recycled
     * rows through a ViewHolder kept in the view tag.
     */
    class MenuItemAdapter extends BaseAdapter {
        final String TAG = "MenuItemAdapter";
        Context mContext;
        MenuItem[] items;

        public MenuItemAdapter(Context context, MenuItem[] items) {
            mContext = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.length) {
                return items[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row id is 0, so clicks are resolved by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (position >= 0 && position < items.length) {
                MenuItem item = items[position];
                ViewHolder holder;
                // A fresh row has its TextView looked up once and stored as the tag. A recycled
                // row reuses that holder, so recycled rows must come from this adapter.
                if (convertView == null) {
                    v = LayoutInflater.from(mContext).inflate(R2.LayoutResources.layout_menu_fragment_item, parent, false);
                    holder = new ViewHolder();
                    holder.textView = (TextView)v.findViewById(R2.IdResources.tv_menu_fragment_item);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (ViewHolder)v.getTag();
                }
                holder.textView.setText(item.text);
                // textColor is a color resource id, not a color value. It is resolved to a
                // ColorStateList each time a row is bound.
                ColorStateList colorStateList = getResources().getColorStateList(item.textColor);
                if (colorStateList != null) {
                    holder.textView.setTextColor(colorStateList);
                }
            }
            return v;
        }

        public class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Parcelable menu entry holding the return code, the label and the color resource id for the
     * label.
     */
    public static class MenuItem implements Parcelable {
        public MenuItem(int code, String text, int textColor) {
            this.code = code;
            this.text = text;
            this.textColor = textColor;
        }

        /**
         * Without an explicit color, the row uses the default text color selector resource.
         */
        public MenuItem(int code, String text) {
            this.code = code;
            this.text = text;
            this.textColor = R2.ColorResources.text_color_selector;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: code, text, textColor.
         * Changing one order without the other scrambles the fields.
         */
        private MenuItem(Parcel p) {
            this.code = p.readInt();
            this.text = p.readString();
            this.textColor = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(code);
            dest.writeString(text);
            dest.writeInt(textColor);
        }
        public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
            @Override
            public MenuItem createFromParcel(Parcel p) {
                return new MenuItem(p);
            }

            @Override
            public MenuItem[] newArray(int size) {
                return new MenuItem[size];
            }
        };

        public int code;
        public String text;
        public int textColor;
    }
}
