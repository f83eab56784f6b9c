/*
 * Wraps one SDK importer built from the stored context. createImporter must run first, because the
 * other methods use the importer field, which is null until then and stays set after release.
 * Clips and video parameters pass straight through, and generateProjectConfig returns the SDK's
 * configuration string.
 */
package aliyun.flutter.bridge;

import android.content.Context;

import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.importer.AliyunIImport;
import com.aliyun.svideosdk.importer.impl.AliyunImportCreator;

class ImportController {
    private Context context;
    private AliyunIImport importer;

    public ImportController(Context context) {
        this.context = context;
    }

    public void createImporter() {
        this.importer = AliyunImportCreator.getImportInstance(context);
    }

    public void release() {
        importer.release();
    }

    public void applyVideoParam(AliyunVideoParam param) {
        importer.setVideoParam(param);
    }

    public int addMediaClip(AliyunVideoClip clip) {
        return importer.addMediaClip(clip);
    }

    public String generateProjectConfig() {
        return importer.generateProjectConfigure();
    }
}
