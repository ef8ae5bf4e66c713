package cw.cex.integrate;

import java.util.ArrayList;
import java.util.List;

public interface IInfoManager {
	/** Stores one entry (type 11 = insurance message) and returns it. */
	InfoManagerData addInfoManager(String infoData, int infoType, String latitude, String longitude);

	ArrayList<InfoManagerData> getInfoManagerByType(int infoType);

	void deleteInfoManager(List<Long> ids);
}
