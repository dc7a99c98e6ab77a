/*
 * Mutable bean holding an app id, a server type, package names, default model settings, an update
 * timestamp and a list of per-model entries. It has plain getters and setters with no validation,
 * so every field keeps its Java default (null or zero) until it is set. The nested ModelsBean adds
 * isBitSet to test a single bit of its bodyIndexFlag mask.
 */
package com.yolanda.health.qnblesdk.data;

import java.util.List;

public class FileData {

    private String appId;
    private int serverType;
    /**
     * Despite the name, this is held as one String, not as an array.
     */
    private String packageNameArray;
    private int connectOther;
    private String defaultModel;
    private int defaultMethod;
    private long defaultIndexFlag;
    private long updateTimeStamp;
    /**
     * getModels and setModels share the same list reference, so changes a caller makes to that
     * list show up here; it stays null until it is set.
     */
    private List<ModelsBean> models;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    public int getConnectOther() {
        return connectOther;
    }

    public void setConnectOther(int connectOther) {
        this.connectOther = connectOther;
    }

    public String getDefaultModel() {
        return defaultModel;
    }

    public void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    public int getDefaultMethod() {
        return defaultMethod;
    }

    public void setDefaultMethod(int defaultMethod) {
        this.defaultMethod = defaultMethod;
    }

    public long getDefaultIndexFlag() {
        return defaultIndexFlag;
    }

    public void setDefaultIndexFlag(long defaultIndexFlag) {
        this.defaultIndexFlag = defaultIndexFlag;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public void setModels(List<ModelsBean> models) {
        this.models = models;
    }

    @Override
    public String toString() {
        // The models list is printed through its own toString, which in turn calls
        // ModelsBean.toString for each entry.
        return "FileData{" +
                "appId='" + appId + '\'' +
                ", serverType=" + serverType +
                ", packageNameArray='" + packageNameArray + '\'' +
                ", connectOther=" + connectOther +
                ", defaultModel='" + defaultModel + '\'' +
                ", defaultMethod=" + defaultMethod +
                ", defaultIndexFlag=" + defaultIndexFlag +
                ", updateTimeStamp=" + updateTimeStamp +
                ", models=" + models +
                '}';
    }

    /**
     * One per-model entry: a model name, a method code, an internal model string and a 64-bit body
     * index mask.
     */
    public static class ModelsBean {

        private String model;
        private int method;
        private String internalModel;
        /**
         * Each bit of this long is read separately by isBitSet.
         */
        private long bodyIndexFlag;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getMethod() {
            return method;
        }

        public void setMethod(int method) {
            this.method = method;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public void setInternalModel(String internalModel) {
            this.internalModel = internalModel;
        }

        public long getBodyIndexFlag() {
            return bodyIndexFlag;
        }

        public void setBodyIndexFlag(long bodyIndexFlag) {
            this.bodyIndexFlag = bodyIndexFlag;
        }

        @Override
        public String toString() {
            return "ModelsBean{" +
                    "model='" + model + '\'' +
                    ", method=" + method +
                    ", internalModel='" + internalModel + '\'' +
                    ", bodyIndexFlag=" + bodyIndexFlag +
                    '}';
        }

        public boolean isBitSet(int pos) {
            // Arithmetic shift, then mask the lowest bit: with bodyIndexFlag = 10 (binary 1010),
            // isBitSet(1) gives 10>>1 = 5, and 5&1 = 1, so true, while isBitSet(2) gives 2&1 = 0,
            // so false; Java takes the shift count mod 64, so isBitSet(64) tests bit 0.
            long result = bodyIndexFlag >> pos;
            result = result & 1L;
            return result == 1;
        }
    }
}
