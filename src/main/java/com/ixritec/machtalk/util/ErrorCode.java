/*
 * Defines SDK error results as ready-made JSON strings. Each holds a code and a message, and the
 * code is quoted text, not a number. The ranges group the errors: -1000s for initialisation,
 * -2000s for login and -3000s for HTTP requests.
 */
package com.ixritec.machtalk.util;

/**
 * 错误码定义
 */
public interface ErrorCode {

    /**
     * SDK初始化相关[-1000~-1999] 开始
     */   
    String SDK_NOT_INIT = "{\"code\":\"-1000\",\"msg\":\"SDK未初始化\"}";
    String SDK_INIT_FAIL = "{\"code\":\"-1001\",\"msg\":\"SDK初始化失败\"}";
    String GET_SERVER_TIME_ERROR = "{\"code\":\"-1002\",\"msg\":\"获取服务器时间失败\"}";
    /**
     * A new initialisation error should take the next free code in the -1000 block, here -1004.
     */
    String OPERATE_TIMEOUT = "{\"code\":\"-1003\",\"msg\":\"操作超时\"}";
    /**
     * SDK初始化相关[-1000~-1999] 结束
     */
    
    /**
     * 登录相关[-2000~-2999] 开始
     */
    
    String LOGIN_CONNECT_FAIL = "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}";
    String LOGIN_RESPONSE_ERROR = "{\"code\":\"-2001\",\"msg\":\"服务器返回数据错误\"}";
    /**
     * 登录相关[-2000~-2999] 结束
     */
    
    
    /**
     * http请求相关[-3000~-3999] 开始
     */
    String HTTP_RESPONSE_FAIL = "{\"code\":\"-3000\",\"msg\":\"http请求失败\"}";
    String HTTP_RESPONSE_TYPE_ERROR = "{\"code\":\"-3001\",\"msg\":\"http返回内容类型错误\"}";
    String HTTP_RESPONSE_BODY_ERROR = "{\"code\":\"-3002\",\"msg\":\"http返回内容为空\"}";
    /**
     * Timeouts (-3003) and connection failures (-3004) have their own codes. Any other request
     * exception falls back to the general -3005.
     */
    String HTTP_RESPONSE_CONNECT_TIMEOUT = "{\"code\":\"-3003\",\"msg\":\"http请求超时\"}";
    String HTTP_RESPONSE_CONNECT_EXCEPTION = "{\"code\":\"-3004\",\"msg\":\"http连接异常\"}";
    String HTTP_RESPONSE_EXCEPTION = "{\"code\":\"-3005\",\"msg\":\"http请求异常\"}";
    /**
     * http请求相关[-3000~-3999] 结束
     */
}
