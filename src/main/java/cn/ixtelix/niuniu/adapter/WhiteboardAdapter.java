/*
 * Shows whiteboard files as rows that slide open to reveal a delete button, and tracks the one
 * open row in mMenu so that a touch or click elsewhere closes it first. The Context given to the
 * constructor must also implement IonSlidingViewClickListener, and row clicks and confirmed
 * deletes are handed to it by layout position. removeData drops a row at once and starts
 * DeleteFileTask, which asks the server to delete the file in the background. On a 200 the list
 * rebinds, and on a 401 the user is signed out.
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class WhiteboardAdapter extends RecyclerView.Adapter<WhiteboardAdapter.MyViewHolder> implements SlidingButton.IonSlidingButtonListener {

    private Context                          mContext;
    private List<FileModel>                 mDatas         = new ArrayList<>();
    private WhiteboardAdapter.IonSlidingViewClickListener mIDeleteBtnClickListener;
    /**
     * The row whose menu is open, or null; menuIsOpen reads only this.
     */
    private SlidingButton                    mMenu          = null;

    public interface IonSlidingViewClickListener {

        void onItemClick(View view, int position, FileModel fileModel);

        void onDeleteBtnCilck(View view, int position);
    }

    /**
     * Appends three FileModels named "file 0" to "file 2", with empty strings and timestamp 0, to
     * the caller's own list, which therefore grows by three. The cast throws ClassCastException
     * unless the context implements the listener.
     */
    public WhiteboardAdapter(Context context, List<FileModel> dataList) {
        this.mContext = context;
        mDatas = dataList;
        for (int i =0; i< 3; i++) {
            FileModel file = new FileModel("","","","","file " + i ,0L);
            mDatas.add(file);
        }
        mIDeleteBtnClickListener = (WhiteboardAdapter.IonSlidingViewClickListener) context;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final FileModel fileModel = mDatas.get(position);
        holder.mName.setText(fileModel.getName());
        // The timestamp is multiplied by 1000L, so the product is computed as a long before
        // formatting.
        holder.mDate.setText(DateUtils.getDate(fileModel.getTimestamp() * 1000L));
        holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);

        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any row's menu is open, a click only closes it, so the first tap after
                // sliding never reaches onItemClick.
                if (menuIsOpen()) {
                    closeMenu();
                } else {
                    // Reads the position at click time, because the bound position goes stale once
                    // rows are inserted or removed.
                    int pos = holder.getLayoutPosition();
                    mIDeleteBtnClickListener.onItemClick(v, pos, fileModel);
                }
            }
        });
        holder.btn_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is taken when the delete button is pressed, not when the dialog is
                // confirmed.
                final int pos = holder.getLayoutPosition();
                new MaterialDialog.Builder(mContext)
                        .title("删除白板")
                        .content("您确定要删除该白板吗")
                        .positiveText(R.string.action_confirm)
                        .negativeText(R.string.action_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only reports the position; removing the row is left to the
                                // listener.
                                mIDeleteBtnClickListener.onDeleteBtnCilck(v, pos);
                                closeMenu();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                closeMenu();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.wblist_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * 添加数据
     */
    public void addData(FileModel fileModel) {
        //在list中添加数据，并通知条目加入一条
        mDatas.add(fileModel);
        //添加动画
        notifyItemInserted(mDatas.size()-1);
    }

    /**
     * 删除数据
     */
    public void removeData(int position) {
        // The id is read before the entry is removed, while position still points at it.
        new DeleteFileTask(mDatas.get(position).getId()).execute();
        mDatas.remove(position);
        // notifyItemRemoved animates the single removal; a 200 from the task later rebinds
        // everything anyway.
        notifyItemRemoved(position);
    }

    public void changeAllandNotify(List<FileModel> dataList) {
        // Clears the list held until now, which is the caller's own object, then uses the new one
        // as is.
        mDatas.clear();
        mDatas = dataList;
        notifyDataSetChanged();
    }

    //删除按钮展开关闭相关
    @Override
    public void onMenuIsOpen(View view) {
        // Called by a SlidingButton when its menu opens; remembered so that closeMenu can reach
        // it.
        mMenu = (SlidingButton) view;
    }

    @Override
    public void onDownOrMove(SlidingButton slidingButtonView) {
        // Touching a different row closes the open one; touching the open row itself leaves it
        // open.
        if (menuIsOpen()){
            if (mMenu != slidingButtonView) {
                closeMenu();
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.layout_content)
        ViewGroup layout_content;
        @Bind(R.id.text_name)
        TextView mName;
        @Bind(R.id.text_date)
        TextView mDate;
        @Bind(R.id.img_photo)
        RoundedImageView imageView;

        @Bind(R.id.tv_delete)
        RelativeLayout btn_Delete;

        /**
         * The row's root view must be a SlidingButton, and registering the adapter on it is what
         * routes opens and touches to onMenuIsOpen and onDownOrMove.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            ((SlidingButton) itemView).setSlidingButtonListener(WhiteboardAdapter.this);
        }
    }

    public void closeMenu() {
        if (menuIsOpen()) {
            // Clearing mMenu afterwards makes menuIsOpen false until another row opens.
            mMenu.closeMenu();
            mMenu = null;
        }
    }

    public Boolean menuIsOpen() {
        return mMenu != null? true:false;
    }

    /**
     * Runs the server delete off the main thread and passes an HTTP-style status to onPostExecute.
     */
    private class DeleteFileTask extends RestAsyncTask{

        private String fileId;

        public DeleteFileTask(String id) {
            fileId = id;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int status = 200;
            try {
                RestClient.createFileService().deleteFile(AccountManager.getToken(mContext), fileId);
            }catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // A RetrofitError without a response, such as a network failure, counts as 500;
                // otherwise the server's own status is kept.
                status = e.getResponse() == null ? 500 : e.getResponse().getStatus();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Only 200 and 401 lead to action; any other status is dropped, and the row that
            // removeData took out stays removed.
            switch (status) {
                case 200:
                    notifyDataSetChanged();
                    break;
                case 401:
                    ActivityHelper.signout(mContext, true);
                    break;
                default:
                    break;
            }
        }
    }
}
