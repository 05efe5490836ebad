/*
 * Holds three strings, model, modelPin and thirdModel; setModel and getModel keep the model in the
 * field gid, as there is no separate model field.
 */
package com.ixritec.machtalk.bean.export;

public class DeviceModelMapInfo {
    private String gid;
    private String modelPin;
    private String thirdModel;

    public String getModel() {
        return gid;
    }

    public String getModelPin() {
        return modelPin;
    }

    public String getThirdModel() {
        return thirdModel;
    }

    public void setModel(String model) {
        this.gid = model;
    }

    public void setModelPin(String modelPin) {
        this.modelPin = modelPin;
    }

    public void setThirdModel(String thirdModel) {
        this.thirdModel = thirdModel;
    }
}
