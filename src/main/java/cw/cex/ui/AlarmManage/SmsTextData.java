/*
 * Immutable holder for one SMS text, set by the constructor.
 */
package cw.cex.ui.AlarmManage;

public class SmsTextData {
	private String content;

	public SmsTextData(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
