// Stand-in for the short-video SDK (a video engine behind a licence, not served here): opens an
// editor on a project file.
package com.aliyun.svideosdk.editor.impl;

import android.net.Uri;

import com.aliyun.svideosdk.editor.AliyunIEditor;
import com.aliyun.svideosdk.editor.EditorCallBack;

import java.io.File;

public class AliyunEditorFactory {
    public static AliyunIEditor creatAliyunEditor(Uri uri, EditorCallBack callBack) {
        return new AliyunEditorImpl(new File(uri.getPath()), callBack);
    }
}
