/*
 * Takes an upgrade-progress report, stores [type,status,percent] as the device's OTA status, and
 * always dispatches event 9009 with itself. UpdateMessage.handle reads that stored status to
 * refuse new upgrades while one is in progress.
 */
package com.ixritec.machtalk.manager.message.channel;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.util.ID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProgressMessage extends BaseMessage {
    private int type;
    private int status;
    private int percent;

    @Override
    public boolean handle(JSONObject response) throws JSONException {
        // Missing fields become "" or 0 through optString and optInt.
        this.from = response.optString("from");
        this.status = response.optInt("status");
        this.percent = response.optInt("percent");
        this.type = response.optInt("type");

        Device dev = DeviceManager2.getInstance().findDevice(this.from);
        if (dev != null) {
            StringBuilder sb = new StringBuilder();
            // For type 1, status 2 and percent 40 this builds "[1,2,40]", whose index 1 is the
            // status UpdateMessage checks.
            sb.append("[").append(this.type).append(",").append(this.status).append(",").append
                    (this.percent).append("]");
            dev.setOtaStatus(new JSONArray(sb.toString()));
        }

        // Runs even when the device is unknown, so listeners always see the progress, and handle
        // always returns true.
        MessageDispatcher.dispatchEvent(ID.MSG_MODULE_PROGRESS, this);
        return true;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    @Override
    public String getFrom() {
        return from;
    }
}
