/*
 * Immutable alarm message whose type and content strings are fixed by the constructor and only
 * read afterwards.
 */
package cw.cex.ui.AlarmManage;

public class AlarmData {
	private String type;
	private String content;

	public AlarmData(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
