/*
 * Ties a lookup to one track. Results go with that track to showTrackInfo, and only error codes -3
 * and -1 write the message to errorMessage.
 */
package com.draderen.farrukoofflinealbums;

final class Audio472452ItemListener implements ItemLookup.ItemListener {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452ItemListener(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
        	this.audio.errorMessage = message;
        }
	}

}
