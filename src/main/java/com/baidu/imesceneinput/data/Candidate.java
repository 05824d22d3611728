/*
 * Holds one candidate string with its int index; plain getters and setters can read or replace
 * either value.
 */
package com.baidu.imesceneinput.data;

public class Candidate {

	private int mIndex;
	private String mCandidate;
	
	public Candidate(int index,String cand) {
		this.mIndex = index;
		
		mCandidate = cand;
	}
	
	public String getCandidate() {
		return mCandidate;
	}

	public void setCandidate(String candidate) {
		this.mCandidate = candidate;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

}
