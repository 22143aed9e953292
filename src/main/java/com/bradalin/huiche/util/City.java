/*
 * Plain holder of a city's name and its pinyi; UploadCarActivity accepts a typed city only when it
 * equals some getName exactly.
 */
package com.bradalin.huiche.util;

/**
 * 城市：名称和拼音
 */
public class City {
	private String name;
	private String pinyi;

	public City() {
	}

	public City(String name, String pinyi) {
		this.name = name;
		this.pinyi = pinyi;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyi() {
		return pinyi;
	}

	public void setPinyi(String pinyi) {
		this.pinyi = pinyi;
	}
}
