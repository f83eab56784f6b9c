/*
 * Shows an editor's preview in a Flutter platform view backed by a SurfaceView. setEditor stores
 * the editor and queues a message, so the editor is bound to the surface later on the handler's
 * thread, not inside the setEditor call.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.aliyun.svideosdk.editor.AliyunIEditor;

import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;

class EditorPreviewView implements PlatformView {
    private Context context;
    final private SurfaceView surfaceView;
    private AliyunIEditor editor;
    /**
     * Created with the view, so the view must be constructed on a thread that has a Looper; queued
     * messages then run on that thread.
     */
    private PreviewHandler handler = new PreviewHandler(this);

    public EditorPreviewView(Context ctx, int id) {
        this.context = ctx;
        this.surfaceView = new SurfaceView(ctx);
    }

    public void setEditor(AliyunIEditor editor) {
        this.editor = editor;
        handler.sendEmptyMessage(1);
    }

    @Override
    public View getView() {
        return this.surfaceView;
    }

    @Override
    public void dispose() {

    }

    private static class PreviewHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the view alive; if the view is collected first,
         * the message is dropped.
         */
        private WeakReference<EditorPreviewView> owner;

        public PreviewHandler(EditorPreviewView ref) {
            this.owner = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EditorPreviewView view = owner.get();
            if (view == null) return;

            if (msg.what == 1) {
                // 初始化播放器
                if (view.editor != null && view.surfaceView != null) {
                    // The editor is read when the message is handled, so two setEditor calls
                    // before the queue runs both init the latest editor.
                    view.editor.init(view.surfaceView, view.context);
                }
            }
        }
    }
}
