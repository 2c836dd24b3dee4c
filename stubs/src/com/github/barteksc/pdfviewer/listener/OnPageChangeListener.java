/*
 * Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
 * page counts from 0.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
