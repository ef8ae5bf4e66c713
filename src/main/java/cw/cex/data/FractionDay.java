package cw.cex.data;

/** One day's driving grade; the no-arg form is an empty row. */
public class FractionDay {
	private String date;
	private int grade = -1;

	public FractionDay() {
	}

	public FractionDay(String date, int grade) {
		this.date = date;
		this.grade = grade;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getGrade() {
		return grade;
	}
}
