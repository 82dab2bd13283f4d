/*
 * Shows each Category as a single line of text, its name. Row views are inflated once and reused,
 * with the text view cached in a holder stored in the view's tag.
 */
package com.prinonia.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinonia.it.R;
import com.prinonia.it.model.Category;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<Category> {
    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<Category> categories;

    public CategoryAdapter(ArrayList<Category> categories, Context context) {
        super(context, 0, categories);
        this.categories = categories;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing on size().
        return this.categories != null ? this.categories.size() : 0;
    }

    @Nullable
    @Override
    public Category getItem(int position) {
        // Reads the list directly; with a null list only getCount is guarded.
        return categories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder itemHolder;
        // Inflates and caches the text view only when no row can be reused; otherwise the holder
        // is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_category, parent, false);

            itemHolder = new CategoryViewHolder();
            itemHolder.tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (CategoryViewHolder) convertView.getTag();
        }
        // The name is read from the list on every bind, so a recycled row always shows the
        // category at its current position.
        itemHolder.tvCategoryName.setText(categories.get(position).getName());
        return convertView;
    }

    static class CategoryViewHolder {
        private TextView tvCategoryName;
    }
}
