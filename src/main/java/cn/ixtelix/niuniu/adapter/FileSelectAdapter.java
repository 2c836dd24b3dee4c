/*
 * Lists files by name in a RecyclerView, each row with a checkbox, and lets at most one file be
 * chosen at a time. isSelected holds a flag per file id; a click on a row or its checkbox flips
 * that file's flag, clears every other flag and redraws all rows, which read their checkbox state
 * back from the map. getFile and getName return the chosen file's id and name, and
 * changeAllandNotify swaps in a new list with nothing chosen.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.utils.MeasureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSelectAdapter extends RecyclerView.Adapter<FileSelectAdapter.MyViewHolder>{

    private Context mContext;
    private List<FileModel> mDatas = new ArrayList<>();
    /**
     * Keyed by FileModel id, so files sharing an id share one flag; each id in mDatas needs an
     * entry, as handlers and getters unbox it directly.
     */
    private Map<String, Boolean> isSelected = new HashMap<>();

    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.layout_content) ViewGroup layout_content;
        @Bind(R.id.text_name) TextView mName;
        @Bind(R.id.checkbox_select) CheckBox checkBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    /**
     * Keeps the given list itself, not a copy, and starts every file unselected.
     */
    public FileSelectAdapter(Context context, List<FileModel> fileList) {
        mContext = context;
        this.mDatas = fileList;
        for (int i = 0; i < mDatas.size(); i++) {
            isSelected.put(mDatas.get(i).getId(), false);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final FileModel fileModel = mDatas.get(position);
        if (fileModel != null) {
            holder.mName.setText(fileModel.getName());
            // Each row is stretched to the full screen width on every bind.
            holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck ;
                    // Example: with B chosen, a click on A gives isCheck = true, clears B and sets
                    // A; a second click on A gives false and leaves no file chosen.
                    isCheck = !isSelected.get(fileModel.getId());
                    for (String key : isSelected.keySet()) {
                        isSelected.put(key, false);
                    }
                    isSelected.put(fileModel.getId(),isCheck);
                    notifyDataSetChanged();
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck ;
                    isCheck = !isSelected.get(fileModel.getId());
                    for (String key : isSelected.keySet()) {
                        isSelected.put(key, false);
                    }
                    isSelected.put(fileModel.getId(), isCheck);
                    notifyDataSetChanged();

                }
            });
            // Set on each bind because holders are recycled; setChecked does not trigger the
            // OnClickListener, so it does not feed back into the map.
            holder.checkBox.setChecked(isSelected.get(fileModel.getId()));
        }
    }

    public void changeAllandNotify(List<FileModel> list){
        mDatas = list;
        // Old ids are dropped so a selection does not carry into the new list.
        isSelected.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            isSelected.put(mDatas.get(i).getId(), false);
        }
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.pdf_select_item, parent, false);
        return new MyViewHolder(layout);
    }


    public String getFile() {
        String file = "";
        // With nothing chosen the loop is skipped and the empty string comes back; otherwise the
        // last chosen file in list order wins, the only one under single selection.
        if(isSelected.containsValue(true)){
            for (FileModel fileModel : mDatas) {
                if (isSelected.get(fileModel.getId())) {
                    file = fileModel.getId();
                }
            }
        }
        return file;
    }

    /**
     * Same walk as getFile, returning the name instead of the id.
     */
    public String getName() {
        String name = "";
        if(isSelected.containsValue(true)){
            for (FileModel fileModel : mDatas) {
                if (isSelected.get(fileModel.getId())) {
                    name = fileModel.getName();
                }
            }
        }
        return name;
    }


}
