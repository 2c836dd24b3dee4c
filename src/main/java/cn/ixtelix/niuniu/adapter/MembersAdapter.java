/*
 * Fills a RecyclerView with a member strip: row 0 is the signed-in user, the next rows are the
 * accounts held by the base ListAdapter, and when an add listener is given two trailing rows act
 * as add and remove buttons. Every row inflates the same member layout, and onBindViewHolder
 * chooses which of its three parts to show from the view type that getItemViewType derives from
 * the position and the base count. Taps on the button rows are passed to the caller's listeners.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MembersAdapter extends ListAdapter<AccountModel,MembersAdapter.ItemViewHolder> {
    /**
     * View-type codes only need to differ from each other, since one layout and one holder class
     * serve every type.
     */
    private static final int TYPE_ME = 0;
    private static final int TYPE_ITEM = 0x100;
    private static final int TYPE_ADD = 0x200;
    private static final int TYPE_REMOVE = 0x300;

    /**
     * Every constructor overwrites this; when false, the name view is hidden on the user and
     * account rows.
     */
    private boolean showName = true;

    /**
     * With no listeners the count has no button rows, and names are hidden.
     */
    public MembersAdapter(Context context){
        this(context,null,null,false);
    }

    public MembersAdapter(Context context,OnClickAddListener addListener,OnClickRemoveListener removeListener ,boolean showName) {
        super(context);
        this.addListener = addListener;
        this.removeListener = removeListener;
        this.showName = showName;
    }

    /**
     * With n as the base count: for n = 2, position 0 is me, 1 and 2 are items, 3 is add and 4 is
     * remove. For n = 3, position 4 becomes remove rather than add, so no add button appears once
     * three accounts are listed.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ME :
                position > 0 && position < super.getItemCount() +1? TYPE_ITEM : position == super.getItemCount()+1 && super.getItemCount() != 3 ? TYPE_ADD : TYPE_REMOVE ;
    }

    /**
     * The add listener alone decides whether the two button rows exist; for example, n = 2 gives 3
     * rows without it and 5 with it.
     */
    @Override
    public int getItemCount() {
        //没有add跟remove按钮
        return (addListener == null) ? super.getItemCount() + 1 : super.getItemCount() + 3 ;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_member,parent,false);

        return new ItemViewHolder(view);
    }

    /**
     * Each branch sets the visibility of all three parts, because a holder is reused for other
     * positions of its type.
     */
    @Override
    public void onBindViewHolder(final  ItemViewHolder holder, int position) {
        switch (holder.getItemViewType()){
            case TYPE_ME:{
                final UserModel userModel = AccountManager.getMyUser(getContext());

                holder.mItem.setVisibility(View.VISIBLE);
                holder.mAdd.setVisibility(View.GONE);
                holder.mRemove.setVisibility(View.GONE);

                if(userModel.getPhotoUrl() != null){
                    ImageLoaderHelper.build().fromUrl(userModel.getPhotoUrl()).display(holder.mPhoto);
                }
                if(showName){
                    if (userModel.getNickname() != null) {
                        holder.mName.setText(userModel.getNickname());
                    }
                }else{
                    holder.mName.setVisibility(View.GONE);
                }
                break;
            }
            case TYPE_ITEM:{
                // The base list is shifted by one because row 0 is the own user, so position 1
                // reads entry 0.
                AccountModel account = getItem(position - 1);

                holder.mItem.setVisibility(View.VISIBLE);
                holder.mAdd.setVisibility(View.GONE);
                holder.mRemove.setVisibility(View.GONE);

                if(account.getPhotoUrl() != null){
                    ImageLoaderHelper.build().fromUrl(account.getPhotoUrl()).display(holder.mPhoto);
                }else{
                    // A recycled row drops the earlier account's photo, loaded or still loading.
                    ImageLoader.getInstance().cancelDisplayTask(holder.mPhoto);
                    holder.mPhoto.setImageResource(R.mipmap.ic_personphotot);
                }
                if(showName){
                    if (account.getNickname() != null) {
                        holder.mName.setText(account.getNickname());
                    }
                }else{
                    holder.mName.setVisibility(View.GONE);
                }

                break;
            }
            case TYPE_ADD:{
                holder.mItem.setVisibility(View.GONE);
                holder.mAdd.setVisibility(View.VISIBLE);
                holder.mRemove.setVisibility(View.GONE);

                holder.mAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(addListener != null){
                            addListener.onAdd();
                        }
                    }
                });
                break;
            }
            case TYPE_REMOVE:{
                // Two cases blank the remove row. A count of 3 means n = 0 with button rows, where
                // position 1 is add and position 2 stays empty. Position 5 is the last row when n
                // = 3, where position 4 already shows remove in place of add.
                if(getItemCount() == 3 || position == 5) {
                    holder.mItem.setVisibility(View.GONE);
                    holder.mAdd.setVisibility(View.GONE);
                    holder.mRemove.setVisibility(View.GONE);
                }else {
                    holder.mItem.setVisibility(View.GONE);
                    holder.mAdd.setVisibility(View.GONE);
                    holder.mRemove.setVisibility(View.VISIBLE);

                    holder.mRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (removeListener != null) {
                                removeListener.onRemove();
                            }
                        }
                    });
                }
                break;
            }


        }
    }

    /**
     * The fields are package-private so the generated binder in this package can assign them; they
     * are set once the constructor returns.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder{

        @Bind(R.id.item)
        LinearLayout mItem;
        @Bind(R.id.img_photo)
        RoundedImageView mPhoto;
        @Bind(R.id.txt_name)
        TextView mName;
        @Bind(R.id.btn_add)
        LinearLayout mAdd;
        @Bind(R.id.btn_remove)
        LinearLayout mRemove;


        public ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

    }

    /**
     * Set only through the four-argument constructor; when it is null, getItemCount also leaves
     * out both button rows.
     */
    private OnClickAddListener addListener;
    public interface OnClickAddListener{
        void onAdd();
    }

    private OnClickRemoveListener removeListener;
    public interface OnClickRemoveListener{
        void onRemove();
    }
}
