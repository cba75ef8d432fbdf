package com.draralor.automap.profile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.mikepenz.materialize.holder.ColorHolder;
import com.mikepenz.materialize.holder.ImageHolder;
import com.mikepenz.materialize.holder.StringHolder;
import com.mikepenz.materialize.util.UIUtils;

/**
 * Profile row in the account drawer with an extra remove button; clicking it hands this item to
 * the OnRemoveListener given at construction.
 */
public class CustomProfileDrawerItem extends ProfileDrawerItem {

    private View.OnClickListener mCloseListener;

    public CustomProfileDrawerItem(final OnRemoveListener listener) {
        // One listener is built per item and reused on every bind, so rebinding a recycled row
        // never stacks handlers.
        mCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRemove(CustomProfileDrawerItem.this);
            }
        };
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        //get the context
        Context ctx = holder.itemView.getContext();

        //get the ViewHolder
        CustomProfileDrawerItem.ViewHolder viewHolder = (CustomProfileDrawerItem.ViewHolder) holder;

        //set the identifier from the drawerItem here. It can be used to run tests
        viewHolder.itemView.setId(getIdentifier());

        //set the item selected if it is
        viewHolder.itemView.setSelected(isSelected());

        int color = ColorHolder.color(getSelectedColor(), ctx, R.attr.material_drawer_selected, R.color.material_drawer_selected);
        int primaryColor = ColorHolder.color(getTextColor(), ctx, R.attr.material_drawer_primary_text, R.color.material_drawer_primary_text);

        //set the background for the item
        UIUtils.setBackground(viewHolder.view, DrawerUIUtils.getSelectableBackground(ctx, color));

        //set the name depending on if we have enabled showing the name
        if (nameShown) {
            viewHolder.name.setVisibility(View.VISIBLE);
            StringHolder.applyTo(getName(), viewHolder.name);
        } else {
            viewHolder.name.setVisibility(View.GONE);
        }

        //show the email, or the name in its place when the name is hidden and there is no email
        if (nameShown || getEmail() != null || getName() == null) {
            StringHolder.applyTo(getEmail(), viewHolder.email);
        } else {
            StringHolder.applyTo(getName(), viewHolder.email);
        }

        //set the typeface for the name and email
        if (getTypeface() != null) {
            viewHolder.name.setTypeface(getTypeface());
            viewHolder.email.setTypeface(getTypeface());
        }

        //set the text color for name and email
        if (nameShown) {
            viewHolder.name.setTextColor(primaryColor);
        }
        viewHolder.email.setTextColor(primaryColor);

        //cancel previous started image loader jobs
        DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIcon);
        //set the proper icon
        ImageHolder.applyToOrSetInvisible(getIcon(), viewHolder.profileIcon, DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());

        // Must be set on every bind because the row view may have belonged to another item before
        // recycling.
        viewHolder.removeIcon.setOnClickListener(mCloseListener);

        DrawerUIUtils.setDrawerVerticalPadding(viewHolder.view);
        // Runs last so any post-bind hook sees the fully configured view.
        onPostBindView(this, holder.itemView);

    }

    @Override
    public int getLayoutRes() {
        return R.layout.list_item_account_custom;
    }

    public interface OnRemoveListener {
        void onRemove(IDrawerItem item);
    }

    /**
     * The layout must contain all four ids looked up here, including remove_acc_btn; a missing one
     * leaves the field null and binding throws.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView profileIcon;
        private TextView name;
        private TextView email;
        private ImageView removeIcon;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            this.profileIcon = view.findViewById(R.id.material_drawer_profileIcon);
            this.name = view.findViewById(R.id.material_drawer_name);
            this.email = view.findViewById(R.id.material_drawer_email);
            this.removeIcon = view.findViewById(R.id.remove_acc_btn);
        }
    }

    public static class ItemFactory implements ViewHolderFactory<CustomProfileDrawerItem.ViewHolder> {
        @Override
        public CustomProfileDrawerItem.ViewHolder factory(View v) {
            return new CustomProfileDrawerItem.ViewHolder(v);
        }
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new CustomProfileDrawerItem.ItemFactory();
    }
}
