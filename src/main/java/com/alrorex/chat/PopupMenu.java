/*
 * Wraps a PopupWindow around a ListView of string items, built once in the constructor.
 * togglePopup shows it below the anchor or hides it if it is already open. Each row's click passes
 * its text to the listener, then hides the window. Touches outside the window also close it, since
 * outside touch is enabled and a background is set.
 */
package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrorex.shologuti.R;

/**
 * A drop-down list shown below anchorView. Tapping a row passes its text to selectListener and
 * closes the popup.
 */
public class PopupMenu {

    private PopupWindow popupWindow;
    private LayoutInflater layoutInflater;
    private Context context;
    private View anchorView;
    private PopupMenuSelectListener selectListener;
    private String[] items;

    public PopupMenu(Context context, PopupMenuSelectListener selectListener, View anchorView, String[] items) {
        this.context = context;
        this.selectListener = selectListener;
        this.anchorView = anchorView;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        initPopup();
    }

    @SuppressLint("InflateParams")
    private void initPopup() {
        View layout = layoutInflater.inflate(R.layout.popup, null);

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background drawable for outside touches to dismiss it; a transparent
        // one keeps the layout's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        popupWindow.setOutsideTouchable(true);

        ListView listView = (ListView) layout.findViewById(R.id.popup_list);
        // Three equal colours give a solid grey divider, 1 pixel high.
        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF444444, 0xFF444444, 0xFF444444}));
        listView.setDividerHeight(1);
        listView.setAdapter(new PopupMenuListAdapter(context, R.layout.popup_menu_row, items));
    }

    public void togglePopup() {
        if (popupWindow == null)
            initPopup();
        if (!popupWindow.isShowing())
            popupWindow.showAsDropDown(anchorView);
        else
            popupWindow.dismiss();
    }

    /**
     * Uses the ViewHolder pattern; the viewHolder field just holds the holder of the row currently
     * being bound.
     */
    private class PopupMenuListAdapter extends ArrayAdapter<String> {

        private String[] itemList;
        private ViewHolder viewHolder;

        public PopupMenuListAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            itemList = objects;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row reuses its tagged holder instead of looking up the TextView again.
            View row = convertView;
            if (row == null) {
                row = layoutInflater.inflate(R.layout.popup_menu_row, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = (TextView) row.findViewById(R.id.itemName);
                row.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) row.getTag();

            // Null items are skipped, so a recycled row keeps its old text and click handler.
            if (itemList.length > 0 && itemList[position] != null) {
                try {
                    viewHolder.itemName.setText(itemList[position]);

                    // A new listener is set on every bind and captures this position, so a
                    // recycled row reports its current item.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener runs before the popup is dismissed.
                            selectListener.onPopupMenuSelectListener(itemList[position]);
                            popupWindow.dismiss();
                        }
                    });
                } catch (Exception ex) {
                }
            }

            return row;
        }

        private class ViewHolder {
            TextView itemName;
        }
    }
}
