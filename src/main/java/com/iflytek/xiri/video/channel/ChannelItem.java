/*
 * Serializable data holder for a channel's name, number and cache hours, marked with Keep so code
 * shrinking leaves it intact.
 */
package com.iflytek.xiri.video.channel;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ChannelItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String number;
	public int cachehours;

	public ChannelItem() {
	}

	public ChannelItem(String name, String number, int cachehours) {
		super();
		this.name = name;
		this.number = number;
		this.cachehours = cachehours;
	}

}
