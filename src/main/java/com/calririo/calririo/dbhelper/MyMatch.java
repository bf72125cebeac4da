/*
 * A plain data holder for one match row. MatchDbHelper fills it from the match table, and addMatch
 * takes one to write. It is Serializable, and all its fields are primitives or Strings.
 */
package com.calririo.calririo.dbhelper;

import java.io.Serializable;

public class MyMatch implements Serializable {

	public long id;
	public String user;
	public String matchId;
	public String nickname;
	public int gender;
	/**
	 * The no-arg constructor leaves profilePic at -1, while a NULL profile_pic read from the table
	 * becomes 0.
	 */
	public int profilePic = -1;
	public String contactInfo;
	public String stories;
	public String matchedAt;

	public MyMatch() {
	}

	public MyMatch(long id, String user, String matchId, String nickname, int gender,
			int profilePic, String contact, String stories, String matchedAt) {
		this.id = id;
		this.user = user;
		this.matchId = matchId;
		this.nickname = nickname;
		this.gender = gender;
		this.profilePic = profilePic;
		this.contactInfo = contact;
		this.stories = stories;
		this.matchedAt = matchedAt;
	}

	@Override
	public String toString() {
		return "id:" + id + "\nmatch:" + matchId + "\nname:" + nickname
				+ "\ngender:" + gender + "\nprofile:" + profilePic
				+ "\ncontact:" + contactInfo;
	}

}
