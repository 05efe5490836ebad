/*
 * Fans out incoming connection and platform messages to registered MsgListener objects, after
 * first updating the matching cached Device held by DeviceManager2. Business messages arrive as
 * JSON strings and are routed by their cmd field. Their handlers set online flags, replace or
 * merge the device status, or record OTA progress, then call the matching listener method.
 * Kick-out, all-offline and LAN online/offline events come in as their own MsgType values, while
 * login and other events use separate dispatch methods. Listeners sit in one list on a single
 * shared instance and are called in registration order on the calling thread.
 */
package com.ixritec.machtalk.manager;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MsgListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListenerManager {

    /**
     * dispatch acts only on BUSINESS, KICKOUT, WANALLOFFLINE, LANONLINE and LANOFFLINE. LOGIN and
     * OTHER do nothing there and are delivered through dispatchLogin and dispatchOther instead.
     */
    public enum MsgType {
        LOGIN,
        BUSINESS,
        KICKOUT,
        WANALLOFFLINE,
        LANONLINE,
        LANOFFLINE,
        OTHER
    }

    private final static MsgListenerManager INSTANCE = new MsgListenerManager();
    /**
     * A plain ArrayList that every dispatch iterates directly, so a listener that adds or removes
     * a listener from inside a callback makes the loop throw ConcurrentModificationException.
     */
    private List<MsgListener> listeners = new ArrayList<>();

    public static MsgListenerManager getInstance() {
        return MsgListenerManager.INSTANCE;
    }

    private MsgListenerManager() {
    }

    public void addListener(MsgListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    public void removeListener(MsgListener listener) {
        listeners.remove(listener);
    }

    public void dispatchLogin(int code, boolean firstLogin, Object result) {
        for (MsgListener listener : listeners) {
            // String.valueOf turns a null result into the text null, so listeners never receive a
            // null reference here.
            listener.onLogin( code, firstLogin, String.valueOf(result) );
        }
    }

    public void dispatchOther(MsgType type, int handler, Object data) {
        for (MsgListener listener : listeners) {
            // Only OTHER reaches onOther; for any other type, every listener is skipped.
            switch (type) {
                case OTHER:
                    listener.onOther(handler, data);
            }
        }
    }

    public void dispatch(MsgType type, Object result) {
        switch (type) {
            case BUSINESS: {
                // Non-string results are ignored. A string that is not a JSON object is logged and
                // dropped, and a message with an unknown cmd reaches no listener.
                if( result instanceof String){
                    String json = String.valueOf(result);
                    try {
                        JSONObject jsonobj = new JSONObject(json);
                        String cmd = jsonobj.optString("cmd");
                        String from = jsonobj.optString("from");
                        if ( "online".equals(cmd) ) {
                            handleWanOnline(from);
                        } else if ( "offline".equals(cmd) ) {
                            handleWanOffline(from);
                        } else if ( "resp".equals(cmd) ) {
                            handleQuery(from, json);
                        } else if ( "post".equals(cmd) ) {
                            handlePost(from, json);
                        } else if ( "fault".equals(cmd) ) {
                            handleFault(json);
                        } else if( "connectNotify".equals(cmd) ) {
                            handleVideoServerInfo(json);
                        } else if( "otaPost".equals(cmd) ) { // 设备OTA状态上报
                            handleOtaPost(json);
                        } else if( "actsPost".equals(cmd) ) { // 主动上报
                            handleActs(json);
                        }
                    } catch (JSONException e) {
                        LogUtil.warn("平台上报消息格式有错误:" + result);
                        e.printStackTrace();
                    }
                }
                break;
            }
            case KICKOUT: {
                // The result must be an EnumData.ClientType here, and a String in the LAN cases.
                // Otherwise the cast throws ClassCastException before any listener runs.
                handleKickout((EnumData.ClientType) result );
                break;
            }
            case WANALLOFFLINE: {
                // A null id tells handleWanOffline to mark every cached device offline, and
                // listeners then receive onWanOffline with null.
                handleWanOffline(null);
                break;
            }
            case LANONLINE: {
                handleLanOnline((String)result);
                break;
            }
            case LANOFFLINE: {
                handleLanOffline((String) result );
                break;
            }

        }
    }

    private void handleKickout(EnumData.ClientType type) {
        DeviceManager2.getInstance().clearDevices();
        for (MsgListener listener : listeners) {
            listener.onKickout( type );
        }
    }

    private void handleWanOnline(String did) {
        // Unknown ids still reach the listeners; only the cached flag update is skipped. Online is
        // stored as 1 and offline as 0.
        Device device = DeviceManager2.getInstance().findDevice( did );
        if( device != null ){
            device.setOnline( 1 );
        }
        for (MsgListener listener : listeners) {
            listener.onWanOnline( did );
        }
    }

    private void handleWanOffline(String did) {
        if (did != null) {
            Device device = DeviceManager2.getInstance().findDevice( did );
            if (device != null) {
                device.setOnline( 0 );
            }
        }
        else {
            for( Device d : DeviceManager2.getInstance().getDevices() ){
                d.setOnline( 0 );
            }
        }
        for (MsgListener listener : listeners) {
            listener.onWanOffline( did );
        }
    }

    private void handleLanOnline(String did) {
        Device device = DeviceManager2.getInstance().findDevice( did );
        if( device != null  ){
            device.setLanOnline( true );
        }
        for (MsgListener listener : listeners) {
            listener.onLanOnline(did);
        }
    }

    private void handleLanOffline(String did) {
        Device device = DeviceManager2.getInstance().findDevice( did );
        if( device != null  ){
            device.setLanOnline( false );
        }
        for (MsgListener listener : listeners) {
            listener.onLanOffline(did);
        }
    }

    /**
     * A resp with code 0, or with no code at all, replaces the device's whole status with the
     * reply after legacy conversion, and listeners get that converted text. For any other code, an
     * unknown device or a parse error, listeners get the original string.
     */
    private void handleQuery(String did, String result) {
        Device device = DeviceManager2.getInstance().findDevice( did );

        if( device != null  ){
            try {
                JSONObject json = new JSONObject( result );
                String code = json.optString("code", "0");
                if( "0".equals( code )){
                    convertLegacyStatus( device, json );
                    result = json.toString();
                    device.setStatus(json);
                }
            }
            catch ( Exception exception ){
                exception.printStackTrace();
            }
        }
        for (MsgListener listener : listeners) {
            listener.onQuery( did, result );
        }
    }


    /**
     * Unlike handleQuery, a post is merged into the existing status rather than replacing it.
     * Listeners always receive the original string, because updateStatus parses its own copy.
     */
    private void handlePost( String did, String result) {
        try {
            JSONObject json = new JSONObject( result);
            String code = json.optString("code", "0");
            if ("0".equals(code)) {
                updateStatus(did, result);
            }
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }
        for (MsgListener listener : listeners) {
            listener.onPost(did, result);
        }
    }

    private void handleFault(String result) {
        for (MsgListener listener : listeners) {
            listener.onFault( result );
        }
    }

    private void handleVideoServerInfo(String result) {
        for (MsgListener listener : listeners) {
            listener.onVideoServerInfo( result );
        }
    }

    // 设备OTA状态事件分发
    private void handleOtaPost(String result) {
        // Progress is stored as a three-element array of type, status and percent, each read with
        // optInt and so 0 when missing. For example, type 1, status 2 and percent 50 gives
        // [1,2,50].
        if(result != null) {
            try {
                JSONObject json = new JSONObject(result);
                Device device = DeviceManager2.getInstance().findDevice(json.optString("from"));

                if(device != null) {
                    int type = json.optInt("type");
                    int status = json.optInt("status");
                    int percent = json.optInt("percent");

                    StringBuilder buffer = new StringBuilder();
                    buffer.append("[").append(type).append(",").append(status).append(",").append(percent).append("]");

                    try {
                        device.setOtaStatus(new JSONArray(buffer.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Listeners are notified even when the device is unknown or the JSON is malformed;
            // only a null result skips them.
            for (MsgListener listener : listeners) { // 分发
                listener.onOtaPost(result);
            }
        }
    }

    // 设备主动上报事件分发
    private void handleActs(String result) {
        // Active reports are merged without any code check, unlike handlePost, which merges only
        // when code is 0 or absent.
        try {
            JSONObject json = new JSONObject(result);
            updateStatus(json.optString("from"), result);
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }
        for (MsgListener listener : listeners) {
            listener.onActs( result );
        }
    }

    /**
     * Merges a status report into the cached status of device did. An unknown device leaves
     * everything unchanged, and a malformed report throws JSONException to the caller.
     */
    public static void updateStatus(String did, String result) throws JSONException {
        Device device = DeviceManager2.getInstance().findDevice(did);
        if (device == null) {
            return;
        }
        JSONObject jsonResult = new JSONObject(result);
        convertLegacyStatus(device, jsonResult);
        // 处理as
        if (jsonResult.has("as")) {
            JSONObject incomingStatus = jsonResult.getJSONObject("as");
            JSONObject cachedStatus = device.getStatus().optJSONObject("as");
            if (null == cachedStatus) {
                device.getStatus().put("as", incomingStatus);
            } else {
                Iterator it = incomingStatus.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    cachedStatus.put(key, incomingStatus.getString(key));
                }
            }
        }
        // 处理asc
        if (jsonResult.has("asc")) {
            JSONObject incomingStatus = jsonResult.getJSONObject("asc");
            JSONObject cachedStatus = device.getStatus().optJSONObject("asc");
            // If the cached status has no asc, the incoming object itself is stored, so later
            // merges edit that same object.
            if (null == cachedStatus) {
                device.getStatus().put("asc", incomingStatus);
            } else {
                Iterator it = incomingStatus.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    cachedStatus.put(key, incomingStatus.getString(key));
                }
            }
        }
    }

    // 将旧设备的values格式转换为as格式
    private static void convertLegacyStatus(Device device, JSONObject json) throws JSONException {
        // wan equal to 1 marks a WAN message, and any other value or a missing field counts as 0.
        // Conversion runs only for old devices that are not in the WAN case.
        int wan = json.optInt("wan", 0) == 1 ? 1 : 0;
        if(device.isOld() && wan == 0) {
            if (json.has("values")) {
                JSONObject asObject = new JSONObject();
                // Each entry must be an object with dvid and value, and the result is keyed by
                // dvid: values holding one entry with dvid 3 and value 1 becomes an as object
                // mapping 3 to 1. A non-object entry throws ClassCastException rather than
                // JSONException.
                JSONArray values = json.getJSONArray("values");

                for (int i = 0; i < values.length(); i++) {
                    JSONObject tmp = (JSONObject) values.get(i);
                    asObject.put(tmp.getString("dvid"), tmp.getString("value"));
                }

                json.remove("values");
                json.put("as", asObject);

                // Renames actsid to did and leftTime to left inside acts; a missing key leaves an
                // empty string under the new name.
                if (json.has("acts")) {
                    JSONObject actsObject = json.getJSONObject("acts");
                    actsObject.put("did", actsObject.optString("actsid"));
                    actsObject.put("left", actsObject.optString("leftTime"));
                    actsObject.remove("actsid");
                    actsObject.remove("leftTime");
                }

                // A comma-separated fids string becomes a JSON array by being wrapped in brackets.
                // For example, 3,5 becomes [3,5], an array of two numbers.
                String fids = json.optString("fids");
                if(!TextUtils.isEmpty(fids)) {
                    String[] parts = fids.split(",");
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("[");
                    for (int i = 0; i < parts.length; i++) {
                        buffer.append(parts[i]);
                        if (i < parts.length - 1) {
                            buffer.append(",");
                        }
                    }
                    buffer.append("]");
                    json.put("fids", new JSONArray(buffer.toString()));
                }
            }
        }
    }
}
