/*
 * Holds the small enums the SDK passes around: account kinds, verification-code purposes, client
 * kinds and unbind kinds. Only ClientType carries data. Its int code is read by value() and mapped
 * back to a constant by valueOf(int).
 */
package com.ixritec.machtalk.util;

/**
 * EnumData是SDK中使用的一些枚举类，定义在一个文件里，方便查阅和使用
 * （1）ClientType 终端类型，指定SDKClient登陆服务器的身份
 * （2）UserType  用户的类型
 */
public class EnumData {

	/*
	 * 账户类型
	 */
	public enum UserType {
		/**
		 * 用户名
		 */
		NAME,
		/**
		 * 邮箱
		 */
		EMAIL,
		/**
		 * 手机号
		 */
		PHONE;
	}

	/*
	 * 验证码的类型
	 */
	public enum ValCodeType {

		/**
		 * 用于注册
		 */
		VALCODE_REGIST,

		/**
		 * 忘记密码
		 */
		VALCODE_RESET_PASSWORD,

		/**
		 * 邮箱变更
		 */
		VALCODE_CHANGE_EMAIL,

		/**
		 * 手机号变更
		 */
		VALCODE_CHANGE_PHONE,

		/**
		 * 绑定手机号
		 */
		VALCODE_BIND_PHONE;
	}

	public enum ClientType {
		// 1安卓，2ios ，3windows，4 web服务，5 微信服务
		ANDROID(1), IOS(2), WINDOW(3), WEB(4), WEIXIN(5);

		/**
		 * Starts at 0 but is always overwritten by the constructor, so each constant keeps the
		 * code written next to it.
		 */
		private int value = 0;

		ClientType(int value) {
			this.value = value;
		}

		/**
		 * Overloads the built-in valueOf(String) and maps codes 1 to 5 back to constants, so 3
		 * gives WINDOW. Any other number returns null instead of throwing, so callers must check
		 * the result.
		 */
		public static ClientType valueOf(int value) {
			switch (value) {
			case 1:
				return ANDROID;
			case 2:
				return IOS;
			case 3:
				return WINDOW;
			case 4:
				return WEB;
			case 5:
				return WEIXIN;
			default:
				return null;
			}
		}

		public int value() {
			return this.value;
		}
	}

	public enum UnbindType {
		// HOST_UNBIND用于主设备解绑，HOST_UNBIND_CLIENT用于主设备解绑客户端,
		// UNBIND用于解绑临时设备等,GATE_WAY_UNBIND用于网关设备子设备解绑
		HOST_UNBIND, HOST_UNBIND_CLIENT, UNBIND, GATE_WAY_UNBIND
	}
}
