/*
 * Binds Category items to list cells inflated from the layout resource given to the constructor. A
 * new cell stores its image and text views in a ViewHolder kept in the view tag. A recycled
 * convertView reuses that holder, so findViewById runs only once per cell. Each bind offsets the
 * image matrix, starts a picture request built from the category's preview URL and crop, and shows
 * the name.
 */
package com.quarolin.buyer.category.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolin.buyer.R;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.glide.Factories;
import com.quarolin.buyer.utils.ArrayAdapter;
import com.quarolin.buyer.views.TargetImageView;

public class CategoriesAdapter extends ArrayAdapter<Category> {
    public static final String TAG = "com.quarolin.buyer.category.adapter.CategoriesAdapter";
    private Context context;
    private int resId;

    public CategoriesAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            // Inflating with a null parent means the root's layout_ attributes are not applied
            // against the list.
            view = LayoutInflater.from(context).inflate(resId, null);
            ViewHolder holder = new ViewHolder();
            holder.img = view.findViewById(R.id.thumbnail_img);
            holder.text = view.findViewById(R.id.thumbnail_text);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        Category category = getItem(position);

        // Moves the image matrix up by 100 pixels before the new picture request. The fragment's
        // scroll handler later shifts this same matrix for the parallax effect.
        holder.img.getImageMatrix().postTranslate(0, -100);
        showPicture(holder.img, category);

        // Set on every bind, so a recycled cell always shows its label.
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(category.getName());

        return view;
    }

    private void showPicture(final TargetImageView img, Category category) {
        Factories.getParallaxListRequestBuilder(getContext(),  category.getPreviewUrl(), category.getPreviewCrop())
                .into(img);
    }

    private static class ViewHolder {
        TargetImageView img;
        TextView text;
    }
}
