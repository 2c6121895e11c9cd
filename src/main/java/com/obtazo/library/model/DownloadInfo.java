/*
 * Carries one download's progress, keyed by uid; getId and setId map the base model's id onto uid,
 * so the one-argument constructor and setId write the same field.
 */
package com.obtazo.library.model;

import com.obtazo.library.abs.AbsDBModel;

public class DownloadInfo extends AbsDBModel {

	private static final long serialVersionUID = 5585857799654406846L;

	/** id */
	public String uid;

	/** 下载完成百分比 */
	public int percent;

	/** 已下载的长度 */
	public long start;
	
	/** 已下载的新百分比 */
	public float newPercent;
	
	/** 已下载的长度 */
	public int read;

	public DownloadInfo() {
		super();
	}

	public DownloadInfo(String id) {
		super();
		this.uid = id;
	}
	
	@Override
	public String getId() {
		return uid;
	}

	@Override
	public void setId(String id) {
		this.uid = id;
	}
}
