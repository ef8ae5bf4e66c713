/*
 * Serializable record of one accident photo entry, so it can travel as an Intent or Bundle extra;
 * every field starts null and is set through the setters.
 */
package cw.cex.ui;

import java.io.Serializable;

/** 一次事故拍照记录：时间、类型（单车/多车）和两张照片的路径 */
public class InsurancePhotoInfo implements Serializable {
	/**
	 * A fixed serial id lets entries written by one build read back in another while the fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String time;
	private String fristPhotoPath;
	private String secondPhotoPath;
	private String phototype;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFristPhotoPath() {
		return fristPhotoPath;
	}

	public void setFristPhotoPath(String fristPhotoPath) {
		this.fristPhotoPath = fristPhotoPath;
	}

	public String getSecondPhotoPath() {
		return secondPhotoPath;
	}

	public void setSecondPhotoPath(String secondPhotoPath) {
		this.secondPhotoPath = secondPhotoPath;
	}

	public String getPhototype() {
		return phototype;
	}

	public void setPhototype(String phototype) {
		this.phototype = phototype;
	}
}
