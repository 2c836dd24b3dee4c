/*
 * Opens the PDF at the "pdf" path in a PDFView, with "title" shown in the title bar. The title
 * bar's delete text opens a confirm dialog. Confirming removes the file, hands back the list
 * position it was given, and closes the screen.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows a downloaded PDF ("pdf": its path, "title"). Deleting drops the local copy and returns
 * result 4 with the list "position", so FileListActivity removes that file from the list.
 */
public class PdfViewActivity extends BaseActivity {

    public static final int RESULT_DELETE = 4;

    private String mPath;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        mPath = getIntent().getStringExtra("pdf");
        // The position is used only to send it back, so -1 is returned unchanged if the caller
        // sent none.
        mPosition = getIntent().getIntExtra("position", -1);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getIntent().getStringExtra("title"));
        titleBar.addText("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDelete();
            }
        });
        ((PDFView) findViewById(R.id.pdfView)).fromFile(new File(mPath)).load();
    }

    /**
     * The null negative listener just dismisses the dialog, leaving the file and the result
     * untouched.
     */
    private void onClickDelete() {
        new AlertDialog.Builder(this)
                .setMessage("你真的要删除这个文件吗")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(mPath).delete();
                        // Set before finish so the caller receives RESULT_DELETE with the
                        // position.
                        setResult(RESULT_DELETE, new Intent().putExtra("position", mPosition));
                        finish();
                    }
                })
                .show();
    }
}
