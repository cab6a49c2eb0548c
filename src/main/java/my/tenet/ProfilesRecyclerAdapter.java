/*
 * Shows one row per string of the given array, in array order. Each row is inflated from
 * item_profile_ls, and its lsText view gets the string. Tapping a row hands that row's string to
 * the listener.
 */
package my.tenet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List of account numbers (LS) to choose from; a tap reports the LS.
 */
public class ProfilesRecyclerAdapter extends RecyclerView.Adapter<ProfilesRecyclerAdapter.ViewHolder> {

    public interface OnProfileSelected {
        void onProfileSelected(String ls);
    }

    /**
     * Position n binds mLsList[n]; the adapter only reads this array and never changes it.
     */
    private final String[] mLsList;
    private final OnProfileSelected mListener;

    public ProfilesRecyclerAdapter(String[] lsList, OnProfileSelected listener) {
        mLsList = lsList;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_ls, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String ls = mLsList[position];
        holder.lsText.setText(ls);
        // The lambda captures this position's string, so a recycled holder gets a new listener on
        // each bind and never reports the row it showed before.
        holder.itemView.setOnClickListener(v -> mListener.onProfileSelected(ls));
    }

    @Override
    public int getItemCount() {
        return mLsList.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView lsText;

        ViewHolder(View view) {
            super(view);
            lsText = view.findViewById(R.id.lsText);
        }
    }
}
