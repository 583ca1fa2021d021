/*
 * Plain holder pairing dimNo with leaderNo as ints, each 0 until set.
 */
package com.cyveno.forom.webservice.mode;

public class LeaderBean {
	private int dimNo;
	private int leaderNo;
	public int getDimNo() {
		return dimNo;
	}
	public int getLeaderNo() {
		return leaderNo;
	}
	public void setDimNo(int dimNo) {
		this.dimNo = dimNo;
	}
	public void setLeaderNo(int leaderNo) {
		this.leaderNo = leaderNo;
	}
}
