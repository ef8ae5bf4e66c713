package cw.cex.data;

import cw.cex.integrate.IBusiness;

/** Business information of one device. */
public class BusinessInfo implements IBusiness {

	public BusinessInfo(String cexNumber) {
	}
}
