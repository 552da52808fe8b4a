package com.selrorel.qixin.model;

public class AlarmInfo {
	String time;
	String cause;
	String alarmType;
	String videoUrl;
	String version;

	public AlarmInfo(String time, String cause, String alarmType, String videoUrl, String version) {
		this.time = time;
		this.cause = cause;
		this.alarmType = alarmType;
		this.videoUrl = videoUrl;
		this.version = version;
	}

	public String getTime() {
		return time;
	}

	public String getCause() {
		return cause;
	}
}
