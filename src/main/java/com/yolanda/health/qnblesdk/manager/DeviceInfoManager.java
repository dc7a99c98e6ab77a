package com.yolanda.health.qnblesdk.manager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.google.gson.Gson;
import com.yolanda.health.qnblesdk.data.FileData;
import com.yolanda.health.qnblesdk.data.FileData.ModelsBean;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The device table shipped with the SDK (device_info.json beside this class), read once when the
 * class is first used: which internal models are known, their names, algorithms and body indexes.
 */
public class DeviceInfoManager {

    private static final String TABLE = "device_info.json";

    /**
     * 1 when devices outside the table may be connected, as the table says.
     */
    public static int connectOtherDevices;

    /**
     * Loaded during class initialization. connectOtherDevices has no initializer, so the value
     * load() gives it stands; moving it below this line with an initializer would reset it. A
     * failed load makes the first use throw ExceptionInInitializerError.
     */
    private static final FileData fileData = load();

    private static FileData load() {
        // The name resolves in this class's package. A missing resource gives a null stream, which
        // fails inside the try and is rethrown as IllegalStateException.
        try (Reader reader = new InputStreamReader(DeviceInfoManager.class.getResourceAsStream(TABLE), StandardCharsets.UTF_8)) {
            FileData data = new Gson().fromJson(reader, FileData.class);
            connectOtherDevices = data.getConnectOther();
            return data;
        } catch (Exception e) {
            throw new IllegalStateException("device table " + TABLE + " could not be read", e);
        }
    }

    public static boolean containsModel(String internalModel) {
        return findModel(internalModel) != null;
    }

    /**
     * The table's entry for the internal model; a model missing from the table gets the table's
     * defaults.
     */
    public static ModelsBean getModelsBean(String internalModel) {
        ModelsBean bean = findModel(internalModel);
        if (bean == null) {
            QNLogUtils.log("DeviceInfoManager", "model not in the table, defaults used: " + internalModel);
            // A new bean is made on each call and never added to the table, so containsModel stays
            // false for this model.
            bean = new ModelsBean();
            bean.setModel(fileData.getDefaultModel());
            bean.setMethod(fileData.getDefaultMethod());
            bean.setInternalModel(internalModel);
            bean.setBodyIndexFlag(fileData.getDefaultIndexFlag());
        }
        return bean;
    }

    private static ModelsBean findModel(String internalModel) {
        if (fileData.getModels() != null) {
            for (ModelsBean bean : fileData.getModels()) {
                // Matching ignores case, so "0a21" matches. A null model matches nothing and gets
                // the defaults.
                if (bean.getInternalModel().equalsIgnoreCase(internalModel)) {
                    return bean;
                }
            }
        }
        return null;
    }
}
