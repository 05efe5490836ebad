/*
 * Sends an "opt" command that sets one or more function codes on a device, then relays the reply.
 * Callers set comma-separated dvids and values. getJson pairs them by index into an "as" object,
 * or sends a single dvid/value pair to an old device that is online on LAN. onSuccess finds the
 * reporting device and turns old-style "values" lists into "as". It drops malformed replies, and
 * WAN replies for devices online on LAN, then dispatches event 2061 with the reply text.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOptionMessage extends BaseMessage {
	private static final String tag = DeviceOptionMessage.class.getSimpleName();

	private String[] dvidArray = null;
	private String[] valueArray = null;

	private String dvids = null;
	private String values = null;

	private String deviceId = null;
	private Device device;

	public DeviceOptionMessage(String did) {
		// mid is the next global id plus a random 0 to 99; for example, nextId 500 gives a value
		// from 500 to 599.
		mid =  AppGlobals.nextId() + (int) (Math.random() * 100.0);
		cmd = "opt";
		this.device = DeviceManager2.getInstance().findDevice(did);
		if (device != null) {
			// A sub-device is addressed through its parent id in to, with its own id in sid; an
			// unknown did leaves to, sid and deviceId null.
			if (device.isSubDevice()) {
				to = device.getPid();
				sid = device.getDid();
			} else {
				to = device.getDid();
			}
			deviceId = device.getDid();
		}
	}


	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		// sid, when present, overrides from, so a sub-device's reply resolves to the sub-device
		// itself.
		deviceId = json.optString("from");
		// 子设备以sid为准
		if (json.has("sid"))
			deviceId = json.getString("sid");

		Device device = DeviceManager2.getInstance().findDevice(deviceId);
		if (device == null)
			return;
		// 如果是老产品，需要将values 转成as格式
		if(device.isOld()&&!this.isWan&&json.has("values")){
				JSONObject as = new JSONObject();
				JSONArray ar = json.getJSONArray("values");
				for (int i = 0; i < ar.length(); i++) {
					JSONObject js = (JSONObject) ar.get(i);
					as.put(js.getString("dvid"), js.getString("value"));
				}
				json.remove("values");
				json.put("as", as);
		}
		
		
		// A reply with neither "as" nor "asc" goes to onFail and is not dispatched.
		if(!json.has("as")&&!json.has("asc")){
			onFail();
			LogUtil.error(tag, "设备上报数据格式错误");
			return;
		}
		
		// A WAN reply for a device that is currently online on LAN is logged and dropped without
		// dispatch.
		if(device.isLanOnline()&&isWan==true){
			LogUtil.info(tag, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
			return;
		}
		
		MessageDispatcher.dispatchEvent(ID.DEVICE_STATUS_CHANGE, json.toString());
	}

	@Override
	protected void onFail() {
		Device d = DeviceManager2.getInstance().findDevice(deviceId);
		if (d == null)
			return;
	}

	@Override
	public void timeout() {
		Device d = DeviceManager2.getInstance().findDevice(deviceId);
		if (d == null)
			return;
	}

	@Override
	public String getJson() {
		
		
		// Returns null if either list is unset or the counts differ; for example, dvids "1,2" with
		// values "on" gives null.
		if (dvidArray == null || valueArray == null
				|| dvidArray.length != valueArray.length)
			return null;
		// An old device online on LAN gets only the first pair; any extra pairs are not sent.
		if (this.device!=null&&device.isOld()&&device.isLanOnline()) {
			//单值选项,只含dvid和value参数
			return DataUtil.buildJson(new String[] { "to", "cmd", "mid",
					"dvid", "value"}, new Object[] { to, cmd, mid, dvidArray[0],
							valueArray[0]});
		}else {
			//多值选项
			try {
				JSONObject asObject=new JSONObject();
				// dvids "1,2" with values "on,off" give "as":{"1":"on","2":"off"}; a repeated dvid
				// keeps its last value because put replaces it.
				for (int i = 0; i < dvidArray.length; i++) {
					asObject.put(dvidArray[i],valueArray[i]);
				}
				return DataUtil.buildJson(new String[] { "to", "sid", "cmd", "mid",
						"as"}, new Object[] { to, sid,cmd, mid,
								asObject});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 功能码列表,多个功能码用逗号分隔
	 */
	public String getDvids() {
		return this.dvids;
	}

	public void setDvids(String dvids) {
		this.dvids = dvids;
		// getJson reads the split array, not this string.
		if (dvids != null)
			this.dvidArray = dvids.split(",");
	}

	/**
	 * 设备对应功能码的值或操作,多个用逗号分隔
	 */
	public String getValues() {
		return this.values;
	}

	public void setValues(String values) {
		this.values = values;
		if (values != null)
			this.valueArray = values.split(",");
	}

	public String getDeviceId() {
		return this.deviceId;
	}

}
