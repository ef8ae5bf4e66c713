/*
 * Holds the photo records that InsurancePhotoListActivity reads back from the serialized file; the
 * list starts empty and is returned as is.
 */
package cw.cex.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 序列化保存到 photo/serializable.ser 的拍照记录列表 */
public class InsurancePhotoInfoList implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<InsurancePhotoInfo> list = new ArrayList<InsurancePhotoInfo>();

	public List<InsurancePhotoInfo> getList() {
		return list;
	}
}
