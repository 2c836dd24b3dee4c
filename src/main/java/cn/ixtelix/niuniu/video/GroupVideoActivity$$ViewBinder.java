/*
 * Connects GroupVideoActivity's view fields and click handlers to the views found in a source.
 * bind looks up each required view by resource id, casts it to the field's declared type and
 * stores it on the target; for clickable views it also installs a listener that forwards the click
 * to a handler method on the target. unbind sets the same fields back to null but leaves the click
 * listeners on the views. bind has to run before the target reads any of these fields, which
 * onCreate ensures by calling ButterKnife.bind right after setContentView.
 */
package cn.ixtelix.niuniu.video;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

/**
 * Typed on T so one binder serves GroupVideoActivity and any subclass, writing the package-visible
 * fields directly rather than through setters.
 */
public class GroupVideoActivity$$ViewBinder<T extends GroupVideoActivity> implements ButterKnife.ViewBinder<T> {

    /**
     * Every lookup uses findRequiredView, which fails with an error built from the description
     * string when the id is absent from source, so the bound layout must contain every id listed
     * here; the description text only feeds that error message.
     */
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup, so each listener below is attached to whichever
        // view the line just before it found.
        View view;
        view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
        target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
        view = finder.findRequiredView(source, R.id.grid_remote_users, "field 'remoteContainer'");
        target.remoteContainer = finder.castView(view, R.id.grid_remote_users, "field 'remoteContainer'");
        view = finder.findRequiredView(source, R.id.top_container, "field 'topContainer'");
        target.topContainer = finder.castView(view, R.id.top_container, "field 'topContainer'");
        // A single lookup serves both the field and the handler: the view cast into btnMessage is
        // the same object that receives the click listener.
        view = finder.findRequiredView(source, R.id.btn_message_switch, "field 'btnMessage' and method 'OnClickMessage'");
        target.btnMessage = finder.castView(view, R.id.btn_message_switch, "field 'btnMessage'");
        // DebouncingOnClickListener ignores further clicks until a re-enable it posts to the main
        // thread has run, so a fast double tap calls OnClickMessage once; the same holds for every
        // listener below.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // target is final and captured by the listener, so each click reaches the same
                // activity instance that bind was given.
                target.OnClickMessage();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_pic_switch, "field 'btnPic' and method 'OnClickPic'");
        target.btnPic = finder.castView(view, R.id.btn_pic_switch, "field 'btnPic'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnClickPic();
            }
        });
        view = finder.findRequiredView(source, R.id.bottom_bar_container, "field 'bottomContainer'");
        target.bottomContainer = finder.castView(view, R.id.bottom_bar_container, "field 'bottomContainer'");
        view = finder.findRequiredView(source, R.id.tabHost, "field 'mTabHost'");
        target.mTabHost = finder.castView(view, R.id.tabHost, "field 'mTabHost'");
        view = finder.findRequiredView(source, R.id.id_content, "field 'messageLayout'");
        target.messageLayout = finder.castView(view, R.id.id_content, "field 'messageLayout'");
        view = finder.findRequiredView(source, R.id.wait_container, "field 'waitContainter'");
        target.waitContainter = finder.castView(view, R.id.wait_container, "field 'waitContainter'");
        view = finder.findRequiredView(source, R.id.user_local_view, "field 'localContainer'");
        target.localContainer = finder.castView(view, R.id.user_local_view, "field 'localContainer'");
        view = finder.findRequiredView(source, R.id.okContainer, "field 'btnOk'");
        target.btnOk = finder.castView(view, R.id.okContainer, "field 'btnOk'");
        view = finder.findRequiredView(source, R.id.remote_wait_message, "field 'remoteTitle'");
        target.remoteTitle = finder.castView(view, R.id.remote_wait_message, "field 'remoteTitle'");
        view = finder.findRequiredView(source, R.id.remote_photo, "field 'remotePhoto'");
        target.remotePhoto = finder.castView(view, R.id.remote_photo, "field 'remotePhoto'");
        view = finder.findRequiredView(source, R.id.video_container, "field 'videoContainer'");
        target.videoContainer = finder.castView(view, R.id.video_container, "field 'videoContainer'");
        view = finder.findRequiredView(source, R.id.btn_add_image, "field 'mImgTab' and method 'OnAddImage'");
        target.mImgTab = finder.castView(view, R.id.btn_add_image, "field 'mImgTab'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnAddImage();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_send_message, "field 'msgTab' and method 'onMessage'");
        target.msgTab = finder.castView(view, R.id.btn_send_message, "field 'msgTab'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onMessage();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_whiteboard, "field 'wbTab' and method 'onWhiteboard'");
        target.wbTab = finder.castView(view, R.id.btn_whiteboard, "field 'wbTab'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onWhiteboard();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_add_pdf, "field 'pdfTab' and method 'onAddPdf'");
        target.pdfTab = finder.castView(view, R.id.btn_add_pdf, "field 'pdfTab'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAddPdf();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_brush, "field 'brushTab' and method 'onBrush'");
        target.brushTab = finder.castView(view, R.id.btn_brush, "field 'brushTab'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBrush();
            }
        });
        // mColor is declared as a plain View, so the found view is stored without castView; it
        // serves as the brush colour swatch that itemsOnClick recolours.
        view = finder.findRequiredView(source, R.id.brush_color, "field 'mColor'");
        target.mColor = view;
        view = finder.findRequiredView(source, R.id.hide_remote_view, "field 'hideView' and method 'OnClickRemote'");
        target.hideView = finder.castView(view, R.id.hide_remote_view, "field 'hideView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnClickRemote();
            }
        });
        view = finder.findRequiredView(source, R.id.hide_view, "field 'hide' and method 'OnClickVideo'");
        target.hide = finder.castView(view, R.id.hide_view, "field 'hide'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnClickVideo();
            }
        });
        // action_ok, action_cancel, btn_back and btn_sign_out are bound only for clicks and get no
        // field, which is why unbind has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.action_ok, "method 'OnOK'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnOK();
            }
        });
        view = finder.findRequiredView(source, R.id.action_cancel, "method 'OnCancel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnCancel();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_back, "method 'OnBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnBack();
            }
        });
        view = finder.findRequiredView(source, R.id.btn_sign_out, "method 'OnSignOut'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.OnSignOut();
            }
        });
    }

    /**
     * Clears exactly the fields that bind set, in the same order, so the target stops holding
     * these views; afterwards the target's fields read as null, while the listeners stay attached
     * to the views themselves.
     */
    @Override
    public void unbind(T target) {
        target.titleBar = null;
        target.remoteContainer = null;
        target.topContainer = null;
        target.btnMessage = null;
        target.btnPic = null;
        target.bottomContainer = null;
        target.mTabHost = null;
        target.messageLayout = null;
        target.waitContainter = null;
        target.localContainer = null;
        target.btnOk = null;
        target.remoteTitle = null;
        target.remotePhoto = null;
        target.videoContainer = null;
        target.mImgTab = null;
        target.msgTab = null;
        target.wbTab = null;
        target.pdfTab = null;
        target.brushTab = null;
        target.mColor = null;
        target.hideView = null;
        target.hide = null;
    }
}
