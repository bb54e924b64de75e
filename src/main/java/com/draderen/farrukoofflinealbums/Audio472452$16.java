package com.draderen.farrukoofflinealbums;

final class Audio472452$16 implements ItemLookup.ItemListener {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$16(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItem(ItemResult r) {
		Audio472452.access$3300(this.audio, this.item, r);
	}

	@Override
	public final void onError(String user, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
        	this.audio.user = user;
        }
	}

}
