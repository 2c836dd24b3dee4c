/*
 * Lists members in a RecyclerView, each with a name, photo and checkbox, and lets up to three be
 * picked. isSelected holds each uid's checkbox state and mSelects holds the picks in the order
 * they were made; once the limit is reached, a new pick evicts the oldest if there is one and
 * clears its flag. A click on a row or its checkbox runs that logic, reports the change to the
 * OnCheckListener and redraws every row. getMembers hands out the picks, and changeAllandNotify
 * swaps the list while keeping earlier selections.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.utils.MeasureUtils;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberSelectAdapter extends RecyclerView.Adapter<MemberSelectAdapter.MyViewHolder>{

    private Context mContext;
    private ArrayList<AccountModel> mDatas = new ArrayList<>();
    private Map<String, Boolean> isSelected = new HashMap<>();
    /**
     * Slots already taken elsewhere; in add mode new picks are limited to 3 minus this, so with
     * count 3 or more none are accepted.
     */
    private int count = 0;
    private int color = Color.BLACK;
    /**
     * Chooses the limit rule for a pick: counting count (true) or a flat three (false).
     */
    private boolean isAdd = true;
    /**
     * Called with no null check, so a null listener fails on the first pick.
     */
    private OnCheckListener listener;
    /**
     * Picks in the order made; index 0 is the oldest and the first to be evicted.
     */
    private ArrayList<AccountModel> mSelects = new ArrayList<>();

    public interface OnCheckListener{
        void onCheck(AccountModel account);
        void onUnCheck(AccountModel account);
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.layout_content)
        ViewGroup layout_content;
        @Bind(R.id.text_name)
        TextView mName;
        @Bind(R.id.checkbox_select)
        CheckBox checkBox;
        @Bind(R.id.img_photo)
        RoundedImageView mPhoto;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    //数据被选中的状态 默认都是false，选中置为true
    public MemberSelectAdapter(Context context, ArrayList<AccountModel> memberList,int count,boolean isAdd,OnCheckListener listener,int color) {
        // Keeps the given list itself, not a copy.
        mContext = context;
        this.mDatas = memberList;
        this.count = count;
        this.isAdd = isAdd;
        this.listener = listener;
        this.color = color;
        for (int i = 0; i < mDatas.size(); i++) {
            isSelected.put(mDatas.get(i).getUid(), false);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final AccountModel accountModel = mDatas.get(position);
        if (accountModel != null) {
            holder.mName.setTextColor(color);
            holder.mName.setText(accountModel.getNickname());
            holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck ;
                    // Example with isAdd and count 1: picking A then B adds both (0+1 and 1+1 are
                    // below 3); picking C gives 2+1 = 3, so A's flag is cleared, A is dropped and
                    // mSelects becomes [B, C].
                    isCheck = !isSelected.get(accountModel.getUid());
                    if(isCheck){
                        // onCheck fires for each attempted pick before the limit is applied, and
                        // an evicted member gets no onUnCheck.
                        listener.onCheck(accountModel);
                        if(isAdd){
                            if(mSelects.size()+ count <3){
                                mSelects.add(accountModel);
                            }
                            else if(mSelects.isEmpty()){
                                // No slot is free and there is no pick to evict, so none is taken.
                                isCheck = false;
                            }
                            else{
                                isSelected.put(mSelects.get(0).getUid(),false);
                                mSelects.remove(0);
                                mSelects.add(accountModel);
                            }
                        }else{
                            // Without add mode count is ignored and a fourth pick evicts the
                            // oldest.
                            if(mSelects.size() < 3){
                                mSelects.add(accountModel);
                            }else{
                                isSelected.put(mSelects.get(0).getUid(),false);
                                mSelects.remove(0);
                                mSelects.add(accountModel);
                            }
                        }
                    }else{
                        // Unlike the checkbox handler, onUnCheck fires here only when the member
                        // is among the picks; contains and remove match by equals.
                        if(mSelects.contains(accountModel)){
                            mSelects.remove(accountModel);
                            listener.onUnCheck(accountModel);
                        }

                    }

                    // Written after any eviction, so only the evicted member and this one change;
                    // the flag is false when a pick was refused.
                    isSelected.put(accountModel.getUid(),isCheck);

                    // Every row redraws because an eviction changes another row's checkbox.
                    notifyDataSetChanged();
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck ;
                    // Same pick logic as the row click above.
                    isCheck = !isSelected.get(accountModel.getUid());
                    if(isCheck){
                        listener.onCheck(accountModel);
                        if(isAdd){
                            if(mSelects.size()+ count <3){
                                mSelects.add(accountModel);
                            }
                            else if(mSelects.isEmpty()){
                                isCheck = false;
                            }
                            else{
                                isSelected.put(mSelects.get(0).getUid(),false);
                                mSelects.remove(0);
                                mSelects.add(accountModel);
                            }
                        }else{
                            if(mSelects.size() < 3){
                                mSelects.add(accountModel);
                            }else{
                                isSelected.put(mSelects.get(0).getUid(),false);
                                mSelects.remove(0);
                                mSelects.add(accountModel);
                            }
                        }
                    }else{
                        listener.onUnCheck(accountModel);
                        if(mSelects.contains(accountModel)){
                            mSelects.remove(accountModel);
                        }
                    }


                    isSelected.put(accountModel.getUid(),isCheck);

                    notifyDataSetChanged();
                }
            });
            // Applied on each bind as holders are recycled; setChecked does not invoke the
            // OnClickListener.
            holder.checkBox.setChecked(isSelected.get(accountModel.getUid()));

            if(accountModel.getPhotoUrl()!= null){
                ImageLoaderHelper.build().fromUrl(accountModel.getPhotoUrl()).display(holder.mPhoto);
            }else{
                // A recycled row drops the earlier member's photo, loaded or still loading.
                ImageLoader.getInstance().cancelDisplayTask(holder.mPhoto);
                holder.mPhoto.setImageResource(R.mipmap.ic_personphotot);
            }

        }
    }

    /**
     * Picks in mSelects and flags in isSelected stay even for members absent from the new list, so
     * getMembers still returns them.
     */
    public void changeAllandNotify(ArrayList<AccountModel> list){
        // The list held until now is emptied, unless it is the one handed in.
        if (mDatas != list) mDatas.clear();
        mDatas = list;
        // new members start unselected; existing selections are kept
        for (int i = 0; i < mDatas.size(); i++) {
            if (!isSelected.containsKey(mDatas.get(i).getUid())) {
                isSelected.put(mDatas.get(i).getUid(), false);
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.list_item_member_select, parent, false);
        return new MyViewHolder(layout);
    }


    /**
     * Returns the live pick list, oldest first; changes to it affect later eviction.
     */
    public ArrayList<AccountModel> getMembers() {
        return mSelects;
    }

}
