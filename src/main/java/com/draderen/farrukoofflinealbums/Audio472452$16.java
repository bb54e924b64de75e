package com.draderen.farrukoofflinealbums;

final class Audio472452$16 implements ItemLookup.ItemListener {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$16(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult r) {
		this.audio.showTrackInfo(this.item, r);
	}

	@Override
	public final void onError(String user, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
        	this.audio.errorMessage = user;
        }
	}

}
