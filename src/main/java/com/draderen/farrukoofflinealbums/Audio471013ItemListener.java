package com.draderen.farrukoofflinealbums;

final class Audio471013ItemListener implements ItemLookup.ItemListener {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013ItemListener(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the reported message on the activity. Other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1) {
        	this.audio.errorMessage = message;
        }
	}

}
