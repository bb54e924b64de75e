package com.draderen.farrukoofflinealbums;

final class Audio471013$16 implements ItemLookup.ItemListener {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013$16(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult r) {
		this.audio.showTrackInfo(this.item, r);
	}

	@Override
	public final void onError(String user, int errorCode) {
        // Only error codes -3 and -1 store the reported message on the activity. Other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1) {
        	this.audio.errorMessage = user;
        }
	}

}
