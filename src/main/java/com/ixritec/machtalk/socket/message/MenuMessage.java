/*
 * Builds outgoing recipe-control JSON for a device and normalizes incoming recipe progress
 * reports. getJson picks the command shape from actsType or the inherited cmd. Start, stop and
 * pause use a legacy acts form for old devices online on the LAN and dedicated
 * actsStart/actsStop/actsPause commands otherwise. actsStep carries the current step, and
 * send/actsOpt expands a stored menu into a full recipe body. Callers pass to in the constructor,
 * then set actsType, menuId or step before calling getJson, which returns an empty string whenever
 * the device, menu or branch is missing.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.MenuItem;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.MenuManager;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜谱执行
 */
public class MenuMessage extends BaseMessage {

    private static final String TAG = MenuMessage.class.getSimpleName();

    //菜谱操作类型：start、stop、pause、send
    private String actsType;
    /**
     * Identifies the menu that the send/actsOpt branch loads from MenuManager.
     */
    private String menuId;
    /**
     * Sent as realStep by the actsStep branch; a null value is replaced by an empty string and
     * logged.
     */
    private String step;

    public MenuMessage(String to) {
        this.to = to;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    @Override
    public String getJson() {
        // Every branch needs the device, so an unknown to yields an empty string before any
        // command is built.
        Device device = DeviceManager2.getInstance().findDevice(to);
        if (device == null) {
            return "";
        }
        // Each branch accepts either actsType or cmd, and actsType is checked first. With actsType
        // start and cmd actsStop, for example, the start branch wins.
        if ("start".equals(actsType) || "actsStart".equals(cmd)) {
            // Example: an old device online on the LAN gets {to, cmd:acts, actsType:start, mid},
            // while any other device gets {to, cmd:actsStart, mid}.
            if (device.isOld() && device.isLanOnline()) {
                return DataUtil.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "start", mid});
            }
            return DataUtil.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsStart", mid});
        } else if ("stop".equals(actsType) || "actsStop".equals(cmd)) {
            if (device.isOld() && device.isLanOnline()) {
                return DataUtil.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "stop", mid});
            }
            return DataUtil.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsStop", mid});
        } else if ("pause".equals(actsType) || "actsPause".equals(cmd)) {
            if (device.isOld() && device.isLanOnline()) {
                return DataUtil.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "pause", mid});
            }
            return DataUtil.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsPause", mid});
        } else if ("actsStep".equals(cmd)) {
            if (step == null) {
                step = "";
                LogUtil.error(TAG, "菜谱下一步指令出错，无步骤。");
            }
            return DataUtil.buildJson(new String[]{"to", "cmd", "realStep", "mid"}, new Object[]{to, "actsStep", step, mid});
        } else if ("send".equals(actsType) || "actsOpt".equals(cmd)) {
            // The menu's getUrl value is parsed as the JSON recipe body, which is then addressed
            // with to and mid.
            MenuItem menu = MenuManager.getInstance().getMenu(menuId, true);
            if (menu == null) {
                return "";
            }
            String jsonStr = menu.getUrl();
            try {
                JSONObject jsonObject = null;
                if (jsonStr != null) {
                    jsonObject = new JSONObject(jsonStr);
                    jsonObject.put("to", to);
                    jsonObject.put("mid", mid);
                    if (jsonObject.has("name")) {
                        jsonObject.remove("name");
                    }
                    JSONArray steps = jsonObject.getJSONArray("steps");
                    JSONArray updateSteps = new JSONArray();
                    JSONObject step;
                    // Keeps only the steps the device must run, where needDevice is absent (read
                    // as -1) or nonzero. Example: steps [{needDevice:0}, {needDevice:1, pic,
                    // temp}, {temp}] become [{temp}, {temp}], with notice, pic, intro and
                    // needDevice stripped from the kept steps.
                    for (int i = 0; i < steps.length(); i++) {
                        step = steps.getJSONObject(i);
                        //机器需要执行的步骤
                        if (step.optInt("needDevice", -1) != 0) {
                            if (step.has("notice")) {
                                step.remove("notice");
                            }
                            if (step.has("pic")) {
                                step.remove("pic");
                            }
                            if (step.has("intro")) {
                                step.remove("intro");
                            }
                            if (step.has("needDevice")) {
                                step.remove("needDevice");
                            }
                            updateSteps.put(step);
                        }
                    }
                    // The filtered array replaces the original steps; all other menu fields pass
                    // through except name.
                    jsonObject.put("steps", updateSteps);
                    return jsonObject.toString();
                } else {
                    LogUtil.error(TAG, "menu[" + menuId + "] not found, send failed");
                    return "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    @Override
    public boolean handle(JSONObject jsonObject) throws JSONException {
        // Legacy reports nest progress under acts, and they are flattened into the actsPost form.
        // Example: {acts:{actsid:a1, status:run, step:2, leftTime:30}} becomes {cmd:actsPost,
        // did:"a1", status:"run", step:"2", realStep:"2", left:"30"}.
        if (jsonObject.has("acts")) {
            JSONObject acts = jsonObject.getJSONObject("acts");
            jsonObject.remove("actsType");
            jsonObject.remove("acts");
            jsonObject.put("cmd", "actsPost");
            jsonObject.put("did", acts.optString("actsid"));
            jsonObject.put("status", acts.optString("status"));
            jsonObject.put("step", acts.optString("step"));
            jsonObject.put("realStep", acts.optString("step"));
            jsonObject.put("left", acts.optString("leftTime"));
        }
        // cmd is stored on the message itself, so a later getJson call on this object also
        // branches on it.
        cmd = jsonObject.optString("cmd");
        if ("actsPost".equals(cmd)) {
            from = jsonObject.optString("from");
            Device device = DeviceManager2.getInstance().findDevice(from);
            if (device != null) {
            }
        }
        // The report is always treated as handled, whatever its content.
        return true;
    }

    public void setActsType(String actsType) {
        this.actsType = actsType;
    }

    public void setStep(String step) {
        this.step = step;
    }
}
