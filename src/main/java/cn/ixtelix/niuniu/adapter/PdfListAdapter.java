/*
 * Feeds a RecyclerView from a list of FileModel entries, where each row is a SlidingButton that
 * can be swiped open to reveal a delete button. At most one open row is remembered in mMenu: it is
 * set when a row reports itself opened and cleared by closeMenu. While a row is open, a tap on any
 * row's content or a touch on another row only closes it. Row taps and confirmed deletes go to the
 * hosting Context. removeData drops a row at once and deletes the file on the server in a
 * background task.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.widget.SlidingButton;
import cn.ixtelix.niuniu.utils.DateUtils;
import cn.ixtelix.niuniu.utils.MeasureUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.MyViewHolder> implements SlidingButton.IonSlidingButtonListener {

    private Context mContext;
    /**
     * The constructor replaces this with the caller's list, so the adapter and the caller share
     * one list and a change made by either shows up in the other.
     */
    private List<FileModel> mDatas = new ArrayList<>();
    /**
     * The row whose swipe menu is open, or null when none is.
     */
    private SlidingButton mMenu = null;
    private IonSlidingViewClickListener mIDeleteBtnClickListener;
    public PdfListAdapter(Context context , List<FileModel> datas){
        mContext = context;
        mDatas = datas;
        // The Context is cast here, so building the adapter with a Context that does not implement
        // IonSlidingViewClickListener throws ClassCastException at once.
        mIDeleteBtnClickListener = (IonSlidingViewClickListener) context;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // 绑定数据
        final FileModel fileModel = mDatas.get(position);
        holder.mName.setText(fileModel.getName());
        // The stored timestamp is multiplied by 1000 before formatting, treating it as seconds;
        // the L suffix makes the product long, so a value such as 1,500,000,000 cannot overflow an
        // int.
        holder.mDate.setText(DateUtils.getDate(fileModel.getTimestamp() * 1000L));
        // The content area is sized to the screen width on every bind, by changing the existing
        // LayoutParams object in place.
        holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);

        holder.layout_content.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                //如果菜单打开则关闭菜单，否则触发点击事件
                if(menuIsOpen()){
                    closeMenu();
                }else {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after rows above have been inserted or removed.
                    int n = holder.getLayoutPosition();
                    mIDeleteBtnClickListener.onItemClick(v, n, fileModel);
                }
            }
        });

        holder.btn_Delete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // Taken when delete is tapped, before the dialog opens, and later handed to the
                // listener together with the bound model.
                final int n = holder.getLayoutPosition();
                new MaterialDialog.Builder(mContext)
                        .title("删除文件")
                        .content("您确定要删除该文件吗")
                        .positiveText(R.string.action_confirm)
                        .negativeText(R.string.action_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // The adapter does not remove the row itself; the
                                                    // listener decides what happens, and the open menu
                                                    // is closed afterwards.
                                                    mIDeleteBtnClickListener.onDeleteBtnCilck(v, n, fileModel);
                                                    closeMenu();
                                                }
                                            }
                        )
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    closeMenu();
                                                }
                                            }
                        )
                        .show();
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pdflist_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * 添加数据
     * @param fileModel
     */
    public void addData(FileModel fileModel) {
        // 在list中添加数据，并通知条目加入一条
        mDatas.add(fileModel);
        // The new item sits at the last index: a list of three grows to four, and index 3 is
        // reported as inserted.
        notifyItemInserted(mDatas.size() - 1);
    }
    public void removeData(int position) {
        // The id is read before the item is removed. The server delete runs in the background
        // while the row leaves the list at once, so the UI does not wait for the network.
        String fileId = mDatas.get(position).getId();
        // 删除数据
        new DeleteFileTask(fileId).execute();
        mDatas.remove(position);
        notifyItemRemoved(position);
    }

    public void changeAllandNotify(List<FileModel> datas) {
        if (mDatas != datas) mDatas.clear();
        // clear() empties the old list object, unless it is the one handed in, so any other holder
        // of it sees it empty. After this the adapter shares the caller's list.
        mDatas = datas;
        notifyDataSetChanged();
    }

    public int getDataNum() {
        return mDatas.size();
    }


    @Override
    public void onMenuIsOpen(View view) {
        // A row's SlidingButton calls this when it has opened; the view is remembered so that a
        // later tap or touch can close it.
        mMenu = (SlidingButton)view;
    }

    @Override
    public void onDownOrMove(SlidingButton slidingButton) {
        // A touch on a different row closes the open menu; touching the open row itself leaves it
        // open.
        if(menuIsOpen()){
            if(mMenu != slidingButton){
                closeMenu();
            }
        }
    }

    public void closeMenu() {
        // Does nothing when no menu is open; otherwise it closes the row and forgets it.
        if (menuIsOpen()) {
            mMenu.closeMenu();
            mMenu = null;
        }
    }

    public Boolean menuIsOpen() {
        return mMenu != null ? true : false;
    }

    private class DeleteFileTask extends RestAsyncTask {

        private String fileId;

        public DeleteFileTask(String fileId) {
            this.fileId = fileId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result;
            try {
                RestClient.createFileService().deleteFile(AccountManager.getToken(mContext), fileId);
                // Any call that returns without throwing counts as 200, whatever the real response
                // code was.
                result = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // A RetrofitError without a response, such as a network failure, maps to 500;
                // otherwise its HTTP status is kept.
                result = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The row was already removed before this runs. A 200 redraws all rows, a 401 signs
            // the user out through ActivityHelper, and any other status is dropped while the row
            // stays gone.
            switch (result) {
                case 200:
                    PdfListAdapter.this.notifyDataSetChanged();
                    break;
                case 401:
                    ActivityHelper.signout(PdfListAdapter.this.mContext, true);
                    break;
                default:
                    break;
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.tv_delete)
        RelativeLayout btn_Delete;
        @Bind(R.id.layout_content)
        ViewGroup layout_content;
        @Bind(R.id.text_name)
        TextView mName;
        @Bind(R.id.text_date)
        TextView mDate;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The row view must be a SlidingButton because it is cast here. Registering this
            // adapter on every row is how mMenu learns which row opened.
            ButterKnife.bind(this, itemView);
            ((SlidingButton)itemView).setSlidingButtonListener(PdfListAdapter.this);
        }
    }

    /**
     * The hosting Context implements this: onItemClick fires on a tap on a closed row, and
     * onDeleteBtnCilck fires after the delete dialog is confirmed.
     */
    public interface IonSlidingViewClickListener {
        void onItemClick(View view,int position, FileModel fileModel);
        void onDeleteBtnCilck(View view, int position, FileModel fileModel);
    }

}
