package com.yahoo.sitebuilder;

/**
 * An interface that can be implemented by any object that can play sound.
 */
public interface Sound {
	/**
	 * Plays the sound.
	 */
	public void play(boolean repeat);
	
	/**
	 * Stops the sound if it was repeating.
	 */
	public void stop();
}
