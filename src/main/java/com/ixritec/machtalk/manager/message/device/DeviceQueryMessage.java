/*
 * Queries a device's current state with "query", marked for resend. It is addressed like an option
 * command: parent in to, sub-device in sid. onSuccess reads the wan flag and reshapes LAN replies
 * from old devices into the current format. If "as" is then missing, it marks the device failed
 * and dispatches 2009; otherwise it dispatches 2004 and then event 2061 with the reply text.
 * onFail dispatches 2009 and timeout dispatches 2010.
 */
package com.ixritec.machtalk.manager.message.device;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceQueryMessage extends BaseMessage {
	private static final String tag = DeviceQueryMessage.class.getSimpleName();

	private Device device = null;

	public DeviceQueryMessage(String did) {
		this.cmd = "query";
		this.needResend = true;
		device = DeviceManager2.getInstance().findDevice(did);
		if (device != null) {
			if (device.isSubDevice()) {
				this.to = device.getPid();
				this.sid = device.getDid();
			} else {
				this.to = device.getDid();
			}
		}

	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		Device d = findDevice();
		if (d == null)
			return;
		//增加是否是wan消息
		this.isWan = json.optInt("wan", 0) == 1;
			//如果是老产品，将返回的values转化为as结构
			if(d.isOld()&&!this.isWan){
				 // acts and fids are rewritten only when "values" is present.
				 if(json.has("values")){
						JSONObject as = new JSONObject();
						JSONArray ar=json.getJSONArray("values");
						for (int i = 0; i < ar.length(); i++) {
							JSONObject js=(JSONObject) ar.get(i);
							as.put(js.getString("dvid"), js.getString("value"));
						}
						json.remove("values");
						json.put("as", as);
						if(json.has("acts")){
							JSONObject acts = json.getJSONObject("acts");
							// In acts, actsid is renamed to did and leftTime to left; a missing
							// one becomes "".
							acts.put("did",acts.optString("actsid"));
							acts.put("left",acts.optString("leftTime"));
							acts.remove("actsid");
							acts.remove("leftTime");
						}
						
						// 接收到的功能码字段固定为"fids": "1,2,3"
						String fids = json.optString("fids");
						if (!TextUtils.isEmpty(fids)) {
							// 将字符串按","分割成数组
							String tmp[] = fids.split(",");
							StringBuilder strb = new StringBuilder();
							strb.append("[");
							// 拼接成"[1,2,3]"这种格式的字符串
							for (int i = 0; i < tmp.length; i++) {
								strb.append(tmp[i]);
								if (i < tmp.length - 1)
									strb.append(",");
							}
							strb.append("]");
							// 转化为JSONArray类型
							json.put("fids", new JSONArray(strb.toString()));
						}
					}
			}
			
		
		// This check also covers new devices whose reply lacks "as".
		if (!json.has("as")) {
			LogUtil.error(tag, "无效的查询结果返回.");
			d.setQueryFailed(true);
			MessageDispatcher.dispatchWhat(ID.QUERY_DEVICE_FAIL);
			return;
		}
		MessageDispatcher.dispatchWhat(ID.QUERY_DEVICE);
		MessageDispatcher.dispatchEvent(ID.DEVICE_STATUS_CHANGE,
				json.toString());
	}

	@Override
	protected void onFail() {
		Device d = findDevice();
		if (d != null)
			d.setQueryFailed(true);
		MessageDispatcher.dispatchWhat(ID.QUERY_DEVICE_FAIL);
	}

	@Override
	public void timeout() {
		// Reports the timeout only while sendCount is below 1; for higher counts this method does
		// nothing.
		if (this.sendCount < 1) {
			if (device != null) {
				device.setQueryFailed(true);
			}
			MessageDispatcher
			.dispatchWhat(ID.QUERY_DEVICE_TIMEOUT);
		}
	}

	private Device findDevice() {
		// sid wins over to so the sub-device itself is found; onSuccess and onFail look it up
		// again on each call, while timeout uses the device cached by the constructor.
		String did = this.to;
		if (this.sid != null)
			did = this.sid;
		return did == null ? null : DeviceManager2.getInstance().findDevice(did);
	}

	

}
