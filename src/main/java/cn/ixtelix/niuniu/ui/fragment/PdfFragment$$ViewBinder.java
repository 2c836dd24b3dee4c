/*
 * Connects a PdfFragment's layout to its fields and click handlers. bind looks up each required
 * view by id in the given source, casts it into the matching field of the target, and attaches
 * debounced click listeners that call the target's onPaint, onDelete, onNext and onBack. unbind
 * nulls the eight fields again, so bind has to run before the fragment reads them.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.video.TuyaView;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * Typed to PdfFragment or a subclass and kept in the same package, so it can write the fragment's
 * package-private fields directly.
 */
public class PdfFragment$$ViewBinder<T extends PdfFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails instead of returning null when the id is absent, and castView
        // fails on a wrong type; the quoted description names the field in that error.
        view = finder.findRequiredView(source, R.id.pdf_container, "field 'pdfLayout'");
        target.pdfLayout = (RelativeLayout) finder.castView(view, R.id.pdf_container, "field 'pdfLayout'");
        view = finder.findRequiredView(source, R.id.pdfview, "field 'pdfView'");
        target.pdfView = (PDFView) finder.castView(view, R.id.pdfview, "field 'pdfView'");
        view = finder.findRequiredView(source, R.id.tuyaView, "field 'tuyaView'");
        target.tuyaView = (TuyaView) finder.castView(view, R.id.tuyaView, "field 'tuyaView'");
        // The btn_menu view is looked up once and serves both as the btnMenu field and as the
        // trigger for onPaint.
        view = finder.findRequiredView(source, R.id.btn_menu, "field 'btnMenu' and method 'onPaint'");
        target.btnMenu = (LinearLayout) finder.castView(view, R.id.btn_menu, "field 'btnMenu'");
        // DebouncingOnClickListener ignores further clicks until the current one has been
        // dispatched, so a quick double tap toggles drawing mode only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPaint();
            }
        });
        view = finder.findRequiredView(source, R.id.bg_default, "field 'mDefaultView'");
        target.mDefaultView = (RelativeLayout) finder.castView(view, R.id.bg_default, "field 'mDefaultView'");
        view = finder.findRequiredView(source, R.id.button_containter, "field 'buttonContainer'");
        target.buttonContainer = (LinearLayout) finder.castView(view, R.id.button_containter, "field 'buttonContainer'");
        view = finder.findRequiredView(source, R.id.txt_page, "field 'pageTips'");
        target.pageTips = (TextView) finder.castView(view, R.id.txt_page, "field 'pageTips'");
        view = finder.findRequiredView(source, R.id.txt_page2, "field 'pageTips2'");
        target.pageTips2 = (TextView) finder.castView(view, R.id.txt_page2, "field 'pageTips2'");
        // Delete, next and back have click handlers but no fields, so unbind has nothing to clear
        // for them.
        view = finder.findRequiredView(source, R.id.btn_delete, "method 'onDelete'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDelete();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_next, "method 'onNext'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNext();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_back, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
    }

    /**
     * Clears only the fields that bind assigned; the target must not use them again until bind
     * runs.
     */
    @Override
    public void unbind(T target) {
        target.pdfLayout = null;
        target.pdfView = null;
        target.tuyaView = null;
        target.btnMenu = null;
        target.mDefaultView = null;
        target.buttonContainer = null;
        target.pageTips = null;
        target.pageTips2 = null;
    }
}
