package com.elvalio.xcyysdkcommon;

/**
 * sdk 跟 lua层交流所需要的接口，把这个接口传入到sdk里面即可
 */
public interface XcyySDKInterface {
    /**
     * sdk 调用 lua 层函数接口， 使用全局监听即可
     * @param func_name  被调用的lua层函数名
     * @param params     lua层函数需要用到的参数
     */
    public void sdkDelegateCallBack(String func_name, String... params);
}
