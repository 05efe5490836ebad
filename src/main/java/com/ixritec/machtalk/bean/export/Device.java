/*
 * Holds one device's identity, connection flags and a JSON status object, with getters and setters
 * over them. The status starts as a default object and can be replaced by setStatus; getStatus,
 * setGuess, hasFault and getDvidAuth all read or write that shared object. The three guess strings
 * are kept in fields and copied into the status's "as" object whenever setGuess or getStatus runs,
 * so they carry over to a replaced status. Folder and zip names are built from firm, product,
 * model and resVer, and the pid string alone decides whether the device counts as a gateway or a
 * sub-device.
 */
package com.ixritec.machtalk.bean.export;

import com.ixritec.machtalk.util.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    /**
     * Used as the log tag when getDvidAuth finds no readable permission entry for a dvid.
     */
    protected static final String TAG = Device.class.getSimpleName();
    // 设备ID
    protected String did;
    // 设备名
    protected String name;
    // 模组ID
    protected String modelId;
    protected String firm;
    protected String product;
    // 设备型号
    protected String model;
    protected String resVer;
    // 0离线, 1在线
    protected int online;
    protected String pin;
    protected String lanPin;
    protected boolean lanOnline;
    protected boolean isFirstShow = true;
    protected String msgId;
    protected JSONObject status;
    protected int order;
    protected String bindTime;
    protected boolean isDefault = false;
    // 父设备ID， 为0则是独立设备， 为1则是网关， 其他则是从设备
    protected String pid = "0";
    protected JSONArray otaStatus;
    // 查询失败标识（true: 失败）
    protected boolean queryFailed = true;
    // 需要重新查询设备状态
    protected boolean needReQuery;
    protected boolean host = false;
    protected boolean isOld = false;
    // 是否虚拟设备
    protected boolean isVirtual = false;
    /**
     * The last values passed to setGuess; getStatus writes them into the status again, so a status
     * set later through setStatus still gets them.
     */
    private String guessKey;
    private String guessProduct;
    private String guessResult;
    private boolean nameChanged;
    private long findTime;
    private boolean isH5 = false;

    /**
     * Kept apart from pid: isGateway and isSubDevice read only pid, never this field.
     */
    private int gateway;
    public int getGateway() {
        return gateway;
    }

    public void setGateway(int gateway) {
        this.gateway = gateway;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    private String sid;

    public int getOnline() {
        return online;
    }

    public Device() {
        // The default status holds an "as" object with seven keys, each set to "0", so setGuess,
        // getStatus and hasFault have an object to work on before any setStatus call.
        try {
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * Same text as getFolderName plus "_", resVer and ".zip"; for example firm "f", product "p",
     * model "m" and resVer "2" give "f_p_m_2.zip".
     */
    public String getZipFileName() {
        return firm + "_" + product + "_" + model + "_" + resVer + ".zip";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResVer() {
        return resVer;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    public boolean isOnline() {
        // Only the value 1 counts as online; 0 and every other number read as offline.
        return online == 1;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getLanPin() {
        return lanPin;
    }

    public String getFullLanPin() {
        // Returns lanPin written twice in a row, for example "1234" gives "12341234".
        return lanPin + lanPin;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDid() {
        return did;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public void setLanOnline(boolean lanOnline) {
        this.lanOnline = lanOnline;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    public void setFirstShow(boolean firstShow) {
        isFirstShow = firstShow;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFolderName() {
        return firm + "_" + product + "_" + model;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public JSONArray getOtaStatus() {
        return otaStatus;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    /**
     * 是从设备？
     *
     * @return 是true，不是false
     */
    public boolean isSubDevice() {
        // Compares exact strings, so any pid other than "0" and "1", an empty string included,
        // counts as a sub-device.
        return !pid.equals("0") && !pid.equals("1");
    }

    /**
     * 是网关？
     *
     * @return 是true，不是false
     */
    public boolean isGateway() {
        return pid.equals("1");
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public JSONObject getStatus() {
        // Writes the stored guess values into the current status before returning it, so the
        // caller always sees them in the "as" object if one exists.
        setGuess(guessKey, guessProduct, guessResult);
        return status;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public long getFindTime() {
        return findTime;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    /**
     * setDevs keeps the caller's list reference as is, so changes the caller makes to that list
     * later show through getDevs.
     */
    private List<Device> devs;

    public List<Device> getDevs() {
        return devs;
    }

    public void setDevs(List<Device> devs) {
        this.devs = devs;
    }

    @Override
    public String toString() {
        // Leaves out the guess fields, sid, gateway, mac, findTime, isOld, isVirtual, nameChanged
        // and isH5.
        return "BaseDevice{" +
                "did='" + did + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firm + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVer + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + isFirstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + isDefault +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", host=" + host +
                '}';
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean hasFault() {
        // True only when "fids" is a non-empty array whose first element, as text, is not "-1":
        // for example [5] gives true, while [-1], [] or a "fids" value that is not an array give
        // false.
        if (status.has("fids")) {
            JSONArray array = status.optJSONArray("fids");
            return array != null && array.length() != 0 && !array.opt(0).toString().equals("-1");
        }
        return false;
    }

    public boolean isOld() {
        return isOld;
    }

    public void setIsOld(boolean b) {
        isOld = b;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(boolean b) {
        isVirtual = b;
    }

    /**
     * Stores the three values first, so getStatus can apply them again later; if the status has no
     * "as" object, only the fields change.
     */
    public void setGuess(String guessKey, String guessProduct, String guessResult) {
        this.guessKey = guessKey;
        this.guessProduct = guessProduct;
        this.guessResult = guessResult;
        try {
            JSONObject jsonObject = status.optJSONObject("as");
            if (jsonObject != null) {
                // put overwrites, so each call replaces the previous values under keys "1005",
                // "1004" and "1006"; null key and product become "" and a null result becomes "0".
                jsonObject.put(String.valueOf(1005), guessKey == null ? "" : guessKey);
                jsonObject.put(String.valueOf(1004), guessProduct == null ? "" : guessProduct);
                jsonObject.put(String.valueOf(1006), guessResult == null ? "0" : guessResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the int stored under dvid in the status's "asc" object, or -1 when there is no
     * status, no "asc" object or no readable entry for that dvid.
     */
    public int getDvidAuth(String dvid) {
        if (status == null) {
            return -1;
        }
        //status 中可能没有权限信息
        JSONObject jsonObject = status.optJSONObject("asc");
        if (jsonObject != null) {
            try{
                // getInt throws when the key is absent or its value cannot be read as an int; that
                // case is logged and falls through to -1.
                return jsonObject.getInt(dvid);
            }catch (JSONException e) {
                LogUtil.error(TAG, "dvid " + dvid + " 未设置权限");
            }
        }
        return -1;
    }


    public boolean isNameChanged() {
        return nameChanged;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    public boolean isH5() {
        return isH5;
    }

    public void setH5(boolean H5) {
        isH5 = H5;
    }

    /**
     * Replaces the shared object by reference; the guess keys are added again on the next
     * getStatus call, and only if the new object has an "as" object.
     */
    public void setStatus(JSONObject status) {
        this.status = status;
    }

    /**
     * Starts as an empty string, so getMac gives "" rather than null until setMac is called.
     */
    private String mac = "";

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
