package com.selrorel.qixin.model;

public class LoopModel {
	private String title;
	private String path;

	public LoopModel(String title, String path) {
		this.title = title;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
