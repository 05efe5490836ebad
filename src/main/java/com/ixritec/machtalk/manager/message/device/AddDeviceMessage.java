/*
 * Holds an "addDevice" exchange; handle fills did, type and pin from an "addOK" reply and sets
 * added when the reply's flag is 1.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.message.BaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceMessage extends BaseMessage {
	private String did;
	private String type;
	private String pin;
	private String secret;
	private boolean added = false;
	private String alias;

	public AddDeviceMessage() {
		cmd = "addDevice";
	}

	public AddDeviceMessage(String did, String type, String secret, String alias) {
		this.did = did;
		this.type = type;
		// pin stays null until a reply supplies it.
		this.pin = null;
		this.secret = secret;
		this.alias = alias;
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// A reply missing any of cmd, did, type or pin returns false; one with all four but
		// another cmd returns true and changes nothing.
		if(!json.has("cmd")||!json.has("did")
				||!json.has("type")||!json.has("pin"))
			return false;
		if ("addOK".equals(json.getString("cmd"))) {
			did = json.getString("did");
			type = json.getString("type");
			pin = json.getString("pin");
			// If flag is absent or has any value other than 1, added stays false.
			if (json.has("flag")&&json.getInt("flag") == 1) {
				added = true;
			}
		}
		return true;
	}
}
