/*
 * Lets the user browse external storage in an AlertDialog and hands a chosen file to a
 * FileSelectedListener. FileChooserBuilder owns a single ListView. show() points it at the storage
 * root, and refresh() rebuilds it for one directory: a '..' entry except at a root, then visible
 * readable directories, then readable files that match the optional extension, each group sorted.
 * A tapped name is resolved against currentPath by getChosenFile(). Directories and '..' go to
 * refresh() in place, files go to the listener, and the dialog stays open either way.
 */
package cn.ixtelix.niuniu.ui.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooserDialog extends AlertDialog {

    protected FileChooserDialog(Context context) {
        super(context);
    }

    public static class FileChooserBuilder extends AlertDialog.Builder {
        private static final String PARENT_DIR = "..";

        private final Context context;
        private ListView list;
        private FileSelectedListener fileListener;
        /**
         * Directory that the listed names are relative to; every tap is resolved against it.
         */
        private File currentPath;
        private String extension = null;
        /**
         * Last dialog returned by show(); refresh() retitles it so the title follows navigation.
         */
        private AlertDialog dialog;

        /**
         * The context must be an Activity, because it is cast to reach its window, whose layout is
         * set to match the parent in both directions.
         */
        public FileChooserBuilder(Context context) {
            super(context);
            this.context = context;
            list = new ListView(context);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which,
                                        long id) {
                    String fileChosen = (String) list.getItemAtPosition(which);
                    File chosenFile = getChosenFile(fileChosen);
                    if (chosenFile.isDirectory()) {
                        refresh(chosenFile);
                    } else {
                        if (fileListener != null) {
                            fileListener.fileSelected(chosenFile);
                        }
                    }
                }
            });
            setView(list);
            ((Activity) context).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public FileChooserBuilder setExtension(String extension) {
            // Lower-cased once so the filter compares it with lower-cased names, e.g. '.TXT'
            // becomes '.txt' and matches 'Notes.Txt'.
            this.extension = (extension == null) ? null : extension.toLowerCase();
            return this;
        }


        /**
         * Sets the FileSelectedListener listener
         *
         * @param fileListener is the FileSelectedListener
         * @return the current FileChooserBuilder
         */
        public FileChooserBuilder setFileListener(FileSelectedListener
                                                          fileListener) {
            this.fileListener = fileListener;
            return this;
        }

        @Override
        public AlertDialog show() {
            // Every show starts again at the external storage root, with the list taken out of the
            // dialog shown before.
            refresh(Environment.getExternalStorageDirectory());
            // The same ListView is reused, so it is detached from the previous dialog before being
            // handed to the new one.
            if (list.getParent() != null) {
                ((ViewGroup) list.getParent()).removeView(list);
            }
            return dialog = super.show();
        }

        /**
         * currentPath changes even when path does not exist, while the list and title keep their
         * previous contents.
         */
        private void refresh(File path) {
            this.currentPath = path;
            if (path.exists()) {
                File[] dirs = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // A directory is listed only if it is visible, readable and reports a
                        // non-zero total space.
                        return (file.isDirectory() && !file.isHidden()
                                && file.canRead()
                                && file.getTotalSpace() != 0);
                    }
                });
                File[] files = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Directories are rejected here so they appear only in the first group;
                        // with no extension, any readable file is kept.
                        if (!file.isDirectory()) {
                            if (!file.canRead()) {
                                return false;
                            } else if (extension == null) {
                                return true;
                            } else {
                                return file.getName().toLowerCase()
                                        .endsWith(extension);
                            }
                        } else {
                            return false;
                        }
                    }
                });

                // listFiles可能返回null
                if (dirs == null) {
                    // listFiles gives null for a non-directory or an I/O error, which is treated
                    // here as no entries.
                    dirs = new File[]{};
                }
                if (files == null) {
                    files = new File[]{};
                }
                String[] fileList;
                int i = 0;
                // Only a path with no parent leaves out '..'. For example, 2 directories and 3
                // files under a non-root path give 6 slots: '..' at 0, directories at 1-2 and
                // files at 3-5.
                if (path.getParentFile() == null) {
                    fileList = new String[dirs.length + files.length];
                } else {
                    fileList = new String[dirs.length + files.length + 1];
                    fileList[i++] = PARENT_DIR;
                }
                // File.compareTo compares path names, and all entries share this parent, so each
                // group ends up in name order.
                Arrays.sort(dirs);
                Arrays.sort(files);
                for (File dir : dirs) {
                    fileList[i++] = dir.getName();
                }
                for (File file : files) {
                    fileList[i++] = file.getName();
                }
                // The builder title applies to dialogs created later; an already shown dialog
                // needs its own setTitle.
                this.setTitle(currentPath.getPath());
                if (dialog != null) {
                    dialog.setTitle(currentPath.getPath());
                }
                list.setAdapter(new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, fileList) {
                    @Override
                    public View getView(int pos, View view,
                                        ViewGroup parent) {
                        view = super.getView(pos, view, parent);
                        ((TextView) view).setSingleLine(true);
                        return view;
                    }
                });
            }
        }

        /**
         * '..' maps to the parent, which is not null here because '..' is listed only when a
         * parent exists; any other name is a child of currentPath.
         */
        private File getChosenFile(String fileChosen) {
            if (fileChosen.equals(PARENT_DIR)) {
                return currentPath.getParentFile();
            } else {
                return new File(currentPath, fileChosen);
            }
        }

    }

    /**
     * Called from the list click handler with a tapped entry that is not a directory.
     */
    public interface FileSelectedListener {
        void fileSelected(File file);
    }
}
