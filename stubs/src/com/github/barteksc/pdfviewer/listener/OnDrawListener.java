/*
 * Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnDrawListener: called
 * after the shown page is drawn, the canvas moved to the page's top left corner.
 */
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
