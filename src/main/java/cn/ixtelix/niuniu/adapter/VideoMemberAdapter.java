/*
 * Lists accounts as rows with a name and a check box and lets the user pick members, with a click
 * past three selections replacing an earlier new pick. Members in hasList count as already
 * present: they start checked and their rows are locked. isSelected maps each uid to its checked
 * state and decides what each bind shows. mSelects keeps picked accounts in pick order, and
 * present members join it as their rows are bound. Row and box clicks run the same toggle, report
 * changes to the OnCheckListener and rebind the whole list.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.utils.MeasureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoMemberAdapter extends RecyclerView.Adapter<VideoMemberAdapter.MyViewHolder> {
    private Context                      mContext;
    private ArrayList<AccountModel>      mDatas      = new ArrayList<>();
    /**
     * Every uid shown in mDatas needs an entry here, because the click handlers and the bind unbox
     * the result of get; the constructor and changeAllandNotify add those entries.
     */
    private Map<String, Boolean>         isSelected  = new HashMap<>();
    //选中的成员
    private ArrayList<AccountModel>      mSelects    = new ArrayList<>();
    /**
     * Members already present, matched to rows by uid rather than by object identity.
     */
    private ArrayList<AccountModel>      hasList     = new ArrayList<>();
    private OnCheckListener              listener;
    /**
     * Applied to every name on each bind; the constructor always replaces the black default with
     * its argument.
     */
    private int color = Color.BLACK;

    /**
     * onCheck fires as soon as a click turns a row on, before the limit is tested, so a caller
     * that counts selections must also handle the onUnCheck that may follow for the same or an
     * evicted account.
     */
    public interface OnCheckListener {
        void onCheck(AccountModel account);

        void onUnCheck(AccountModel account);
    }

    /**
     * Keeps the given lists themselves rather than copies. Every row starts false, then present
     * members that also have a row become true; a present uid with no row gets no entry, and
     * present members reach mSelects only when bound.
     */
    public VideoMemberAdapter(Context mContext, ArrayList<AccountModel> mDatas, ArrayList<AccountModel> hasList,
                              OnCheckListener listener, int color) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        this.hasList = hasList;
        this.listener = listener;
        this.color = color;
        for (int i = 0; i < mDatas.size(); i++) {
            isSelected.put(mDatas.get(i).getUid(), false);
        }
        for (AccountModel accountModel : hasList){
            if(isSelected.containsKey(accountModel.getUid())){
                isSelected.put(accountModel.getUid(),true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final AccountModel accountModel = mDatas.get(position);
        // A null entry still takes a row but is bound with nothing, so a recycled holder keeps the
        // text and listeners of the row it showed before.
        if (accountModel != null) {
            holder.mName.setTextColor(color);
            holder.mName.setText(accountModel.getNickname());
            // Sets the content width to the full screen width on every bind, whatever the parent's
            // width is.
            holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);

            // A listener that returns true consumes every touch event, so neither the row nor the
            // box ever reaches its click listener. The contains check keeps repeated binds from
            // adding the member twice. A recycled row first drops the listeners of an earlier one.
            holder.layout_content.setOnTouchListener(null);
            holder.checkBox.setOnTouchListener(null);
            // Compares uids, so a present member matches even when the row holds a different
            // AccountModel object.
            for (AccountModel has : hasList){
                if(has.getUid().equals(accountModel.getUid())){
                    holder.layout_content.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    if(!mSelects.contains(accountModel)) {
                        mSelects.add(accountModel);
                    }
                }
            }

            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking a fourth member evicts the oldest pick that is not already present.
                    // For example, selects [A,B,C] plus a check on D gives [B,C,D], A is marked
                    // false and reported unchecked. If all three are present members, D is not
                    // taken and is reported unchecked again.
                    boolean checked = !isSelected.get(accountModel.getUid());
                    // The limit counts all of mSelects, which by now includes any present members
                    // already bound. For example, with two present members bound, one new pick
                    // fits and the next check evicts it.
                    if (checked) {
                        listener.onCheck(accountModel);
                        if (mSelects.size() < 3) {
                            mSelects.add(accountModel);
                        } else if (getAddMembers().isEmpty()) {
                            checked = false;
                            listener.onUnCheck(accountModel);
                        } else {
                            // New picks are appended, and getAddMembers keeps mSelects order, so
                            // element 0 is the oldest new pick still selected.
                            AccountModel evicted = getAddMembers().get(0);
                            isSelected.put(evicted.getUid(),false);
                            mSelects.remove(evicted);
                            mSelects.add(accountModel);
                            listener.onUnCheck(evicted);
                        }
                    }else {
                        if(mSelects.contains(accountModel)) {
                            mSelects.remove(accountModel);
                            listener.onUnCheck(accountModel);
                        }
                    }
                    // Stores the final state, so a refused check leaves this row false.
                    isSelected.put(accountModel.getUid(), checked);
                    // A full rebind is needed because an eviction changes another row, whose
                    // position is not tracked here.
                    notifyDataSetChanged();
                }
            });

            // Same toggle as the row click above; a change to one must be made to both.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !isSelected.get(accountModel.getUid());
                    if (checked) {
                        listener.onCheck(accountModel);
                        if (mSelects.size() < 3) {
                            mSelects.add(accountModel);
                        } else if (getAddMembers().isEmpty()) {
                            checked = false;
                            listener.onUnCheck(accountModel);
                        } else {
                            AccountModel evicted = getAddMembers().get(0);
                            isSelected.put(evicted.getUid(),false);
                            mSelects.remove(evicted);
                            mSelects.add(accountModel);
                            listener.onUnCheck(evicted);
                        }
                    }else {
                        if(mSelects.contains(accountModel)) {
                            mSelects.remove(accountModel);
                            listener.onUnCheck(accountModel);
                        }
                    }
                    isSelected.put(accountModel.getUid(), checked);
                    notifyDataSetChanged();
                }
            });
            // setChecked does not fire the click listener, so restoring the box here cannot toggle
            // the selection again.
            holder.checkBox.setChecked(isSelected.get(accountModel.getUid()));

        }
    }


    /**
     * clear() empties the list object held until now, which is the caller's own list, unless it is
     * the one handed in. After that, the new list is used as is, and its new uids get entries as in
     * the constructor.
     */
    public void changeAllandNotify(ArrayList<AccountModel> mDatas) {
        if (this.mDatas != mDatas) this.mDatas.clear();
        // mSelects and its order survive the swap, so earlier picks still count against the limit
        // even when their rows are gone.
        this.mDatas = mDatas;
        for (AccountModel accountModel : mDatas) {
            if (!isSelected.containsKey(accountModel.getUid())) {
                isSelected.put(accountModel.getUid(), false);
            }
        }
        // Runs after the loop above so that present members whose uid is new to the list also end
        // up true.
        for (AccountModel accountModel : hasList) {
            if (isSelected.containsKey(accountModel.getUid())) {
                isSelected.put(accountModel.getUid(), true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_member_select, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * Returns the live list, not a copy; present members appear in it only once their rows have
     * been bound.
     */
    public ArrayList<AccountModel> getMembers() {
        return mSelects;
    }

    /**
     * Builds a new list on each call, in mSelects order. For example, mSelects [P, A, B] with P
     * present gives [A, B].
     */
    public ArrayList<AccountModel> getAddMembers() {
        ArrayList<AccountModel> addMembers = new ArrayList<>();
        for(AccountModel accountModel : mSelects){
            boolean isHas = false;
            for(AccountModel has : hasList){
                if (accountModel.getUid().equals(has.getUid())){
                    isHas = true;
                }
            }
            if (!isHas){
                addMembers.add(accountModel);
            }
        }
        return addMembers;
    }

    /**
     * ButterKnife.bind fills the fields in the constructor, so they are set before
     * onBindViewHolder runs.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.layout_content)
        ViewGroup layout_content;
        @Bind(R.id.text_name)
        TextView mName;
        @Bind(R.id.checkbox_select)
        CheckBox checkBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
