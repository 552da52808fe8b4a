/*
 * Holds one device's details as nine strings. The constructor sets them all at once, and getters
 * and setters read or replace them one at a time. Nothing is parsed or checked, so counts such as
 * reportNum stay as text and any field may be null.
 */
package com.selrorel.qixin.model;

public class Device {
	/**
	 * These fields are package-private, so code in the model package can read and write them
	 * directly without the accessors.
	 */
	String deviceName;
	String status;
	String nickName;
	String electric;
	
	public String getWork() {
		return work;
	}
	public void setWork(String work) {
		this.work = work;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getElectric() {
		return electric;
	}
	public void setElectric(String electric) {
		this.electric = electric;
	}
	public String getDeviceCode() {
		return deviceCode;
	}
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	public String getReportNumOfPromt() {
		return reportNumOfPromt;
	}
	public void setReportNumOfPromt(String reportNumOfPromt) {
		this.reportNumOfPromt = reportNumOfPromt;
	}
	public String getReportNum() {
		return reportNum;
	}
	public void setReportNum(String reportNum) {
		this.reportNum = reportNum;
	}
	public String getReportNumOfAlarm() {
		return reportNumOfAlarm;
	}
	public void setReportNumOfAlarm(String reportNumOfAlarm) {
		this.reportNumOfAlarm = reportNumOfAlarm;
	}
	String deviceCode;
	String reportNumOfPromt;
	String reportNum;
	String reportNumOfAlarm;
	String work;
	
	/**
	 * The argument order differs from the field layout: deviceCode and the three report counts
	 * follow electric, and work comes last. Since every argument is a String, swapped positions
	 * still compile.
	 */
	public Device(String deviceName,String status,String	nickName,String electric,String deviceCode,String reportNumOfPromt,String reportNum,String reportNumOfAlarm,String work){
		this.deviceName = deviceName;
		this.status = status;
		this.nickName = nickName;
		this.electric = electric;
		this.deviceCode = deviceCode;
		this.reportNumOfPromt = reportNumOfPromt;
		this.reportNum = reportNum;
		this.reportNumOfAlarm = reportNumOfAlarm;
		this.work = work;
	}
	

}
