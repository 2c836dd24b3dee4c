/*
 * Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
