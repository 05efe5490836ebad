/*
 * Public entry point for the SDK's cloud requests, covering accounts and verification codes,
 * device binding and sharing, groups, the user profile and assorted lookups. Each implemented
 * method forwards in one line to the RequestManager2 singleton, which it fetches on every call.
 * The class holds no state, so any number of instances behave the same. Results reach the caller
 * only through the ICallback passed in, never as return values. Overloads that take an extra fid
 * route to the ForApp variant of the same request, and several methods forward under a different
 * name.
 */
package com.ixritec.machtalk.http;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAttrPostParam;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.util.EnumData;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {

    public void isUserExist(String account, EnumData.UserType type, ICallback callback) {
        RequestManager2.getInstance().checkUserExists(account, type, callback);
    }

    public void sendValCode(String account, EnumData.UserType type, EnumData.ValCodeType codeType, ICallback callback) {
        RequestManager2.getInstance().sendValidCode(account, type, codeType, callback);
    }

    /**
     * This makes the same request as the overload above but goes to sendValidCodeForApp. Here fid
     * sits between type and codeType, while checkValCode takes it after codeType, so the argument
     * order differs from method to method.
     */
    public void sendValCode(String account, EnumData.UserType type, String fid, EnumData.ValCodeType codeType, ICallback callback) {
        RequestManager2.getInstance().sendValidCodeForApp(account, type, fid, codeType, callback);
    }

    public void checkValCode(String account, String code, EnumData.UserType type, EnumData.ValCodeType codeType, ICallback callback) {
        RequestManager2.getInstance().validateValidCode(account, code, type, codeType, callback);
    }

    public void checkValCode(String account, String code, EnumData.UserType type, EnumData.ValCodeType codeType, String fid, ICallback callback) {
        RequestManager2.getInstance().validateValidCodeForApp(account, code, type, codeType, fid, callback);
    }

    public void regUser(User user, EnumData.UserType type, String code, ICallback callback) {
        RequestManager2.getInstance().register(user, type, code, callback);
    }

    /**
     * The fid variant goes to registerForApp with fid placed after code, while the plain overload
     * above uses register.
     */
    public void regUser(User user, EnumData.UserType type, String code, String fid, ICallback callback) {
        RequestManager2.getInstance().registerForApp(user, type, code, fid, callback);
    }


    public void getDeviceList(ICallback callback) {
        RequestManager2.getInstance().getDeviceList(callback);
    }

    public void getIRDeviceSelfMatchedList(String classifyId) {
    }

    public void logout(ICallback callback) {
        RequestManager2.getInstance().logout(callback);
    }

    public void reportDeviceBrand(String account, String brand) {
    }

    /**
     * Passes null for both lat and lng to RequestManager2.bindDevice, so it acts like the
     * eight-argument overload below with those two left unset.
     */
    public void bindDevice(String did, String model, String pin, String timestamp, String name, ICallback callback) {
        RequestManager2.getInstance().bindDevice(did, model, pin, timestamp, name, null, null, callback);
    }

    /**
     * The IMEI string is handed to bindDeviceByMac unchanged, with no conversion between IMEI and
     * MAC here.
     */
    public void bindDeviceByImei(String imei, ICallback callback) {
        RequestManager2.getInstance().bindDeviceByMac(imei, callback);
    }

    public void bindDevice(String did, String model, String pin, String timestamp, String name, String lat, String lng, ICallback callback) {
        RequestManager2.getInstance().bindDevice(did, model, pin, timestamp, name, lat, lng, callback);
    }

    /**
     * Unbinds using a Device object through unbindDevice. The overload below unbinds by dvid, with
     * an explicit EnumData.UnbindType and username, through unbindDeviceWithType.
     */
    public void unbindDevice(Device device, ICallback callback) {
        RequestManager2.getInstance().unbindDevice(device, callback);
    }

    public void unbindDevice(String dvid, EnumData.UnbindType dvtype, String username, ICallback callback) {
        RequestManager2.getInstance().unbindDeviceWithType(dvid, dvtype, username, callback);
    }

    public void bindShareDevice(String bindcode, ICallback callback) {
        RequestManager2.getInstance().bindShareDevice(bindcode, callback);
    }

    /**
     * Forwards under a different name: the request made is getSharedDevice for the given dvid.
     */
    public void getShareCode(String dvid, ICallback callback) {
        RequestManager2.getInstance().getSharedDevice(dvid, callback);
    }

    public void getDeviceVersion(String dvid, ICallback callback) {
        RequestManager2.getInstance().getDeviceVersion(dvid, callback);
    }

    public void getDeviceUsers(String dvid, ICallback callback) {
        RequestManager2.getInstance().getDeviceUsers(dvid, callback);
    }

    /**
     * Forwards to renameDevice, which receives the sid alongside the new name.
     */
    public void modDevice(String dvid, String sid, String name, ICallback callback) {
        RequestManager2.getInstance().renameDevice(dvid, sid, name, callback);
    }


    public void removeDeviceTimerTasks(String dvid) {
    }


    public void transferHost(String dvid, String account, ICallback callback) {
        RequestManager2.getInstance().transferDevice(dvid, account, callback);
    }

    /**
     * dids is a JSONObject handed whole to sortDevices; this method neither builds nor inspects
     * it.
     */
    public void sortDevice(JSONObject dids, ICallback callback) {
        RequestManager2.getInstance().sortDevices(dids, callback);
    }

    // 分组管理
    public void addGroup(Group group, ICallback callback) {
        RequestManager2.getInstance().addGroup(group, callback);
    }

    /**
     * Groups are removed by their int gid, while add and modify take a whole Group object.
     */
    public void delGroup(int gid, ICallback callback) {
        RequestManager2.getInstance().deleteGroup(gid, callback);
    }

    public void modGroup(Group group, ICallback callback) {
        RequestManager2.getInstance().updateGroup(group, callback);
    }

    public void getGroupList(ICallback callback) {
        RequestManager2.getInstance().getGroupList(callback);
    }

    // 智能情景
    public void addSmartScene(String name, JSONArray conds, JSONArray acts) {
    }

    public void delSmartScene(String id, int actsid) {
    }

    public void modSmartScene(String id, int enable, int actsid) {
    }

    public void getSmartSceneList() {
    }


    /************************* 红外遥控 *************************/
    public void getIRDeviceId() {
    }

    public void getIRBrandList(String deviceId, String did) {
    }

    public void getIRDetailLibrary(String deviceId, String did, String brandId, String name) {
    }

    public void getIRMatchCodeList(String deviceId, String did, String brandId, String cookie, String indexs) {
    }

    //获取用户信息
    public void getUserInfo(ICallback callback) {
        RequestManager2.getInstance().getUserInfo(callback);
    }

    //修改用户密码
    public void modPwd(String oldPwd, String newPwd, ICallback callback) {
        // The last two arguments to changePassword are fixed to null and true here, so callers of
        // modPwd cannot vary them.
        RequestManager2.getInstance().changePassword(oldPwd, newPwd, callback, null, true);
    }

    //修改用户信息
    public void modUser(User user, ICallback callback) {
        RequestManager2.getInstance().updateUserInfo(user, callback);
    }

    //找回密码
    public void findPwd(String account, String valcode, String password, EnumData.UserType type, ICallback callback) {
        // The fid overload below routes to resetPasswordForApp, with fid appended after type.
        RequestManager2.getInstance().resetPassword(account, valcode, password, type, callback);
    }

    //找回密码
    public void findPwd(String account, String valcode, String password, EnumData.UserType type, String fid, ICallback callback) {
        RequestManager2.getInstance().resetPasswordForApp(account, valcode, password, type, fid, callback);
    }

    //获取用户头像
    public void getAvatar(String url, ICallback callback) {
        // Avatars are fetched through the generic getByUrl with the url exactly as given; nothing
        // here builds it from an account.
        RequestManager2.getInstance().getByUrl(url, callback);
    }

    //修改头像
    public void modAvatar(String fileName, String base64, ICallback callback) {
        // Takes the image's file name and its base64 content, and passes both to uploadAvatar.
        RequestManager2.getInstance().uploadAvatar(fileName, base64, callback);
    }

    //修改手机号
    public void modPhone(String phone, String valCode, ICallback callback) {
        // The overload below also takes the app id, fid, and routes to updatePhoneForApp.
        RequestManager2.getInstance().updatePhone(phone, valCode, callback);
    }

    //修改手机号
    public void modPhone(String phone, String valCode, String fid, ICallback callback) {
        RequestManager2.getInstance().updatePhoneForApp(phone, valCode, fid, callback);
    }

    //修改邮箱
    public void modEmail(String email, String valCode, ICallback callback) {
        RequestManager2.getInstance().updateEmail(email, valCode, callback);
    }

    //修改邮箱
    public void modEmail(String email, String valCode, String fid, ICallback callback) {
        // As with modPhone, the overload that carries a code routes to the ForApp request; email
        // comes first in both overloads.
        RequestManager2.getInstance().updateEmailForApp(email, valCode, fid, callback);
    }

    //绑定手机号
    public void bindPhone(String phone, String valCode, String oldPwd, String newPwd, ICallback userinfoCallback, ICallback loginCallback) {
        // Takes two callbacks, userinfoCallback and loginCallback, and passes both straight to
        // verifyThenUpdatePhone. The overload below also carries the app id, fid.
        RequestManager2.getInstance().verifyThenUpdatePhone(phone, valCode, oldPwd, newPwd, userinfoCallback, loginCallback);
    }

    //绑定手机号
    public void bindPhone(String phone, String valCode, String oldPwd, String newPwd, String fid, ICallback userinfoCallback, ICallback loginCallback) {
        RequestManager2.getInstance().verifyThenUpdatePhoneForApp(phone, valCode, oldPwd, newPwd, fid, userinfoCallback, loginCallback);
    }

    //获取消息详情
    public void getMsgDetail(String msgId, ICallback callback) {
        RequestManager2.getInstance().getBusinessMessage(msgId, callback);
    }

    //恢复出厂设置
    public void resetDevice(String did, String pin, String timestamp, ICallback callback) {
        RequestManager2.getInstance().resetDevice(did, pin, timestamp, callback);
    }

    //获取服务器时间
    public void getServerTime(ICallback callback) {
        RequestManager2.getInstance().getServerTimestamp(callback);
    }

    //获取客户端ip
    public void getClientIp(ICallback callback) {
        RequestManager2.getInstance().getClientIp(callback);
    }

    //获取离线消息
    public void getOfflineMsgs(ICallback callback) {
        RequestManager2.getInstance().getOfflineMessages(callback);
    }

    //下载文件
    public void downloadFile(String url, ICallback callback) {
        // Downloads go through getRepeatable rather than a dedicated download call.
        RequestManager2.getInstance().getRepeatable(url, callback);
    }

    //加载图片
    public void imageLoader(String picPath, ICallback callback) {
        // Image loading is forwarded to delegateRequest with the path as given.
        RequestManager2.getInstance().delegateRequest(picPath, callback);
    }

    // 获取设备属性定义
    public void getDeviceAttributeDescription(String pk, ICallback callback) {
        RequestManager2.getInstance().getDeviceDesc(pk, callback);
    }

    // 获取微信登录access_token
    public void getWXLoginAccessToken(String appID, String code, ICallback callback) {
        // The WeChat app id and code are passed unaltered to getWeixinAccessToken.
        RequestManager2.getInstance().getWeixinAccessToken(appID, code, callback);
    }

    // 上报设备属性
    public void postDeviceAttribute(DeviceAttrPostParam postparam, ICallback callback) {
        RequestManager2.getInstance().postDeviceAttribute(postparam, callback);
    }

    //上报设备故障
    public void postDeviceFault(String did, String fids, ICallback callback) {
        RequestManager2.getInstance().postDeviceFault(did, fids, callback);
    }

    //注销用户
    public void logoff(ICallback callback) {
        // Unlike logout above, which calls RequestManager2.logout, this calls
        // RequestManager2.logoff; the two are separate requests.
        RequestManager2.getInstance().logoff(callback);
    }

    //通过厂商型号获取型号信息
    public void getModelInfoByThirdModel(String thirdModel, ICallback callback) {
        // The manufacturer model string is looked up through getDeviceModelMap.
        RequestManager2.getInstance().getDeviceModelMap(thirdModel, callback);
    }

}
