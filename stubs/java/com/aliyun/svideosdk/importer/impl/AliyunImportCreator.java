// Stand-in for the short-video SDK (a video engine behind a licence, not served here): creates an
// importer, whose project file goes to the app's files folder.
package com.aliyun.svideosdk.importer.impl;

import android.content.Context;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.project.AliyunEditorProject;
import com.aliyun.svideosdk.importer.AliyunIImport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AliyunImportCreator {
    public static AliyunIImport getImportInstance(Context context) {
        return new Importer(context.getFilesDir());
    }

    static class Importer implements AliyunIImport {
        private final File folder;
        private final List<AliyunClip> clips = new ArrayList<>();
        private AliyunVideoParam param = new AliyunVideoParam();

        Importer(File folder) {
            this.folder = folder;
        }

        @Override
        public void setVideoParam(AliyunVideoParam param) {
            this.param = param;
        }

        @Override
        public int addMediaClip(AliyunClip clip) {
            clips.add(clip);
            return 0;
        }

        /**
         * Answers the project file's path, or null when it cannot be written.
         */
        @Override
        public String generateProjectConfigure() {
            File file = new File(folder, "project-" + UUID.randomUUID() + ".json");
            try {
                folder.mkdirs();
                AliyunEditorProject.write(file, param.getValues(), clips);
                return file.getAbsolutePath();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void release() {
            clips.clear();
        }
    }
}
