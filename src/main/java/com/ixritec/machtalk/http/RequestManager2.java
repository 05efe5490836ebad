/*
 * Builds the app's cloud HTTP requests and hands each one to the shared HttpProxy: it covers
 * accounts, verification codes, device binding, groups, profile edits and data sync. Each method
 * assembles a URL from the Server base paths and an ordered parameter map, then issues one GET,
 * POST, PUT or DELETE. Several methods wrap the caller's callback in an HttpCallback that first
 * updates local state (DeviceManager2's device cache, the stored password in AppGlobals.service,
 * the MessageManager2 connection) and then forwards the result. The phone-change flows chain two
 * requests: changePassword runs first, and its callback (ValidateCallback or
 * ValidateAndBindCallback) starts the phone update only after it succeeds.
 */
package com.ixritec.machtalk.http;

import android.net.Uri;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.DeviceAttrPostParam;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.requestqueue.RequestDispatcher;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.MessageManager2;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.Server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求控制器
 * 
 */
public class RequestManager2 {

	/**
	 * The field is volatile so that another thread can never see a non-null reference before the
	 * constructor has finished, which the double-checked locking in getInstance relies on.
	 */
	private static volatile RequestManager2 instance = null;

	private RequestManager2() {
	}

	/**
	 * Creates the single instance lazily. The first null check avoids taking the lock on every
	 * call, and the second, inside the lock, stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static RequestManager2 getInstance() {
		if (instance == null) {
			synchronized (RequestManager2.class) {
				if (instance == null) {
					instance = new RequestManager2();
				}
			}
		}
		return instance;
	}

	public void checkUserExists(final String inputValue,
			EnumData.UserType type, final ICallback callback) {
		String types;
		// Only PHONE maps to "telephone". Every other UserType, including any added later, is
		// queried as "email".
		if (type == EnumData.UserType.PHONE) {
			types = "telephone";
		} else {
			types = "email";
		}
		// The input is URI-encoded because it goes into the query string, where characters such as
		// '+' or '@' in an email would otherwise change the parameter.
		final String url = Server.baseUser + "/valid?value=" + Uri.encode(inputValue)
				+ "&platformId=" + AppGlobals.platformId + "&type="
				+ types;

		HttpProxy.instance().get(url, null, callback);
	}

	/**
	 * 发送验证码
	 * 
	 * @param inputValue
	 * @param type
	 * @param valCodeType
	 * @param callback
	 */
	public void sendValidCode(final String inputValue,
			EnumData.UserType type, EnumData.ValCodeType valCodeType,
			final ICallback callback) {

		// Passing a null appId makes sendValidCodeForApp build the URL without an appId query
		// parameter.
		sendValidCodeForApp(inputValue, type, null, valCodeType, callback);

	}

	public void sendValidCodeForApp(final String inputValue,
			EnumData.UserType type, final String appId,
			EnumData.ValCodeType valCodeType, final ICallback callback) {

		final String url;
		// TextUtils.isEmpty treats null and "" alike, so either one produces the plain
		// /validCode/send URL.
		if (TextUtils.isEmpty(appId)) {
			url = Server.baseUrl + "/validCode/send";
		} else {
			url = Server.baseUrl + "/validCode/send?appId=" + appId;
		}
		final Map<String, Object> params = new LinkedHashMap<>();
		// The flag is the ValCodeType's ordinal plus one, except for VALCODE_BIND_PHONE, which is
		// pinned to "7". For example, the constant declared first sends "1". Reordering the enum
		// therefore changes the flag sent for every other constant.
		if (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) {
			params.put("flag", "7");
		} else {
			params.put("flag", String.valueOf(valCodeType.ordinal() + 1));
		}
		params.put("platformId", AppGlobals.platformId);

		params.put("value", inputValue);
		if (type == EnumData.UserType.PHONE) {
			// The phone and email branches send fixed sendMode codes (2 and 1). Any other UserType
			// sends no sendMode at all.
			params.put("sendMode", 2);
			// The signature is built only for inputs of at least 6 characters. Shorter ones would
			// make the substring calls below throw, so for them the request goes out with no
			// "sign" field.
			if (!TextUtils.isEmpty(inputValue) && inputValue.length() >= 6) {
				// 签名：前三位 + 后三位 + 中间部分倒序，再做md5
				StringBuilder sb = new StringBuilder(inputValue.substring(3,
						inputValue.length() - 3));
				sb = sb.reverse();
				// Worked example for "13812345678": the first three characters are "138" and the
				// last three are "678". The middle "12345" reversed is "54321", so the
				// 32-character MD5 is taken over "13867854321".
				String sign = DataUtil.md5(inputValue.substring(0, 3)
						+ inputValue.substring(inputValue.length() - 3)
						+ sb.toString(), 32);
				params.put("sign", sign);
			}
		} else if (type == EnumData.UserType.EMAIL) {
			params.put("sendMode", 1);
		}

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 验证验证码
	 * 
	 * @param inputValue
	 * @param valCode
	 * @param type
	 * @param valCodeType
	 * @param appId
	 * @param callback
	 */
	public void validateValidCodeForApp(final String inputValue,
			final String valCode, final EnumData.UserType type,
			EnumData.ValCodeType valCodeType, final String appId,
			final ICallback callback) {

		// The appId is concatenated even when null or empty, unlike sendValidCodeForApp, which
		// drops the query in that case.
		final String url = Server.baseUrl + "/validCode/validate?appId=" + appId;
		final Map<String, Object> params = new LinkedHashMap<>();
		// Uses the same flag rule as sendValidCodeForApp, so the code type sent when validating
		// matches the one used when sending.
		params.put("flag", (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) ? "7"
				: String.valueOf(valCodeType.ordinal() + 1));

		params.put("valCode", valCode);

		params.put("platformId", AppGlobals.platformId);
		// sendMode here is the UserType's ordinal, so its value follows the order in which the
		// enum declares its constants.
		params.put("sendMode", type.ordinal());
		params.put("value", inputValue);

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * Identical to validateValidCodeForApp except that the URL carries no appId query.
	 */
	public void validateValidCode(final String inputValue,
								  final String valCode, final EnumData.UserType type,
								  EnumData.ValCodeType valCodeType, final ICallback callback) {

		final String url = Server.baseUrl + "/validCode/validate";
		final Map<String, Object> params = new LinkedHashMap<>();
		params.put("flag", (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) ? "7"
				: String.valueOf(valCodeType.ordinal() + 1));
		params.put("valCode", valCode);
		params.put("platformId", AppGlobals.platformId);
		params.put("sendMode", type.ordinal());
		params.put("value", inputValue);

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 用户注册
	 * 
	 * @param user
	 * @param type
	 * @param token
	 * @param callback
	 */
	public void register(final User user, final EnumData.UserType type,
			final String token, final ICallback callback) {

		String url = Server.baseUser + "/regist";
		Map<String, Object> body = new LinkedHashMap<>();
		// The password is sent only as its 32-character MD5, never in plain form.
		body.put("password", DataUtil.md5(user.getPassword(), 32));
		body.put("nickname", user.getNickname());
		body.put("platformId", AppGlobals.platformId);
		body.put("token", token);
		// Only one contact field is sent, chosen by type. A type that is neither PHONE nor EMAIL
		// sends neither field.
		if (type == EnumData.UserType.PHONE) {
			body.put("telephone", user.getTelephone());
		} else if (type == EnumData.UserType.EMAIL) {
			body.put("email", user.getEmail());
		}

		HttpProxy.instance().post(url, body, callback);
	}


	public void registerForApp(final User user, final EnumData.UserType type,
							   final String token, final String appId, final ICallback callback) {

		// Same body as register; the only difference is the appId query on the URL.
		String url = Server.baseUser + "/regist?appId=" + appId;
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("password", DataUtil.md5(user.getPassword(), 32));
		body.put("nickname", user.getNickname());
		body.put("platformId", AppGlobals.platformId);
		body.put("token", token);
		if (type == EnumData.UserType.PHONE) {
			body.put("telephone", user.getTelephone());
		} else if (type == EnumData.UserType.EMAIL) {
			body.put("email", user.getEmail());
		}

		HttpProxy.instance().post(url, body, callback);

	}


	/**
	 * 获取设备列表，分组列表
	 * 
	 * @param callback
	 *            设备和分组列表回调
	 */
	public void getDeviceList(final ICallback callback) {
		// This URL must stay identical to the one cleared in bindDevice, or the cache clearing
		// there will miss it.
		final String url = Server.baseUser + "/devices?appId="
				+ AppGlobals.appId;
		Map<String, Object> params = new LinkedHashMap<>();
		// need_login is a marker entry with an empty value, passed to HttpProxy alongside the real
		// parameters; how it is treated is decided inside HttpProxy.
		params.put("need_login", "");

		HttpCallback<DeviceAndGroup> c = new HttpCallback<DeviceAndGroup>() {

			// On success the local device cache is replaced and re-sorted before the caller is
			// told, so the caller already sees the updated DeviceManager2. A null device list
			// leaves the cache as it was.
			public void handleResult(DeviceAndGroup data) {

				// 获取当前列表中的设备
				List<Device> devices = data.getDevs();
				if (devices != null) {
					// 更新设备列表，保存设备信息
					DeviceManager2.getInstance().updateDevices(devices);
					DeviceManager2.getInstance().sortDevices();
				}
				// Success reaches the caller only if it is an HttpCallback. Failure is forwarded
				// to any ICallback.
				if (callback instanceof HttpCallback) {
					((HttpCallback) callback).onSuccess(data);
				}
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(DeviceAndGroup o) {
				handleResult(o);
			}
		};
		HttpProxy.instance().get(url, params, c);
	}

	/**
	 * 退出登陆接口
	 * 
	 * @param callback
	 *            退出登陆的回调
	 */
	public void logout(final ICallback callback) {
		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			// Local cleanup (the device cache, the stored password and the message connection)
			// runs only after the server confirms the logout. The caller must be an HttpCallback,
			// or the cast throws after the cleanup has already happened.
			public void handleResult(Integer data) {
				// 清除设备缓存数据
				DeviceManager2.getInstance().clearDevices();
				// 清除服务中的记录
				if (AppGlobals.service != null) {
					AppGlobals.service.updatePassword("");
				}
				MessageManager2.getInstance().disconnect();
				((HttpCallback) callback).onSuccess(data);
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};

		final String url = Server.baseUser + "/logout";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, c);
	}

	/**
	 * 设备绑定
	 * 
	 * @param did
	 *            设备的DID
	 * @param model
	 *            设备型号
	 * @param pin
	 *            验证密码
	 * @param timestamp
	 *            时间戳
	 * @param name
	 *            设备新名字
	 * @param lat
	 *            纬度--与经度同时不为空时才上传
	 * @param lng
	 *            经度--与纬度同时不为空时才上传
	 * @param callback
	 *            绑定结果回调
	 */
	public void bindDevice(String did, String model, String pin,
			String timestamp, String name, String lat, String lng,
			final ICallback callback) {
		final String url = Server.baseUser + "/device/bind/" + did;
		Map<String, Object> params = new LinkedHashMap<>();
		try {
			// Coordinates are sent only when both strings are non-null. A parse failure is logged
			// and the bind still goes out. If lat parses but lng does not, latitude is already in
			// the map and is sent alone.
			if (lat != null && lng != null) {
				params.put("latitude", Double.valueOf(lat));
				params.put("longitude", Double.valueOf(lng));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("RequestManagerImpl", "bindDevice error:" + e.getMessage());
		}
		params.put("model", model);
		params.put("name", name);
		params.put("pin", pin);
		params.put("timestamp", timestamp);
		params.put("need_login", "");
		HttpProxy.instance().post(url, params, callback);

		// Clears the cached device-list response right after sending the bind, so the next
		// getDeviceList fetches from the server instead of reusing the pre-bind list.
		HttpProxy.instance().clearUrlCache(Server.baseUser + "/devices?appId="
				+ AppGlobals.appId);
	}

	/**
	 * 通过mac绑定设备
	 * 
	 * @param mac
	 *            Mac地址
	 * @param callback
	 *            回调
	 */
	public void bindDeviceByMac(String mac, final ICallback callback) {

		final String url = Server.baseUser + "/device/bind/mac/" + mac;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);

	}

	/**
	 * 解绑，不管云端的设备名单 直接解绑
	 * 
	 * @param device
	 *            设备列表中的数据，主要是获取PID和DID
	 * @param callback
	 *            结果回调
	 */
	public void unbindDevice(final Device device, final ICallback callback) {
		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			// This runs after unbindDeviceWithType's own handler, which has already removed the
			// device and closed it in the service. It then removes the device again, notifies the
			// caller, and repeats the service cleanup for LAN-online devices.
			public void handleResult(Integer data) {
				// 清除主机联网和局域网连接信息
				DeviceManager2.getInstance().removeDevice(device.getDid());
				((HttpCallback) callback).onSuccess(data);
				// 如果要解绑的设备在局域网中发现了，则这里要手动把该设备查询设备在线状态的任务删除
				if (device.isLanOnline()) {
					if (AppGlobals.service != null) {
						AppGlobals.service.removeDevicePassword(device.getDid());
						AppGlobals.service.closeDevice(device.getDid());
					}
				}
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};
		// A sub-device is unbound through its gateway, with its pid sent as "sid". A plain device
		// uses UNBIND and sends no extra value.
		if (device.isSubDevice()) {// 如果是子设备
			unbindDeviceWithType(device.getDid(),
					EnumData.UnbindType.GATE_WAY_UNBIND, device.getPid(), c);
		} else {// 如果是设备
			unbindDeviceWithType(device.getDid(),
					EnumData.UnbindType.UNBIND, null, c);
		}
	}

	/**
	 * 解绑设备
	 * 
	 * @param did
	 * @param type
	 * @param value
	 * @param callback
	 */
	public void unbindDeviceWithType(final String did,
			final EnumData.UnbindType type, final String value,
			final ICallback callback) {
		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			public void handleResult(Integer data) {
				// HOST_UNBIND_CLIENT leaves the local cache and the service untouched. Every other
				// type removes the device from DeviceManager2 and closes it in the service before
				// the caller is notified.
				if (type != EnumData.UnbindType.HOST_UNBIND_CLIENT) {
					DeviceManager2.getInstance().removeDevice(did);
					if (AppGlobals.service != null) {
						AppGlobals.service.removeDevicePassword(did);
						AppGlobals.service.closeDevice(did);
					}
				}
				((HttpCallback) callback).onSuccess(data);
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};

		final String url = Server.baseUser + "/device/unbind/" + did;
		Map<String, Object> params = new LinkedHashMap<>();

		// The meaning of value depends on type: a host id, a user, or a sub-device id. UNBIND and
		// any unlisted type ignore it.
		switch (type) {
		case HOST_UNBIND:
			params.put("host", value);
			break;
		case HOST_UNBIND_CLIENT:
			params.put("usr", value);
			break;
		case GATE_WAY_UNBIND:
			params.put("sid", value);
			break;
		default:
			break;
		}

		params.put("need_login", "");

		HttpProxy.instance().post(url, params, c);

	}

	/**
	 * 绑定共享好友的设备
	 * 
	 * @param did
	 *            新绑定设备的DID
	 * @param callback
	 *            绑定回复
	 */
	public void bindShareDevice(String did, final ICallback callback) {
		final String url = Server.baseUser + "/device/share/bind/" + did;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 查看共享设备信息
	 * 
	 * @param did
	 *            被扫描的设备did
	 * @param callback
	 *            回调处理
	 */
	public void getSharedDevice(String did, final ICallback callback) {

		final String url = Server.baseUser + "/device/share/" + did;

		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);
	}

	/*
	 * 设备版本信息
	 */
	public void getDeviceVersion(String did, final ICallback callback){
		final String url = Server.baseDevice + "/version/" + did;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 查询设备绑定的用户信息列表
	 * 
	 * @param did
	 *            设备的原始id
	 * @param callback
	 *            执行回调
	 */
	public void getDeviceUsers(String did, final ICallback callback) {

		final String url = Server.baseUser + "/device/users/" + did;

		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);

	}

	/**
	 * 更改设备的名字,通过did和sid可以确定一个设备，如果为网关设备，则sid为子设备did，如果为普通设备，则sid为空
	 * 
	 * @param did
	 *            设备did
	 * @param sid
	 *            子设备did,如果有值，则说明是更改子设备的名字
	 * @param name
	 *            设备新名字
	 * @param callback
	 *            更改请求回调
	 */
	public void renameDevice(final String did, final String sid,
			final String name, final ICallback callback) {
		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			// The local cache is renamed only after the server accepts the change. A sub-device is
			// looked up by sid, otherwise by did, and a device missing from the cache is skipped
			// silently.
			public void handleResult(Integer data) {
				// 更改本地缓存的数据
				Device device = null;
				if (sid != null) {
					device = DeviceManager2.getInstance().findDevice(sid);
				} else {
					device = DeviceManager2.getInstance().findDevice(did);
				}
				if (device != null) {
					device.setName(name);
				}
				((HttpCallback) callback).onSuccess(data);

			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};

		final String url = Server.baseDevice + "/" + did;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("name", name);
		// sid is put even when null. The map then holds a null value, and what HttpProxy does with
		// it decides whether the field is sent.
		params.put("sid", sid);
		params.put("need_login", "");

		HttpProxy.instance().put(url, params, c);
	}

	/**
	 * 转交账户
	 * 
	 * @param did
	 *            设备的did
	 * @param target
	 *            设备要转交的目标邮箱或电话
	 * @param callback
	 *            转交结果回调
	 */
	public void transferDevice(String did, String target,
			final ICallback callback) {
		final String url = Server.baseUser + "/device/transfer";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("did", did);
		params.put("to", target);
		params.put("need_login", "");

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 排序
	 * 
	 * @param jsonObject
	 *            要修改的设备集合
	 * @param callback
	 *            执行结果回调
	 */
	public void sortDevices(JSONObject jsonObject, final ICallback callback) {
		final String url = Server.baseDevice + "/sort";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("dids", jsonObject);
		params.put("need_login", "");

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 
	 * 新建分组
	 * 
	 * @param group
	 *            组信息对象
	 * @param callback
	 *            执行结果回调
	 */
	public void addGroup(Group group, final ICallback callback) {
		final String url = Server.baseUser + "/device/group";
		Map<String, Object> params = new LinkedHashMap<>();
		List<String> deviceDids = group.getDids();
		if (deviceDids != null) {
			// The dids are wrapped in a JSONArray so they are sent as a JSON array rather than as
			// the list's toString text. A null list omits the field.
			params.put("dids", new JSONArray(deviceDids));
		}
		params.put("icon", group.getIcon());
		params.put("name", group.getName());
		// A pid of -1 means the group has no parent, so no pid is sent.
		if (group.getPid() != -1) {
			params.put("pid", group.getPid());
		}
		params.put("need_login", "");

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 删除分组
	 * 
	 * @param gid
	 *            组id
	 * @param callback
	 *            执行结果回调
	 */
	public void deleteGroup(int gid, final ICallback callback) {
		final String url = Server.baseUser + "/device/group/" + gid;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().delete(url, params, callback);
	}

	/**
	 * 编辑分组
	 * 
	 * @param group
	 *            组对象
	 * @param callback
	 *            执行结果回调
	 */
	public void updateGroup(Group group, final ICallback callback) {
		// The group's id selects the resource in the path, and the body carries the same fields as
		// addGroup.
		final String url = Server.baseUser + "/device/group/" + group.getId();
		Map<String, Object> params = new LinkedHashMap<>();
		List<String> deviceDids = group.getDids();
		if (deviceDids != null) {
			params.put("dids", new JSONArray(deviceDids));
		}
		params.put("icon", group.getIcon());
		params.put("name", group.getName());
		if (group.getPid() != -1) {
			params.put("pid", group.getPid());
		}
		params.put("need_login", "");

		HttpProxy.instance().put(url, params, callback);
	}

	/**
	 * 分组列表
	 * 
	 * @param callback
	 *            执行结果回调
	 */
	public void getGroupList(final ICallback callback) {
		final String url = Server.baseUser + "/device/group/list";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 获取用户信息
	 * 
	 * @param callback
	 *            回调
	 */
	public void getUserInfo(final ICallback callback) {
		final String url = Server.baseUser;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 修改密码
	 * 
	 * @param oldPassword
	 *            原始密码
	 * @param newPassword
	 *            新密码
	 * @param callback
	 *            回调
	 * @param logoutFlag
	 *            退出登录标记，可为空
	 * @param md5
	 *            是否md5加密
	 *
	 */
	public void changePassword(String oldPassword, String newPassword,
							   final ICallback callback, String logoutFlag, boolean md5) {
		Map<String, Object> params = new LinkedHashMap<>();
		// With md5 true both passwords are hashed here. With false they are sent as given, which
		// lets callers such as verifyThenUpdatePhone pass an already-hashed new password.
		oldPassword = (md5) ? DataUtil.md5(oldPassword, 32) : oldPassword;
		newPassword = (md5) ? DataUtil.md5(newPassword, 32) : newPassword;
		params.put("newPassword", newPassword);
		params.put("oldPassword", oldPassword);
		params.put("need_login", "");
		String url;
		// A non-null logoutFlag is appended as a query parameter; null sends the plain URL.
		if (logoutFlag != null) {
			url = Server.baseUser + "/editpassword?logoutFlag=" + logoutFlag;
		} else {
			url = Server.baseUser + "/editpassword";
		}
		HttpProxy.instance().put(url, params, callback);
	}

	/**
	 * 更新用户信息 nickname,birthday,extPropVal,sex
	 * 
	 * @param userInfo
	 *            用户信息对象
	 * @param callback
	 *            回调
	 */
	public void updateUserInfo(User userInfo, final ICallback callback) {
		final String url = Server.baseUser;
		Map<String, Object> params = new LinkedHashMap<>();

		params.put("nickname", userInfo.getNickname());
		params.put("birthday", userInfo.getBirthday());
		params.put("extPropVal", userInfo.getExtPropVal());
		params.put("sex", userInfo.getSex());
		params.put("need_login", "");

		HttpProxy.instance().put(url, params, callback);
	}

	/**
	 * 重设密码
	 * 
	 * @param inputValue
	 *            发送的值
	 * @param code
	 *            验证码值
	 * @param newPassword
	 *            新密码
	 * @param type
	 *            验证码发送目标类型
	 * @param callback
	 *            回调
	 */
	public void resetPassword(final String inputValue, final String code,
			final String newPassword, final EnumData.UserType type,
			final ICallback callback) {

		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			// After a successful reset the password stored in the service is cleared, so the old
			// one is not reused. The caller must be an HttpCallback for the cast to succeed.
			public void handleResult(Integer data) {
				// 修改密码后要求重新登陆,重置登陆密码
				if (AppGlobals.service != null) {
					AppGlobals.service.updatePassword("");
				}
				((HttpCallback) callback).onSuccess(data);
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};
		final String url = Server.baseUser + "/forgetpassword";
		Map<String, Object> params = new LinkedHashMap<>();
		// The verification code goes in the "token" field, and the new password is sent as its
		// 32-character MD5.
		params.put("token", code);
		params.put("sendMode", type.ordinal());
		params.put("value", inputValue);
		params.put("newPassword", DataUtil.md5(newPassword, 32));

		params.put("platformId", AppGlobals.platformId);
		HttpProxy.instance().put(url, params, c);
	}

	/**
	 * Same as resetPassword, with appId added to the URL query.
	 */
	public void resetPasswordForApp(final String inputValue, final String code,
			final String newPassword, final EnumData.UserType type,
			final String appId, final ICallback callback) {

		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			public void handleResult(Integer data) {
				// 修改密码后要求重新登陆,重置登陆密码
				if (AppGlobals.service != null) {
					AppGlobals.service.updatePassword("");
				}
				((HttpCallback) callback).onSuccess(data);
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};
		final String url = Server.baseUser + "/forgetpassword?appId=" + appId;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("token", code);
		params.put("sendMode", type.ordinal());
		params.put("value", inputValue);
		params.put("newPassword", DataUtil.md5(newPassword, 32));

		params.put("platformId", AppGlobals.platformId);
		HttpProxy.instance().put(url, params, c);
	}

	/**
	 * 直接通过URL请求数据
	 * 
	 * @param url
	 *            请求链接
	 * @param callback
	 *            请求回调
	 */
	public void getByUrl(String url, ICallback callback) {
		// The caller supplies the full URL. Only the need_login marker is added.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 上传头像
	 * 
	 * @param filename
	 *            文件路径
	 * @param base64
	 *            文件的数据的base64编码
	 * @param callback
	 *            请求回调
	 */
	public void uploadAvatar(String filename, String base64,
			final ICallback callback) {
		final String url = Server.baseUser + "/avatar";

		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		params.put("filename", filename);
		params.put("base64", base64);
		HttpProxy.instance().put(url, params, callback);
	}

	/**
	 * 修改电话
	 * 
	 * @param phone
	 *            要修改的电话
	 * @param valCode
	 *            验证码
	 * @param callback
	 *            结果回调
	 */
	public void updatePhone(String phone, String valCode,
			final ICallback callback) {
		String url = Server.baseUser + "/telephone";
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("telephone", phone);
		body.put("valcode", valCode);
		body.put("need_login", "");

		HttpProxy.instance().put(url, body, callback);
	}

	public void updatePhoneForApp(String phone, String valCode,
			final String appId, final ICallback callback) {
		// Same body as updatePhone, with appId added to the URL query.
		String url = Server.baseUser + "/telephone?appId=" + appId;
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("telephone", phone);
		body.put("valcode", valCode);
		body.put("need_login", "");

		HttpProxy.instance().put(url, body, callback);

	}

	/**
	 * 修改邮箱
	 * 
	 * @param email
	 *            要修改的邮箱
	 * @param valCode
	 *            验证码
	 * @param callback
	 *            结果回调
	 */
	public void updateEmail(String email, String valCode,
			final ICallback callback) {
		String url = Server.baseUser + "/email";
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("email", email);
		body.put("valcode", valCode);
		body.put("need_login", "");

		HttpProxy.instance().put(url, body, callback);
	}

	public void updateEmailForApp(String email, String valCode,
			final String appId, final ICallback callback) {
		// Same body as updateEmail, with appId added to the URL query.
		String url = Server.baseUser + "/email?appId=" + appId;
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("email", email);
		body.put("valcode", valCode);
		body.put("need_login", "");

		HttpProxy.instance().put(url, body, callback);
	}

	/**
	 * 验证通过就修改密码，然后绑定手机号
	 * 
	 * @param telephone
	 *            账号
	 * @param valCode
	 *            手机验证码
	 * @param oldPassword
	 *            旧密码
	 * @param newPassword
	 *            新密码
	 * @param callback
	 *            回调
	 * @param onFailCallback
	 *            密码未修改成功
	 */
	public void verifyThenUpdatePhone(final String telephone,
			final String valCode, String oldPassword, String newPassword,
			final ICallback callback, final ICallback onFailCallback) {

		// The new password is hashed once here, and changePassword is called with md5 false so it
		// is not hashed twice. The old password is sent exactly as passed in. Logout flag "1" is
		// added to the URL. The phone update starts only from ValidateCallback after the password
		// change succeeds.
		final String hashedNewPassword = DataUtil.md5(newPassword, 32);
		changePassword(oldPassword, hashedNewPassword, new ValidateCallback(this, callback,
				hashedNewPassword, onFailCallback, telephone, valCode), "1",
				false);
	}

	public void verifyThenUpdatePhoneForApp(final String telephone,
			final String valCode, String oldPassword, String newPassword,
			final String appId, final ICallback callback,
			final ICallback onFailCallback) {

		// Same chain as verifyThenUpdatePhone, except that ValidateAndBindCallback carries appId
		// so that the follow-up uses updatePhoneForApp.
		final String hashedNewPassword = DataUtil.md5(newPassword,
				32);
		changePassword(oldPassword, hashedNewPassword, new ValidateAndBindCallback(this, callback,
				hashedNewPassword, onFailCallback, telephone, valCode, appId), "1",
				false);

	}

	/**
	 * 获取业务消息
	 * 
	 * @param id
	 *            消息id
	 * @param callback
	 *            回调
	 */
	public void getBusinessMessage(String id, final ICallback callback) {

		final String url = Server.baseUrl + "/businessMessage/" + id;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 重置设备扫码
	 * 
	 * @param did
	 *            设备did
	 * @param pin
	 *            验证码
	 * @param timestamp
	 *            时间戳
	 * @param callback
	 *            回调
	 */
	public void resetDevice(String did, String pin, String timestamp, final
	ICallback callback) {

		final String url = Server.baseDevice + "/reset/" + did;

		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		params.put("ts", timestamp);
		params.put("pin", pin);

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 获取服务器时间戳
	 * 
	 * @param callback
	 *            回调
	 */
	public void getServerTimestamp(final ICallback callback) {

		final String url = Server.baseUrl + "/system/timestamp";

		// No parameter map is passed, so no need_login marker is sent.
		HttpProxy.instance().get(url, null, callback);
	}

	/**
	 * 获取客户端IP
	 * 
	 * @param callback
	 *            回调
	 */
	public void getClientIp(final ICallback callback) {

		final String url = Server.baseUrl + "/ip/clientip";

		HttpProxy.instance().get(url, null, callback);

	}

	/**
	 * 获取离线消息
	 * 
	 * @param callback
	 *            回调
	 */

	public void getOfflineMessages(final ICallback callback) {

		final String url = Server.baseUser + "/offMsgs";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * 带can_repeat标记的请求，允许相同url重复请求
	 * 
	 * @param url
	 *            请求的url
	 * @param callback
	 *            回调执行相关操作
	 */
	public void getRepeatable(String url, final ICallback callback) {
		Map<String, Object> params = new LinkedHashMap<>();
		// can_repeat is a marker entry which, per the method's description, lets HttpProxy send
		// the same URL again while an earlier request is still pending. No need_login marker is
		// added.
		params.put("can_repeat", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 交给请求分发器处理的请求
	 * 
	 * @param url
	 *            请求的url
	 * @param callback
	 *            回调执行相关操作
	 */
	public void delegateRequest(String url, final ICallback callback) {
		// The request is not sent here. RequestDispatcher queues it and decides when to issue it.
		RequestDispatcher.getInstance().enqueue(url, callback);

	}

	/**
	 * 获取设备描述
	 * 
	 * @param did
	 *            设备did
	 * @param callback
	 *            回调
	 */
	public void getDeviceDesc(String did, final ICallback callback) {
		final String url = Server.baseDevice + "/desc/" + did;

		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * 获取微信的AccessToken
	 * 
	 * @param appid
	 *            appid
	 * @param code
	 *            code
	 * @param callback
	 *            回调
	 */
	public void getWeixinAccessToken(String appid, String code,
			final ICallback callback) {
		// appid and code are concatenated into the query without encoding.
		final String url = Server.baseUser + "/weixin/accessToken?appid="
				+ appid + "&code=" + code;
		HttpProxy.instance().get(url, null, callback);
	}

	/**
	 * 同步设备状态至服务器,
	 * 
	 * @param deviceAttrPostParam
	 *            (did,gid,data)
	 */
	public void postDeviceAttribute(DeviceAttrPostParam deviceAttrPostParam,
			final ICallback httpCallback) {
		// A null parameter object is only logged. No request is made and the callback is never
		// invoked, so callers get no result in that case.
		if (deviceAttrPostParam != null) {
			final String url = Server.baseData + "/datapoints/post";
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("need_login", "");
			params.put("gid", deviceAttrPostParam.getGid());
			params.put("did", deviceAttrPostParam.getDeviceId());
			params.put("data", deviceAttrPostParam.getData());
			HttpProxy.instance().post(url, params, httpCallback);
		} else {
			LogUtil.error("RequestManagerImpl",
					"postDeviceAttribute deviceAttrPostParam null");
		}
	}

	/**
	 * 同步主机故障数据至服务器
	 * 
	 * @param did
	 *            did
	 * @param fids
	 *            故障id
	 */
	public void postDeviceFault(String did, String fids,
			final ICallback httpCallback) {
		// Both did and fids must be non-null. Otherwise the call is logged, nothing is sent, and
		// the callback is never called.
		if (did != null && fids != null) {
			final String url = Server.baseData + "/faults/post";
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("need_login", "");
			params.put("did", did);
			params.put("fids", fids);
			HttpProxy.instance().post(url, params, httpCallback);
		} else {
			LogUtil.error("RequestManagerImpl", "postDeviceFault param null");
		}
	}

	/**
	 * 注销账户
	 * 
	 * @param callback
	 *            执行结果回调
	 */
	public void logoff(final ICallback callback) {
		HttpCallback<Integer> c = new HttpCallback<Integer>() {
			// Runs the same local cleanup as logout (the device cache, the stored password and the
			// message connection), but only after the server confirms the account deletion, which
			// is sent as a PUT to /logoff.
			public void handleResult(Integer data) {
				// 清除设备缓存数据
				DeviceManager2.getInstance().clearDevices();
				// 清除服务中的记录
				if (AppGlobals.service != null) {
					AppGlobals.service.updatePassword("");
				}
				MessageManager2.getInstance().disconnect();
				((HttpCallback) callback).onSuccess(data);
			}

			@Override
			public void onFailed(String errMsg) {
				callback.onFailed(errMsg);
			}

			@Override
			public void onSuccess(Integer o) {
				handleResult(o);
			}
		};

		final String url = Server.baseUser + "/logoff";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().put(url, params, c);
	}

	/**
	 * 获取设备model对应的信息
	 * 
	 * @param model
	 *            设备类型
	 * @param callback
	 *            执行结果回调
	 */
	public void getDeviceModelMap(String model, final ICallback callback) {

		final String url = Server.baseUrl + "/device/modelMap/" + model;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("need_login", "");

		HttpProxy.instance().get(url, params, callback);
	}

}
