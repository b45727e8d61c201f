/*
 * Holds one queued swipe record in public mutable fields.
 */
package com.example.m3kaoqin;

/**
 * 一条待上传的刷卡记录
 */
public class PersonData {
	public int id;
	public String picturePath;
	public String icNumber;
	public String icDateTime;
	public String memberUid;
	public String type;
}
