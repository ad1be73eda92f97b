/*
 * Keeps a full list of RecyclerItem and a separate display list that the RecyclerView shows.
 * Counts, binding and position lookups all read the display list. setListItems replaces the full
 * list and then copies all of it or filters it by a search string. filter rebuilds the display
 * list by substring match on item names, ignoring case. A row click is forwarded to the listener
 * set through setOnItemClickListner, together with the position bound to that row.
 */
package kr.co.tordetor.hellolms.loginView.recyclerview;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.tordetor.hellolms.R;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {

    private OnItemClickListner onItemClickListner;

    /**
     * Holds the caller's list itself, since setListItems assigns the reference and does not copy
     * it.
     */
    ArrayList<RecyclerItem> listItems;
    /**
     * Owned by the adapter and cleared and refilled in place on every update.
     */
    ArrayList<RecyclerItem> displayItems;

    public interface OnItemClickListner {
        void onItemClick(View v, int position);
    }

    public void setOnItemClickListner(OnItemClickListner  listner) {
        this.onItemClickListner = listner;
    }

    /**
     * Both lists start empty, so copying listItems into displayItems adds nothing.
     */
    public RecyclerAdapter() {
        listItems = new ArrayList<>();
        displayItems = new ArrayList<>();
        displayItems.addAll(listItems);
        notifyDataSetChanged();
    }

    /**
     * displayItems is still null here, so setListItems creates it before filling it.
     */
    public RecyclerAdapter(ArrayList<RecyclerItem> list) {
        setListItems(list);
    }

    /**
     * A null or empty findString shows every item; otherwise the list is filtered. For example,
     * items [Alpha, Beta] with "al" display only Alpha.
     */
    public void setListItems(ArrayList<RecyclerItem> list, String findString) {
        listItems = list;
        if (displayItems == null)
            displayItems = new ArrayList<>();

        if (findString == null || findString.length() == 0) {
            displayItems.clear();
            displayItems.addAll(listItems);
            notifyDataSetChanged();
        } else {
            filter(findString);
        }

    }

    public void setListItems(ArrayList<RecyclerItem> list) {
        setListItems(list, null);
    }

    /**
     * The position indexes the display list, so positions from row clicks match the filtered rows
     * and not the full list.
     */
    public RecyclerItem getItem(int position) {
        return displayItems.get(position);
    }

    /**
     * Finds an exact, case-sensitive name match among the displayed items only and returns the
     * first one. It returns null for a null or empty name, or when nothing matches.
     */
    public RecyclerItem getItem(String name) {
        if (name != null && name.length() != 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                if (displayItems.get(i).getName().equals(name))
                    return displayItems.get(i);
            }
        }
        return null;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public TextView tvCollegeName;
        public TextView tvCollegeDomain;
        public TextView tvCollegeID;
        public TextView tvCollegeProtocol;
        public TextView tvCollegeAppVersion;

        public ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView;
            tvCollegeName = itemView.findViewById(R.id.tvItemName);
            tvCollegeDomain = itemView.findViewById(R.id.tvItemHiddenArg1);
            tvCollegeID = itemView.findViewById(R.id.tvItemHiddenArg2);
            tvCollegeProtocol = itemView.findViewById(R.id.tvItemHiddenArg3);
            tvCollegeAppVersion = itemView.findViewById(R.id.tvItemHiddenArg4);

            // Logs the name text as it is when the holder is created, before any item has been
            // bound.
            Log.i("RecyclerView", tvCollegeName.getText().toString());
        }

    }

    @Override
    public RecyclerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = R.layout.recyclerview_item;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerAdapter.ItemViewHolder holder, final int position) {

        // The listener gets the position captured at bind time, and it must be set before a row is
        // clicked, otherwise the call throws a NullPointerException.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.onItemClick(v, position);
            }
        });

        holder.tvCollegeName.setText(displayItems.get(position).getName());
        // argu1 to argu4 fill the four hidden-argument text views in order; argu5 is not bound.
        holder.tvCollegeDomain.setText(displayItems.get(position).getArgu1());
        holder.tvCollegeID.setText(displayItems.get(position).getArgu2());
        holder.tvCollegeProtocol.setText(displayItems.get(position).getArgu3());
        holder.tvCollegeAppVersion.setText(displayItems.get(position).getArgu4());
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    public void filter(String keyword) {

        // The keyword is lowercased with the default locale and trimmed, so a blank keyword shows
        // everything. For example, " AL " becomes "al" and matches "Alpha".
        keyword = keyword.toLowerCase(Locale.getDefault()).trim();
        displayItems.clear();

        if (keyword.length() == 0) {
            displayItems.addAll(listItems);
        } else {
            for (RecyclerItem item : listItems) {
                if (item.getName().toLowerCase().contains(keyword)) {
                    displayItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

}
