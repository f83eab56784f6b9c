// Stand-in for the short-video SDK (a video engine behind a licence, not served here): creates a
// crop. It decodes nothing: a crop reports its progress in steps a short time apart, so that a
// cancel can stop it, and writes the input file's bytes to the output path on a worker thread.
package com.aliyun.svideosdk.crop.impl;

import android.content.Context;

import com.aliyun.svideosdk.crop.AliyunICrop;
import com.aliyun.svideosdk.crop.CropCallback;
import com.aliyun.svideosdk.crop.CropParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AliyunCropCreator {
    static final int ERROR_NO_INPUT = -2;
    static final int ERROR_IO = -4;
    private static final long STEP_MS = 20;

    public static AliyunICrop createCropInstance(Context context) {
        return new Crop();
    }

    static class Crop implements AliyunICrop {
        private CropCallback callback;
        private CropParam param;
        private volatile boolean cancelled;

        @Override
        public void setCropCallback(CropCallback callback) {
            this.callback = callback;
        }

        @Override
        public int setCropParam(CropParam param) {
            this.param = param;
            return 0;
        }

        @Override
        public int startCrop() {
            final String input = param.getInputPath();
            final String output = param.getOutputPath();
            if (input == null || output == null || !new File(input).isFile()) {
                callback.onError(ERROR_NO_INPUT);
                return ERROR_NO_INPUT;
            }
            cancelled = false;
            final long start = System.currentTimeMillis();
            new Thread(() -> {
                try {
                    byte[] data = Files.readAllBytes(Paths.get(input));
                    for (int percent = 0; percent <= 100; percent += 25) {
                        Thread.sleep(STEP_MS);
                        if (cancelled) {
                            return;
                        }
                        callback.onProgress(percent);
                    }
                    Files.write(Paths.get(output), data);
                    callback.onComplete(System.currentTimeMillis() - start);
                } catch (IOException e) {
                    callback.onError(ERROR_IO);
                } catch (InterruptedException e) {
                    // Stopped from outside: no result is reported.
                }
            }).start();
            return 0;
        }

        @Override
        public void cancel() {
            cancelled = true;
            callback.onCancelComplete();
        }
    }
}
