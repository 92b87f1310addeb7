/*
 * The name and dialing code are fixed at construction. The pinyin and first-letter fields start as
 * null and stay null until their setters are called, so code that sorts or groups these entries
 * must fill them first.
 */
package com.view.asim.model;

/**
 * 国家选择列表的一项：国家名、电话区号，以及用于排序和分组的拼音和首字母
 */
public class CountryModel {

	private String countryName;
	private String countryNumber;
	private String countryNamePinYin;
	private String countryNameFirstLetter;

	public CountryModel(String countryName, String countryNumber) {
		this.countryName = countryName;
		this.countryNumber = countryNumber;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryNumber() {
		return countryNumber;
	}

	public String getCountryNamePinYin() {
		return countryNamePinYin;
	}

	public void setCountryNamePinYin(String countryNamePinYin) {
		this.countryNamePinYin = countryNamePinYin;
	}

	public String getCountryNameFirstLetter() {
		return countryNameFirstLetter;
	}

	public void setCountryNameFirstLetter(String countryNameFirstLetter) {
		this.countryNameFirstLetter = countryNameFirstLetter;
	}
}
