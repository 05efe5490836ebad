/*
 * Carries the "report" exchange for a guessed appliance type on a device. getJson sends product,
 * key and the sender id, plus result. handle reads a reply and, if the device is known, dispatches
 * event 2064 with this object and stores key, product and result on the Device. A reply with "did"
 * supplies the guess itself and sets result "0"; a reply without it sets result "1" and looks the
 * device up by from.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReportMessage extends BaseMessage {
	
	private String key;
	private String product;
	private String brand;
	private String model;
	
	private String result;
	private String did;

	public DeviceInfoReportMessage() {
		cmd = "report";
	}

	@Override
	public String getJson() {

		// The "did" field is filled from from, not from the did field.
		return DataUtil.buildJson(new String[] { "product", "key", "did",
				"cmd", "mid","result"}, new Object[] { product, key, from,
				cmd, mid,result });
	}

	@Override
	public boolean handle(byte[] head, byte[] body) {
		// Binary replies are accepted and ignored.
		return true;
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (json != null) {
			//有did字段,说明是猜设备类型后返回的
			Device device;
			if(json.has("did")){
				// getString throws JSONException if did, mid, key or product is missing, and the
				// exception leaves handle.
				did=json.getString("did");
				mid=json.getString("mid");
				key=json.getString("key");
				product=json.getString("product");
				result="0";
				 device = DeviceManager2.getInstance().findDevice(did);
				 LogUtil.info("DeviceInfoReport", "猜测【"+did+"】上的电器为："+product);
			}else {
				result="1";
				LogUtil.info("report", "我猜数据上传成功,did="+from);
				device = DeviceManager2.getInstance().findDevice(from);
			}
			// An unknown device gets nothing dispatched or stored, but handle still returns true;
			// listeners are notified before setGuess runs.
			if(device!=null){
				MessageDispatcher.dispatchEvent(ID.DEVICE_GUESS_INFO_CHANGE, this);
				// In the branch without "did", key and product keep whatever values they already
				// held.
				device.setGuess(key, product, result);
			}
			
		}
	
		return true;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDid() {
		return did;
	}
	
	

}
