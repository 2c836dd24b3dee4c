/*
 * Shows a strip of image paths, held in ListAdapter's list, followed by an optional add cell, with
 * at most MAX_ITEM_COUNT rows in all. Every row inflates the same slide_item_image layout;
 * getItemViewType marks rows past the stored paths as footer, and onBindViewHolder shows either
 * the image part or the add button to match. Images load through ImageLoaderHelper from OSS by
 * default, or from local files once setLoadFromDisk is called. A tap on an image reports its path,
 * the delete button removes it, and the add cell calls the footer listener.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

public class ImageSlideAdapter extends
        ListAdapter<String, ImageSlideAdapter.ItemViewHolder> {
    private static final int TYPE_ITEM = 0x100;
    private static final int TYPE_FOOTER = 0x200;

    public static final int MAX_ITEM_COUNT = 6;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.imageView) ImageView image;
        @Bind(R.id.btn_add_image) RelativeLayout mAdd;
        @Bind(R.id.btn_delete) ImageView mDelete;
        @Bind(R.id.layout_image) RelativeLayout mImage;

        public ItemViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    private OnClickFooterListener mFooterListener;
    private OnClickImageListener mImageListener;
    /**
     * Read at bind time, so setLoadFromDisk only affects rows bound after it.
     */
    private boolean mLoadFromOSS = true;

    public ImageSlideAdapter(Context context, 
            OnClickImageListener listener,
            OnClickFooterListener footerlistener) {
        super(context);
        mImageListener = listener;
        mFooterListener = footerlistener;
    }

    public ImageSlideAdapter(Context context, OnClickImageListener listener) {
        // Without a footer listener no add cell is counted or shown.
        this(context, listener, null);
    }

    public void setLoadFromDisk() {
        mLoadFromOSS = false;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 stored paths, positions 0 to 2 are images and position 3 is the footer.
        return position < super.getItemCount() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        // Example: 3 paths with a footer give min(4, 6) = 4 rows; 6 paths with a footer give 6
        // rows, all images, so the add cell disappears once the strip is full; 8 paths without one
        // show only the first 6.
        return mFooterListener == null
                ? Math.min(super.getItemCount(), MAX_ITEM_COUNT)
                : Math.min(super.getItemCount() + 1, MAX_ITEM_COUNT);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.slide_item_image,
                parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        switch(holder.getItemViewType()) {
        case TYPE_ITEM:
            // Only reached for positions below the stored count, so getItem stays in range.
            final String ossPath = getItem(position);
            holder.mImage.setVisibility(View.VISIBLE);
            holder.mAdd.setVisibility(View.GONE);
            if (mLoadFromOSS) {
                ImageLoaderHelper.build()
                        .fromOSS(ossPath, "type.post")
                        .display(holder.image);
            } else {
                ImageLoaderHelper.build()
                        .fromFile(ossPath)
                        .display(holder.image);
            }

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImageListener != null) {
                        mImageListener.onClickImage(ossPath);
                    }
                }
            });
            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the first stored path equal to this one, then redraws every row.
                    removeAndNotify(ossPath);
                }
            });
            break;
        case TYPE_FOOTER:
            holder.mImage.setVisibility(View.GONE);
            holder.mAdd.setVisibility(View.VISIBLE);
            holder.mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFooterListener != null) {
                        mFooterListener.onClickFooter();
                    }
                }
            });

        break;
        default: break;}
    }

    public interface OnClickImageListener {
        void onClickImage(String ossPath);
    }

    public interface OnClickFooterListener {
        void onClickFooter();
    }
}
