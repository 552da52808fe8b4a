package com.selrorel.qixin.model;

import org.litepal.crud.DataSupport;

/** 本地保存的设备及其开箱密码 */
public class DeviceSet extends DataSupport {
	private String code;
	private String pwd;

	public DeviceSet() {
	}

	public DeviceSet(String code, String pwd) {
		this.code = code;
		this.pwd = pwd;
	}

	public String getCode() {
		return code;
	}

	public String getPwd() {
		return pwd;
	}
}
