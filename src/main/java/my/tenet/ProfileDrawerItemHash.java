/*
 * Describes one account row in a MaterialDrawer list. The fluent with* setters store icons, texts,
 * colors and listeners in holder fields, and bindView copies them into the row's ViewHolder views
 * each time the RecyclerView binds the row. Colors left unset fall back to drawer theme attributes
 * or color resources, and the text ColorStateList is cached on the item between binds. Besides the
 * library's profile fields, the row shows an optional temporary name, a logout icon with its own
 * click listener, and a balance looked up by the email text.
 */
package my.tenet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Tagable;
import com.mikepenz.materialdrawer.model.interfaces.Typefaceable;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.mikepenz.materialize.util.UIUtils;

import java.util.List;

import my.tenet.tasks.UpdateWidgetSaldoTask;

/**
 * The self type passed to AbstractDrawerItem lets inherited with* calls return this class, so
 * builder chains keep their type. getType and getLayoutRes tie the item to the profilehash layout
 * and view type.
 */
public class ProfileDrawerItemHash extends AbstractDrawerItem<ProfileDrawerItemHash, ProfileDrawerItemHash.ViewHolder> implements IProfile<ProfileDrawerItemHash>, Tagable<ProfileDrawerItemHash>, Typefaceable<ProfileDrawerItemHash> {

    /**
     * Set only through withOnLogoutClickListener and attached to the logout icon on every bind; a
     * null value is passed on as is.
     */
    private View.OnClickListener mOnLogoutClickListener;
    /**
     * Shown in the profile image view; a null holder makes that view invisible during bind.
     */
    protected ImageHolder icon;
    /**
     * Drives the logout image view and is also tinted with the normal and selected text colors in
     * bindView.
     */
    protected ImageHolder iconLogout;
    /**
     * Raw name; getName may return a combined holder with tempName in front instead of this one.
     */
    public StringHolder name;
    protected StringHolder email;
    /**
     * Set by withHash or setHash and read back through getHash; bindView only sets the hash view's
     * typeface.
     */
    protected StringHolder hash;
    /**
     * False by default: the name view is then GONE, and the email view shows the name when there
     * is no email.
     */
    protected boolean nameShown = false;

    /**
     * This and the next three color holders stay null unless set; null makes bindView, getColor
     * and getSelectedTextColor use the drawer theme defaults.
     */
    protected ColorHolder selectedColor;
    protected ColorHolder textColor;
    protected ColorHolder selectedTextColor;
    protected ColorHolder disabledTextColor;
    /**
     * Cache for getTextColorStateList: first is the key computed from the two colors, second is
     * the list built for them.
     */
    protected Pair<Integer, ColorStateList> colorStateList;
    /**
     * Null keeps the layout's typeface; otherwise bindView applies it to the name, email and hash
     * views.
     */
    protected Typeface typeface = null;

    public ProfileDrawerItemHash withOnLogoutClickListener(View.OnClickListener onLogout){
        mOnLogoutClickListener = onLogout;
        return this;
    }

    public View.OnClickListener getOnLogoutClickListener(){
        return mOnLogoutClickListener;
    }

    /**
     * Each withIcon overload replaces the whole holder, so only the source from the last call is
     * used, whether it is a drawable, resource, bitmap, IIcon, string or Uri.
     */
    public ProfileDrawerItemHash withIcon(Drawable icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withIcon(@DrawableRes int iconRes) {
        this.icon = new ImageHolder(iconRes);
        return this;
    }

    public ProfileDrawerItemHash withIcon(Bitmap icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withIcon(IIcon icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withIcon(String url) {
        this.icon = new ImageHolder(url);
        return this;
    }

    public ProfileDrawerItemHash withIcon(@NonNull Uri uri) {
        this.icon = new ImageHolder(uri);
        return this;
    }

    /**
     * The withLogoutIcon overloads follow the same last-call-wins rule for the logout image.
     */
    public ProfileDrawerItemHash withLogoutIcon(Drawable icon) {
        this.iconLogout = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withLogoutIcon(@DrawableRes int iconRes) {
        this.iconLogout = new ImageHolder(iconRes);
        return this;
    }

    public ProfileDrawerItemHash withLogoutIcon(Bitmap icon) {
        this.iconLogout = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withLogoutIcon(IIcon icon) {
        this.iconLogout = new ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItemHash withLogoutIcon(String url) {
        this.iconLogout = new ImageHolder(url);
        return this;
    }

    public ProfileDrawerItemHash withLogoutIcon(@NonNull Uri uri) {
        this.iconLogout = new ImageHolder(uri);
        return this;
    }

    public ProfileDrawerItemHash withName(String name) {
        this.name = new StringHolder(name);
        return this;
    }
    public ProfileDrawerItemHash withName(CharSequence name) {
        return this;
    }

    public ProfileDrawerItemHash withEmail(String email) {
        this.email = new StringHolder(email);
        return this;
    }

    /**
     * withHash and setHash store the value in the same way.
     */
    public ProfileDrawerItemHash withHash(String hash) {
        this.hash = new StringHolder(hash);
        return this;
    }

    public ProfileDrawerItemHash setHash(String hash) {
        this.hash = new StringHolder(hash);
        return this;
    }

    /**
     * Controls both the visibility of the name view and whether the email view may fall back to
     * the name.
     */
    public ProfileDrawerItemHash withNameShown(boolean nameShown) {
        this.nameShown = nameShown;
        return this;
    }

    /**
     * The int and resource forms of each color setter write the same field, so a later call of
     * either form replaces an earlier one.
     */
    public ProfileDrawerItemHash withSelectedColor(@ColorInt int selectedColor) {
        this.selectedColor = ColorHolder.fromColor(selectedColor);
        return this;
    }

    public ProfileDrawerItemHash withSelectedColorRes(@ColorRes int selectedColorRes) {
        this.selectedColor = ColorHolder.fromColorRes(selectedColorRes);
        return this;
    }

    public ProfileDrawerItemHash withTextColor(@ColorInt int textColor) {
        this.textColor = ColorHolder.fromColor(textColor);
        return this;
    }

    public ProfileDrawerItemHash withTextColorRes(@ColorRes int textColorRes) {
        this.textColor = ColorHolder.fromColorRes(textColorRes);
        return this;
    }

    public ProfileDrawerItemHash withSelectedTextColor(@ColorInt int selectedTextColor) {
        this.selectedTextColor = ColorHolder.fromColor(selectedTextColor);
        return this;
    }

    public ProfileDrawerItemHash withSelectedTextColorRes(@ColorRes int selectedTextColorRes) {
        this.selectedTextColor = ColorHolder.fromColorRes(selectedTextColorRes);
        return this;
    }

    /**
     * Used by getColor only while the item is disabled.
     */
    public ProfileDrawerItemHash withDisabledTextColor(@ColorInt int disabledTextColor) {
        this.disabledTextColor = ColorHolder.fromColor(disabledTextColor);
        return this;
    }

    public ProfileDrawerItemHash withDisabledTextColorRes(@ColorRes int disabledTextColorRes) {
        this.disabledTextColor = ColorHolder.fromColorRes(disabledTextColorRes);
        return this;
    }

    public ProfileDrawerItemHash withTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public boolean isNameShown() {
        return nameShown;
    }

    public ColorHolder getSelectedColor() {
        return selectedColor;
    }

    public ColorHolder getTextColor() {
        return textColor;
    }

    public ColorHolder getSelectedTextColor() {
        return selectedTextColor;
    }

    public ColorHolder getDisabledTextColor() {
        return disabledTextColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }


    
    public ImageHolder getIcon() {
        return icon;
    }
    public ImageHolder getLogoutIcon() {
        return iconLogout;
    }

    /**
     * Optional label shown in its own text view and prefixed to the name; null or empty means no
     * label.
     */
    public CharSequence tempName;
    public ProfileDrawerItemHash withTempName(CharSequence name) {
        tempName = name;
        return this;
    }


    @Override
    public StringHolder getName() {
        // With no temp name the stored holder is returned unchanged. Otherwise a new holder is
        // built on every call from the label and the name holder's string form, for example "Home"
        // and a name reading "Anna" give "Home - Anna".
        return TextUtils.isEmpty(tempName) ? name : new StringHolder(tempName + " - " + name);
    }

    @Override
    public StringHolder getEmail() {
        return email;
    }

    public StringHolder getHash() {
        return hash;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        Context ctx = viewHolder.itemView.getContext();

        //set the identifier from the drawerItem here
        viewHolder.itemView.setId(hashCode());

        //set the correct enabled state
        viewHolder.itemView.setEnabled(isEnabled());
        // The selected state is what the selectable background and the text and icon state lists
        // react to.
        viewHolder.itemView.setSelected(isSelected());

        //get the correct color for the background
        int selectedColor = ColorHolder.color(getSelectedColor(), ctx, R.attr.material_drawer_selected, R.color.material_drawer_selected);
        //get the correct color for the text
        int color = getColor(ctx);
        // Used for the selected state of the name and email texts and for the selected tint of the
        // logout icon.
        int selectedTextColor = getSelectedTextColor(ctx);

        //set the background for the item
        UIUtils.setBackground(viewHolder.view, UIUtils.getSelectableBackground(ctx, selectedColor, isSelectedBackgroundAnimated()));
        //set the text for the name
        if (nameShown) {
            viewHolder.name.setVisibility(View.VISIBLE);
            // Uses getName, so a set temp name also appears in the name view, for example "Home -
            // Anna".
            StringHolder.applyTo(getName(), viewHolder.name);
        } else {
            viewHolder.name.setVisibility(View.GONE);
        }
        //set the text for the description, falling back to the name if it is hidden
        if (nameShown || getEmail() != null || getName() == null) {
            StringHolder.applyTo(getEmail(), viewHolder.email);
        } else {
            // Reached only when the name is hidden, the email is null and a name exists. For
            // example, nameShown false, no email and the name "Anna" put "Anna" in the email view.
            StringHolder.applyTo(getName(), viewHolder.email);
        }

        //set the typeface for the texts
        if (getTypeface() != null) {
            // The hash view also gets the typeface, although no text or color is set on it here.
            viewHolder.name.setTypeface(getTypeface());
            viewHolder.email.setTypeface(getTypeface());
            viewHolder.hash.setTypeface(getTypeface());
        }


        //set the colors for textViews
        if (nameShown) {
            // Only a visible name is colored. The email view below always gets the same cached
            // list.
            viewHolder.name.setTextColor(getTextColorStateList(color, selectedTextColor));
        }
        viewHolder.email.setTextColor(getTextColorStateList(color, selectedTextColor));

        //set the onLogout onclick listener
        viewHolder.logoutIcon.setOnClickListener(mOnLogoutClickListener);
        // set name on click
        viewHolder.tempName.setOnClickListener(onTempNameClickListener);



        //cancel previous running image loader jobs
        DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIcon);
        // Pending loads on both image views are cancelled before new images are set, so a load
        // started for an earlier item bound to this recycled row cannot replace the new image.
        DrawerImageLoader.getInstance().cancelImage(viewHolder.logoutIcon);

        //set the profile and logout icons or make them invisible
        ImageHolder.applyToOrSetInvisible(getIcon(), viewHolder.profileIcon, DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());
        // The logout image set here is replaced by the tinting step below when decideIcon yields a
        // drawable.
        ImageHolder.applyToOrSetInvisible(getLogoutIcon(), viewHolder.logoutIcon, DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());

        //make sure all icons in the drawer are tinted if not set differently
        Drawable tintedDrawable = ImageHolder.decideIcon(getLogoutIcon(), ctx, color, true, 1);
        // A non-null tinted drawable means the logout icon can be tinted. A second copy in the
        // selected color is combined with it, so the icon changes color with the row's selected
        // state. Otherwise the holder's own image is applied, or the view is hidden.
        if (tintedDrawable != null) {
            Drawable selectedTintedDrawable = ImageHolder.decideIcon(getLogoutIcon(), ctx, selectedTextColor, true, 1);
            ImageHolder.applyMultiIconTo(tintedDrawable, color, selectedTintedDrawable, selectedTextColor, true, viewHolder.logoutIcon);
        } else {
            ImageHolder.applyDecidedIconOrSetGone(getLogoutIcon(), viewHolder.logoutIcon, color, true, 1);
        }


        DrawerUIUtils.setDrawerVerticalPadding(viewHolder.view);

        // Without a temp name the view shows the no_acc_name string in light gray; with one it
        // shows the label in a fixed color.
        String str = TextUtils.isEmpty(tempName) ? App.str(R.string.no_acc_name) : tempName.toString();
        viewHolder.tempName.setText(str);
        viewHolder.tempName.setTextColor(TextUtils.isEmpty(tempName) ? Color.LTGRAY : 0xFFFFA500);

        // The balance is looked up by the email text; an item without email has none. A value
        // whose first non-blank character is "-" is shown in red, anything else in green.
        String balance = email == null ? "" : UpdateWidgetSaldoTask.getSaldo(email.toString());
        viewHolder.balance.setText(balance);
        // Examples: " -3" becomes red, "12" green, and an item without email gets "" and is green.
        viewHolder.balance.setTextColor(balance.trim().startsWith("-") ? Color.RED : Security.COLOR_GREEN);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        // Called with the view inflated from getLayoutRes, so the ids looked up in ViewHolder must
        // exist in that layout.
        return new ViewHolder(v);
    }


    /**
     * Attached to the temp name view on each bind; null is passed on as is.
     */
    private View.OnClickListener onTempNameClickListener;
    public ProfileDrawerItemHash withOnTempNameClickListener(View.OnClickListener listener) {
        onTempNameClickListener = listener;
        return this;
    }

    /**
     * get the current color for the text and icon
     */
    protected int getColor(Context ctx) {
        // Enabled items use the text color or the primary text default; disabled items use the
        // disabled text color or the hint text default.
        int color;
        if (isEnabled()) {
            color = ColorHolder.color(getTextColor(), ctx, R.attr.material_drawer_primary_text, R.color.material_drawer_primary_text);
        } else {
            color = ColorHolder.color(getDisabledTextColor(), ctx, R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
        }
        return color;
    }

    protected int getSelectedTextColor(Context ctx) {
        // Falls back to the drawer's selected text attribute, then to its color resource.
        return ColorHolder.color(getSelectedTextColor(), ctx, R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    }

    /**
     * helper method to have the same color for the textViews (name, description)
     */
    protected ColorStateList getTextColorStateList(int color, int selectedTextColor) {
        //cache the colorStateList in this item to reduce amount of creations
        if (colorStateList == null || color + selectedTextColor != colorStateList.first) {
            // The list is rebuilt only when the sum of the two colors differs from the stored key.
            // Otherwise the same instance is returned, and name and email share it.
            colorStateList = new Pair<>(color + selectedTextColor, DrawerUIUtils.getTextColorStateList(color, selectedTextColor));
        }
        return colorStateList.second;
    }

    @Override
    public int getType() {
        // The view type id groups this item's rows apart from other drawer item types.
        return R.id.material_drawer_item_profilehash;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_profilehash;
    }

    /**
     * Looks up the row's views once per inflated layout. The fields are private and read only by
     * the enclosing item class.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView profileIcon;
        private ImageView logoutIcon;
        private TextView name;
        private TextView email;
        private TextView hash;
        private TextView tempName;
        private final TextView balance;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            this.profileIcon = view.findViewById(R.id.material_drawer_profileIcon);
            this.logoutIcon = view.findViewById(R.id.material_drawer_icon_logout);
            this.name = view.findViewById(R.id.material_drawer_name);
            this.email = view.findViewById(R.id.material_drawer_email);
            this.hash = view.findViewById(R.id.material_drawer_hash);
            this.tempName = view.findViewById(R.id.temp_name);
            this.balance = view.findViewById(R.id.balance);
        }

    }
}
