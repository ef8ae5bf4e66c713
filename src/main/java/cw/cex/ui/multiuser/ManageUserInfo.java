/*
 * Mutable row data for one user. The name is fixed at construction; the state, its display text,
 * the login flag and the remember flag can be changed through setters.
 */
package cw.cex.ui.multiuser;

/** One row of the user list; state is an IConnectionDirector.STATE_* value. */
public class ManageUserInfo {
	private String mUserName;
	private int mState;
	/**
	 * Display text for the state; it stays null until setmStrState is called.
	 */
	private String mStrState;
	private boolean mIsLand;
	/**
	 * False until it is set, because the constructor does not take it.
	 */
	private boolean mIsRemember;

	public ManageUserInfo(String userName, int state, boolean isLand) {
		mUserName = userName;
		mState = state;
		mIsLand = isLand;
	}

	public String getmUserName() {
		return mUserName;
	}

	public int getmState() {
		return mState;
	}

	public void setmState(int state) {
		mState = state;
	}

	public String getmStrState() {
		return mStrState;
	}

	public void setmStrState(String strState) {
		mStrState = strState;
	}

	public boolean getIsLand() {
		return mIsLand;
	}

	public void setmIsLand(boolean isLand) {
		mIsLand = isLand;
	}

	public boolean getmIsRemember() {
		return mIsRemember;
	}

	public void setmIsRemember(boolean isRemember) {
		mIsRemember = isRemember;
	}
}
