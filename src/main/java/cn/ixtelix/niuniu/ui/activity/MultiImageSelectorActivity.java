/*
 * The device's image paths are loaded once into mImages, and an inner adapter shows them in a
 * grid. Taps change mSelected, which holds the chosen paths in tap order. The adapter reads
 * mSelected to tick each cell. finishWithResult returns mSelected to the caller, either on the
 * first tap in single mode or from the title bar button in multi mode.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * Picks images from the device's storage, newest first. "select_count_mode" 0 returns the first
 * tapped image, 1 lets the user tick up to "max_select_count" and confirm. The absolute paths come
 * back in "select_result".
 */
public class MultiImageSelectorActivity extends BaseActivity {

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;

    private ArrayList<String> mImages = new ArrayList<>();
    private ArrayList<String> mSelected = new ArrayList<>();
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        // Without extras the screen allows 9 images in multi mode, since only an explicit 0
        // selects single mode.
        final int maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
        final boolean single = getIntent().getIntExtra(EXTRA_SELECT_MODE, 1) == MODE_SINGLE;

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.select_image));
        // Single mode finishes on the first tap, so only multi mode needs a confirm button.
        if (!single) {
            titleBar.addText("完成", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });
        }

        // The list is filled before the adapter is set, so the grid shows every path without a
        // reload.
        loadImages();
        mAdapter = new ImageAdapter();
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mImages.get(position);
                if (single) {
                    mSelected.add(path);
                    finishWithResult();
                } else if (mSelected.contains(path)) {
                    mSelected.remove(path);
                } else if (mSelected.size() < maxCount) {
                    mSelected.add(path);
                } else {
                    ActivityHelper.showToast(MultiImageSelectorActivity.this, "最多选择" + maxCount + "张图片");
                }
                // Cells read mSelected when bound, so refreshing redraws their checkboxes.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, and the grid shows nothing.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Column 0 is DATA, the only projected column, which holds the file path.
            mImages.add(cursor.getString(0));
        }
        cursor.close();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // In multi mode this list may be empty if the user confirms without ticking anything.
        data.putStringArrayListExtra(EXTRA_RESULT, mSelected);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public String getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so the image and checkbox below are set on every bind to
            // replace the previous path's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(MultiImageSelectorActivity.this)
                        .inflate(R.layout.grid_item_image, parent, false);
            }
            String path = getItem(position);
            ImageLoaderHelper.build().fromFile(path).display((ImageView) convertView.findViewById(R.id.img));
            ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(mSelected.contains(path));
            return convertView;
        }
    }
}
