/*
 * Base RecyclerView adapter that keeps its items in its own list and holds the context for
 * subclasses. Most mutators come in pairs: the plain form only changes the list and leaves the
 * caller to notify the RecyclerView, while the AndNotify form also tells it what changed.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<E, VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> {
    private Context mContext;
    private List<E> mList;

    public ListAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<E>();
    }

    /**
     * Unlike addAllAndNotify, a null list goes straight to ArrayList.addAll, which throws.
     */
    public void addAll(List<E> list) {
        mList.addAll(list);
    }
    public void addAllAndNotify(List<E> list) {
        if (list != null) {
            // A subclass's rows need not follow the list (a footer, a cap): all rows redraw.
            addAll(list);
            notifyDataSetChanged();
        }
    }

    public void resetAll(List<E> list) {
        mList.clear();
        mList.addAll(list);
    }
    public void resetAllAndNotify(List<E> list) {
        resetAll(list);
        notifyDataSetChanged();
    }

    public void add(E item) {
        mList.add(item);
    }
    public void addAndNotify(E item) {
        // Counted before the add, so with n items the insert is reported at position n.
        int start = getItemCount();
        add(item);
        notifyItemInserted(start);
    }

    public void add(int location, E item) {
        mList.add(location, item);
    }
    public void addAndNotify(int location, E item) {
        add(location, item);
        notifyItemInserted(location);
    }

    /**
     * Returns the live list; edits made through it are not notified.
     */
    public List<E> getItems() {
        return mList;
    }

    public int change(E item) {
        // indexOf matches by equals, so the first equal element is replaced; -1 means no match and
        // nothing changes.
        int idx = mList.indexOf(item);
        if (-1 != idx) mList.set(idx, item);
        return idx;
    }
    public void changeAndNotify(E item) {
        int idx = change(item);
        if (-1 != idx) notifyItemChanged(idx);
    }

    public int remove(E item) {
        // Same equals lookup as change; only the first equal element is removed.
        int idx = mList.indexOf(item);
        if (-1 != idx) mList.remove(idx);
        return idx;
    }
    public void removeAndNotify(E item) {
        int idx = remove(item);
        // As in addAllAndNotify: one removed item need not be one removed row.
        if (-1 != idx) notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    protected E getItem(int position) {
        return mList.get(position);
    }
    protected void setItem(int location, E item) {
        mList.set(location, item);
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
